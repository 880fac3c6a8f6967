package com.novell.naudit.server;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ComponentCreationException;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.Syntax;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.SnapinVetoException;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Heartbeat Properties snapin handler
 *
 */
public class pHeartbeat_Configuration extends DirPropertyBookPage
{
	ResourceBundle m_res = null;
	/**
	 * Gets the attributes from eDirectory to be displayed on the Heartbeat Properties page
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
		// Holds every filter value joined by newlines; attributeWriter splits on line breaks again
		// when saving.
		String NAuditFilter;
		m_JSPDataObject = new Properties();
		NSObject nsObj = getDirPropertyBook().getNSObject();

		try
		{
			ObjectAttribute objAttr = nsObj.getAttribute( "NAuditFilter" );
			if ( objAttr != null )
			{
				Enumeration values = objAttr.getValueComponents();
				// The attribute is present here, so it is assumed to have at least one value.
				NAuditFilter = values.nextElement().toString();
				while (values.hasMoreElements())
				{
					NAuditFilter += "\n" + values.nextElement().toString();	// note, java will collapse the + + into one step
				}
				m_JSPDataObject.put("NAuditFilterParam", NAuditFilter);
			}
			Element loggingSchemaNode = NAuditLscHandler.getLoggingSchemaCache( m_propertyBook.getSession(), context, true );
			String productList = "";
	    	if ( loggingSchemaNode != null )
	    	{
		    	// Unlike the filter page, no parameters are passed to this stylesheet.
		    	Hashtable params = new Hashtable();
		    	productList = NAuditXmlHandler.processXSLT( m_propertyBook.getSession(), context, "ServerHeartbeatLscList.xsl", loggingSchemaNode, params );
		    	if ( productList == null )
		    	{
		    		productList = "";
		    	}
	    	}
	    	m_JSPDataObject.put( "NAuditLscProductList", productList );
		}
		catch ( Exception spie )
		{
			// On any failure the error is reported and super.show is skipped.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}
		super.show(context);
	}

	/**
	 * Caches changes that were made to the Heartbeat Properties page, but did not get applied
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
		String[] attrs = { "NAuditFilter" };
		String[] attrVals = new String[attrs.length];
		attrVals[0] = NAuditFilter;

		try
		{
			// An empty submitted value, or one of line breaks alone, deletes the attribute.
			attributeWriter( nsObj, attrs, attrVals );
		}
		catch ( Exception e )
		{
			D.out(e);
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
			// line breaks alone give no value, so they count as an empty value
			if ( attrVal[i].replaceAll( "[\n\r]", "" ).equals("") )
				attrVal[i] = "";
			ObjectAttribute objAttr = nsObj.getAttribute( attr[i] );
			if ( (objAttr == null) && !attrVal[i].equals("") )
			{
				// does not exist, but new value is not empty - add attr and assign value
				AttributeDefinition attrDef = namespace.getAttributeDefinition( oe, attr[i] );
				Syntax syntax = attrDef.getSyntax();
				// Each line becomes one value; the tokenizer drops empty tokens, so blank lines
				// and "\r\n" pairs add no empty values.
				StringTokenizer st = new StringTokenizer( attrVal[i], "\n\r", false );

				objAttr = new ObjectAttribute( attrDef );
				objAttr.addComponent( syntax.createValueComponent( st.nextToken() ) );
				// The attribute is attached after its first value; values added in the loop below
				// go into the same attached attribute.
				nsObj.addAttribute( objAttr );

				while( st.hasMoreTokens() )
				{
					objAttr.addComponent( syntax.createValueComponent( st.nextToken() ) );
				}
			}
			else if ( (objAttr != null) && !attrVal[i].equals("") )
			{
				// exists and new value is not empty - replace old values
				Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
				StringTokenizer st = new StringTokenizer( attrVal[i], "\n\r", false );

				// All old values are removed first, so the result holds exactly the submitted
				// lines.
				objAttr.removeAllComponents();

				while( st.hasMoreTokens() )
				{
					objAttr.addComponent( syntax.createValueComponent( st.nextToken() ) );
				}
			}
			else if ( (objAttr != null) && attrVal[i].equals("") )
			{
				// exists and new value is empty - delete attribute
				nsObj.deleteAttribute(attr[i]);
			}
		}
	}
}
