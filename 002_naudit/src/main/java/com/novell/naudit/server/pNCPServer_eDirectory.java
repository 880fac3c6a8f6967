/*
 * Backs a directory property page for the shown object's NAuditInstrumentation attribute, working
 * like the NetWare page but with the DS prefix. show marks each stored value as CHECKED in the
 * page data. cache replaces the DS values from the request's NAuditInstrumentationParam values
 * through instrumentationAttributeWriter, then calls the base cache. Values with other prefixes on
 * the same attribute are left in place.
 */
package com.novell.naudit.server;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ComponentCreationException;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.ValueComponent;
import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.admin.ns.nds.NDSSyntax;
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

public class pNCPServer_eDirectory extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show call with that request's locale; later calls keep this bundle even
	 * if the locale changes.
	 */
	ResourceBundle m_res = null;

  	public void show( PropertyPageContext context ) throws PageException
	{
		if( m_res == null )
			m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources", context.getLocale() );
		// Rebuilt on every show so no key from a previous rendering stays checked.
		m_JSPDataObject = new Properties();

		// get the attribute value and add it to the m_JSPDataObject, if it is
		// there
		NSObject nsObj = getDirPropertyBook().getNSObject();
		ObjectAttribute objAttr;

		try
      	{
		 	objAttr = nsObj.getAttribute( "NAuditInstrumentation" );
			if( objAttr != null )
			{
				Enumeration values = objAttr.getValueComponents();
				while( values.hasMoreElements() )
				{
					m_JSPDataObject.put( values.nextElement().toString(), "CHECKED" );
				}
			}
		 }
		 catch (Exception spie)
		 {
			// On a read failure the error goes to the context and the base show is not reached.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		 }

		super.show(context);
	}

	public void cache( PropertyPageContext context ) throws PageException 
	{
	 	// get the parameter value from the servlet request and store the
	 	// parameter in internal storage.  When the NEW value is committed it
	 	// will be written to directory.
		NSObject nsObj = getDirPropertyBook().getNSObject();

		HttpServletRequest req = context.getHttpServletRequest();
		try
		{
			// When no parameter of that name is sent, getParameterValues gives null and only
			// DSConfigured is stored.
			instrumentationAttributeWriter( nsObj, "NAuditInstrumentation", "DSConfigured", req.getParameterValues( "NAuditInstrumentationParam" ) );
		}
		catch (Exception e)
		{
			D.out( e );
			throw new PageException( e );
		}
		
		super.cache( context );
	}

	/**
	 * Strips every value starting with DS, adds defaultVal, then appends each request value. A
	 * missing attribute is first created from the namespace definition for the object's type,
	 * holding defaultVal. Example: stored DSOld and NWOld with request values DSX leave NWOld,
	 * DSConfigured and DSX.
	 */
	private static void instrumentationAttributeWriter( NSObject nsObj, String attr, String defaultVal, String attrVal[] ) 
		throws NamespaceException, SPIException, SnapinVetoException,ComponentCreationException
	{
		ObjectAttribute objAttr = nsObj.getAttribute( attr );
		AttributeDefinition attrDef;
		NDSSyntax syntax;
		ValueComponent val;
		ObjectEntry oe;
		NDSNamespace namespace;
		if( objAttr != null )
		{
			syntax = (NDSSyntax)objAttr.getAttributeDefinition().getSyntax();

			Enumeration values = objAttr.getValueComponents();
			while( values.hasMoreElements() )
			{
				val = (ValueComponent)values.nextElement();
				if( val.toString().startsWith( "DS" ) )
				{
					objAttr.removeComponent( val );
					// A fresh enumeration after each removal restarts the scan, so the loop stops
					// only when no value starting with DS remains.
					values = objAttr.getValueComponents();
				}
			}
			objAttr.addComponent( syntax.createValueComponent( defaultVal ) );
		}
		else
		{
			 oe = nsObj.getObjectEntry(); 
			 namespace = (NDSNamespace)oe.getObjectType().getNamespace();
			 attrDef = namespace.getAttributeDefinition( oe, attr );
			 syntax = (NDSSyntax)attrDef.getSyntax();

			 objAttr = new ObjectAttribute( attrDef );
			 objAttr.addComponent( syntax.createValueComponent( defaultVal ) );
			 nsObj.addAttribute( objAttr );			 
		}

		if( attrVal != null )
		{
			for( int i=0, numAttrs = attrVal.length; i<numAttrs; i++ )
			{
				objAttr.addComponent( syntax.createValueComponent( attrVal[i] ) );
			}
		}

	}

}
