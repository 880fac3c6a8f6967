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

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Page class for NCPServer Filesystem tab
 * 
 */
public class pNCPServer_Filesystem extends DirPropertyBookPage
{

	ResourceBundle	m_res	= null;

	public pNCPServer_Filesystem()
	{
	}

	public void show( PropertyPageContext context ) throws PageException
	{
		if ( m_res == null )
		{
			m_res = ResourceBundle.getBundle(
					"com.novell.naudit.server.NAuditResources", context.getLocale() );
		}

		m_JSPDataObject = new Properties();
		NSObject nsObj = ( getDirPropertyBook() ).getNSObject();

		try
		{
			ObjectAttribute objAttr = nsObj.getAttribute( "NAuditInstrumentation" );
			if ( objAttr != null )
			{
				Enumeration values = objAttr.getValueComponents();
				while ( values.hasMoreElements() )
				{
					m_JSPDataObject.put( values.nextElement().toString(), "CHECKED" );
				}
			}
		}
		catch ( Exception spie )
		{
			eMFrameUtils.setErrorMessage( spie, context );
			return;
		}

		super.show( context );
	} // Done with Show

	public void cache( PropertyPageContext context ) throws PageException
	{
		NSObject nsObj = ( getDirPropertyBook() ).getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();

		try
		{
			instrumentationAttributeWriter(nsObj,
					"NAuditInstrumentation",
					"FSConfigured",
					req.getParameterValues( "NAuditInstrumentationParam" ) );
		}
		catch ( Exception e )
		{
			D.out( e );
			throw new PageException( e );
		}

		// call the super's cache method to notify "super" that we are
		// caching the data to the NSObject
		super.cache( context );
	}

	/**
	 * Write the multi-values to a given attribute. Existing values starting
	 * with "FS" are removed, then defaultVal and the given attrVal values are
	 * added. If the attr doesn't exist, it will be created.
	 * 
	 * @param nsObj
	 *            - the object to alter
	 * @param attr
	 *            - the attribute in which to alter
	 * @param defaultVal
	 *            - Initial component that should always get created
	 * @param attrVal
	 *            - array of values which can be either be null, empty,
	 *            single-valued, or multi-valued
	 */
	private static void instrumentationAttributeWriter( NSObject nsObj, String attr, String defaultVal, String[] attrVal )
			throws NamespaceException, SPIException, SnapinVetoException,
			ComponentCreationException
	{
		ObjectAttribute objAttr = nsObj.getAttribute( attr );

		Syntax syntax = null;
		if ( objAttr != null )
		{
			syntax = objAttr.getAttributeDefinition().getSyntax();

			// clean out existing filesystem values, restarting the enumeration after each removal
			Enumeration values = objAttr.getValueComponents();
			while ( values.hasMoreElements() )
			{
				ValueComponent value = (ValueComponent) values.nextElement();
				if ( value.toString().startsWith( "FS" ) )
				{
					objAttr.removeComponent( value );
					values = objAttr.getValueComponents();
				}
			}
			objAttr.addComponent( syntax.createValueComponent( defaultVal ) );
		}
		else
		{
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType()
					.getAdminNamespace();
			AttributeDefinition attrDef = namespace
					.getAttributeDefinition( oe, attr );
			syntax = attrDef.getSyntax();
			objAttr = new ObjectAttribute( attrDef );

			objAttr.addComponent( syntax.createValueComponent( defaultVal ) );

			nsObj.addAttribute( objAttr );
		}

		if ( attrVal != null )
		{
			int numAttrs = attrVal.length;
			for ( int i = 0; i < numAttrs; ++i )
			{
				objAttr.addComponent( syntax.createValueComponent( attrVal[i] ) );
			}
		}

	}

} // End of class
