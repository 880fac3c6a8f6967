/*
 * Backs a property page that shows the object's NAuditLoggingServer value. show copies the first
 * value of that attribute into the page data under NAuditLoggingServerParam, and cache does
 * nothing. attributeWriter applies paired name and value arrays to the object, adding, replacing
 * or deleting one attribute per index.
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

import java.util.Properties;
import java.util.ResourceBundle;

public class pNCPServer_Server extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show call with that request's locale and kept for later calls.
	 */
	ResourceBundle m_res = null;

  	public void show( PropertyPageContext context ) throws PageException
	{
		if( m_res == null )
			m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources", context.getLocale() );
		m_JSPDataObject = new Properties();

		// get the attribute value and add it to the m_JSPDataObject, if it is
		// there
		NSObject nsObj = getDirPropertyBook().getNSObject();
		ObjectAttribute objAttr;

		try
      	{
		 	objAttr = nsObj.getAttribute( "NAuditLoggingServer" );
		 	if( objAttr != null )
		 	{
				// Only the first value is shown; an attribute with no values makes nextElement
				// throw, and the catch below reports it.
				String value = objAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put( "NAuditLoggingServerParam", value );
			}
		 }
		 catch (Exception spie)
		 {
			eMFrameUtils.setErrorMessage(spie, context);
			// Returning here skips the base show after the error has been set on the context.
			return;
		 }

		super.show(context);
	}

	// this page is read-only; nothing is written back
	public void cache( PropertyPageContext context ) throws PageException 
	{
	}
	/**
	 * Does nothing when the arrays differ in length. For each index, an absent attribute with a
	 * non-empty value is created holding that value, and a present one with a non-empty value has
	 * its first value replaced. A present one with an empty string is deleted, and an absent one
	 * with an empty string is left alone. A null entry in attrVal throws NullPointerException at
	 * equals.
	 */
	private static void attributeWriter( NSObject nsObj, String attr[], String attrVal[] ) throws NamespaceException, SPIException, SnapinVetoException,ComponentCreationException
	{
		if( attr.length == attrVal.length )
		{
			ObjectAttribute objAttr;
			AttributeDefinition attrDef;
			NDSSyntax syntax;
			ObjectEntry oe = nsObj.getObjectEntry(); 
			NDSNamespace namespace = (NDSNamespace)oe.getObjectType().getNamespace();
			ValueComponent val, oldValue;

			for( int i=0, numAttrs = attr.length; i<numAttrs; i++ )
			{

				objAttr = nsObj.getAttribute( attr[i] );
				if( objAttr == null && !attrVal[i].equals("") )
				{
					 attrDef = namespace.getAttributeDefinition( oe, attr[i] );
					 syntax = (NDSSyntax)attrDef.getSyntax();
					 val = syntax.createValueComponent( attrVal[i] );			
					 objAttr = new ObjectAttribute( attrDef );
					 objAttr.addComponent( val );			
					 nsObj.addAttribute( objAttr );										
				}
				else if( objAttr !=null && !attrVal[i].equals("") )
				{	
					 syntax = (NDSSyntax)objAttr.getAttributeDefinition().getSyntax();
					 val = syntax.createValueComponent( attrVal[i] );
					 oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
					 objAttr.replaceComponent( oldValue, val );
				}
				else if( objAttr != null && attrVal[i].equals("") )
				{
					nsObj.deleteAttribute( attr[i] );
				}
			}
		}
	}

}
