package com.novell.naudit.server;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ComponentCreationException;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.Syntax;
import com.novell.admin.ns.ValueComponent;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.naudit.util.PluginUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Filter Properties snapin handler
 *
 */
public class pFilter_Configuration extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show and kept for the life of this page object, so it keeps the locale
	 * of that first request.
	 */
	ResourceBundle m_res = null;
	/**
	 * Gets the attributes from eDirectory to be displayed on the Filter Properties page
	 *
	 * @param context		The context of the currently executing JSP
	 * @throws PageException
	 */
	public void show( PropertyPageContext context )
		throws PageException
	{
		if (m_res == null)
		{
			 m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources", context.getLocale() );
		}

		String NAuditFilter;
		// A new Properties on every show, so a key is absent whenever its attribute is missing
		// rather than carrying over an earlier value.
		m_JSPDataObject = new Properties();

		NSObject nsObj = getDirPropertyBook().getNSObject();

		try
		{
			ObjectAttribute objAttr = nsObj.getAttribute( "NAuditFilter" );
			if ( objAttr != null )
			{
				// Only the first value is shown; the filter is handled as single-valued here and
				// in attributeWriter.
				NAuditFilter = objAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put("NAuditFilterParam", NAuditFilter);
			}

			objAttr = nsObj.getAttribute("NAuditChannel");
			if (objAttr != null)
			{
				// The first pass only counts values to size the array; the second pass takes a
				// fresh enumeration because the first one is used up.
				int count = 0;
				Enumeration values = objAttr.getValueComponents();
				while (values.hasMoreElements())
				{
					values.nextElement();
					++count;
				}

				String valArray[] = new String[count];
				count = 0;
				values = objAttr.getValueComponents();
				while (values.hasMoreElements())
				{
					valArray[count] = values.nextElement().toString();
					++count;
				}

				String pack = PluginUtil.pack( valArray, context );
				m_JSPDataObject.put("NAuditChannelParam", pack);
			}

			Element loggingSchemaNode = NAuditLscHandler.getLoggingSchemaCache( m_propertyBook.getSession(), context, true );
			// Defaults to empty so the JSP always gets this key, even with no logging schema or
			// when the transform returns null.
			String productList = "";
	    	if ( loggingSchemaNode != null )
	    	{
		    	Hashtable params = new Hashtable();
		    	// Gives the stylesheet its localized "all" label.
		    	params.put( "allText", m_res.getString("NauditFilter.all") );
		    	productList = NAuditXmlHandler.processXSLT( m_propertyBook.getSession(), context, "ServerFilterLscList.xsl", loggingSchemaNode, params );
		    	if ( productList == null )
		    	{
		    		productList = "";
		    	}
	    	}
	    	m_JSPDataObject.put( "NAuditLscProductList", productList );
		}
		catch ( Exception spie )
		{
			// On any failure the error is reported and super.show is skipped, so the page is not
			// rendered with partial data.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}
		super.show(context);
	}

	/**
	 * Caches changes that were made to the Filter Properties page, but did not get applied
	 *
	 * @param context	The context of the currently executing JSP
	 * @throws PageException
	 */
	public void cache(PropertyPageContext context)
		throws PageException
	{
		NSObject nsObj = getDirPropertyBook().getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();

		String NAuditFilter = req.getParameter( "NAuditFilterParam" );
		String NAuditChannel = req.getParameter("NAuditChannelParam");

		String[] attrs = { "NAuditFilter" };
		String[] attrVals = new String[attrs.length];
		attrVals[0] = NAuditFilter;

		try
		{
			// The filter is written before the channel list is parsed, so a failure while parsing
			// channels leaves the filter change already applied to nsObj.
			attributeWriter( nsObj, attrs, attrVals );

			int start = NAuditChannel.indexOf( "<value>" );
			// No "<value>" element means no channels were selected; null makes mvAttributeWriter
			// delete the attribute.
			if ( start == -1 )
			{
				attrVals =  null;
			}
			else
			{
				// start + 7 skips the seven characters of the opening "<value>" tag; splitting on
				// the closing/opening pair then yields one channel per array element.
				NAuditChannel = NAuditChannel.substring( (start + 7), (NAuditChannel.length() - (start + 9)) );
				attrVals = NAuditChannel.split( "</value><value>" );
			}

			mvAttributeWriter( nsObj, "NAuditChannel", attrVals );
		}
		catch ( Exception e )
		{
			D.out(e);
			// Any failure aborts the save and super.cache is not reached.
			throw new PageException(e);
		}
		super.cache(context);
	}

	/**
	 * Updates single valued eDirectory attributes
	 *
	 * @param nsObj		The eDirectory object on which attributes are being updated
	 * @param attr		The attribute to be updated
	 * @param attrVal	The value of the attribute
	 * @throws NamespaceException
	 * @throws SPIException
	 * @throws SnapinVetoException
	 * @throws ComponentCreationException
	 */
	private static void attributeWriter( NSObject nsObj, String[] attr, String[] attrVal)
		throws NamespaceException,
		SPIException,
		SnapinVetoException,
		ComponentCreationException
	{
		// Mismatched arrays are ignored without writing anything.
		if ( attr.length!= attrVal.length )
			return;

		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

		int numAttrs = attr.length;
		for ( int i=0; i<numAttrs; i++ )
		{
			ObjectAttribute objAttr = nsObj.getAttribute( attr[i] );
			// An empty value on a missing attribute falls through every branch and changes
			// nothing.
			if ( (objAttr == null) && !attrVal[i].equals("") )
			{
				// does not exist, but new value is not empty - add attr and assign value
				AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
				Syntax syntax = attrDef.getSyntax();
				ValueComponent val = syntax.createValueComponent(attrVal[i]);

				objAttr = new ObjectAttribute(attrDef);	// create new attr and assign value
				objAttr.addComponent(val);
				nsObj.addAttribute(objAttr);
			}
			else if ( (objAttr != null) && !attrVal[i].equals("") )
			{
				// exists and new value is not empty - replace old value
				Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
				ValueComponent val = syntax.createValueComponent(attrVal[i]);
				// Only the first existing value is replaced, so any extra values stay.
				ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();

				objAttr.replaceComponent(oldValue,val);
			}
			else if ( (objAttr != null) && attrVal[i].equals("") )
			{
				// exists and new value is empty - delete attribute
				nsObj.deleteAttribute(attr[i]);
			}
		}
	}

	/**
	 * Updates multi valued eDirectory attributes.
	 * This attribute writer removes any and all existing values from the attribute being updated and replaces them with the inputs
	 *
	 * @param nsObj		The eDirectory object on which attributes are being updated
	 * @param attrname	The attribute to be updated
	 * @param ary		The values of the attribute
	 * @throws NamespaceException
	 * @throws SPIException
	 * @throws SnapinVetoException
	 * @throws ComponentCreationException
	 */
	private static void mvAttributeWriter( NSObject nsObj, String attrname, String[] ary )
		throws NamespaceException,
		SPIException,
		SnapinVetoException,
		ComponentCreationException
	{
		ObjectAttribute objAttr = nsObj.getAttribute( attrname );
		// Stays null only when no branch below runs; the trailing loop needs it only when ary has
		// more than one value, and then one branch has always set it.
		Syntax syntax = null;

		if ( (objAttr == null) && (ary != null) && (ary.length > 0) )
		{
			// does not exist and new value is not empty - create new attribute and assign value
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
			AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attrname);
			syntax = attrDef.getSyntax();

			objAttr = new ObjectAttribute(attrDef);
			// Only the first value is added here; the loop at the end adds the rest.
			objAttr.addComponent( syntax.createValueComponent(ary[0]) );
			nsObj.addAttribute(objAttr);
		}
		else if ( (objAttr != null) && ((ary == null) || (ary.length == 0)) )
		{
			// exists and new value is empty - delete attribute
			nsObj.deleteAttribute(attrname);
		}
		else if ( (objAttr != null) && (ary != null) && (ary.length > 0) )
		{
			// exists and new value is not empty - delete all old values and add current value
			syntax = objAttr.getAttributeDefinition().getSyntax();

			Enumeration eObjAttr = objAttr.getValueComponents();
			while( eObjAttr.hasMoreElements() )
			{
				ValueComponent value = (ValueComponent) eObjAttr.nextElement();
				objAttr.removeComponent( value );
				// The enumeration is fetched again after each removal so it never walks a set that
				// has just changed.
				eObjAttr = objAttr.getValueComponents();
			}
			// Old values are all cleared before this, so the result holds exactly the values in
			// ary.
			objAttr.addComponent( syntax.createValueComponent(ary[0]) );
		}

		// If we have more that one element to add, step through the rest and add them
		if( ary != null )
			for( int i=1, numVals=ary.length; i<numVals; ++i )
				objAttr.addComponent( syntax.createValueComponent(ary[i]) );
	}
}
