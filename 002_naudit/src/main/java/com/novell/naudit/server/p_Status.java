/*
 * Property page for a directory object's enable/disable setting stored in NAuditDisabled. show
 * turns the attribute into two check states for the JSP, and cache writes the request's
 * NAuditDisabled parameter back through a writer that creates, replaces or deletes the attribute.
 */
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

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class p_Status extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show with that request's locale and kept afterwards.
	 */
	ResourceBundle m_res = null;
	
	public void show(PropertyPageContext context) throws PageException
	{
		if (m_res == null)
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
		
		// A fresh Properties on every show, so both check keys are always set anew.
		m_JSPDataObject = new Properties();
		
		NSObject nsObj = getDirPropertyBook().getNSObject();
		
		ObjectAttribute objAttr = null;
		try
		{
			objAttr = nsObj.getAttribute("NAuditDisabled");
			if (objAttr != null)
			{
				String value = objAttr.getValueComponents().nextElement().toString();
				// Only the exact string 0 counts as enabled; any other value, such as 1, shows as
				// disabled.
				if (value.equals("0"))
				{
					m_JSPDataObject.put("StatusEnabledCheck", "checked");
					m_JSPDataObject.put("StatusDisabledCheck", "");
				}
				else
				{
					m_JSPDataObject.put("StatusEnabledCheck", "");
					m_JSPDataObject.put("StatusDisabledCheck", "checked");					
				}
			}
			else
			{
				// An absent attribute is shown as enabled.
				m_JSPDataObject.put("StatusEnabledCheck", "checked");
				m_JSPDataObject.put("StatusDisabledCheck", "");						
			}
		}
		catch(Exception spie)
		{
			// On a read failure the message is posted and the page is not rendered.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}
		
		super.show(context); // drop the file on the JSP
	}
	
	
	public void cache(PropertyPageContext context) throws PageException
	{
		NSObject nsObj = getDirPropertyBook().getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();
		// Passed on unchanged: an empty value deletes the attribute, which show then treats as
		// enabled, and a missing parameter is null and fails in the writer.
		String NAuditDisabled = req.getParameter("NAuditDisabled");

		String[] attrs = {"NAuditDisabled"};
		String[] attrVals = new String[attrs.length];
		attrVals[0] = NAuditDisabled;
		try
		{
			attributeWriter(nsObj, attrs, attrVals);
		}	
		catch(Exception e)
		{
			D.out(e);
			// Logged and wrapped, so super.cache is not reached.
			throw new PageException(e);
		}
		
		super.cache(context);
	}
	
	// Utility method for writing attributes
	private static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal) throws NamespaceException, SPIException, SnapinVetoException, com.novell.admin.ns.ComponentCreationException
	{
		// Arrays of different length make the whole call do nothing.
		if (attr.length == attrVal.length)
		{	
			ObjectAttribute objAttr = null;
			ObjectEntry oe = nsObj.getObjectEntry();	
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

			int numAttrs = attr.length;
			for (int i=0; i<numAttrs; i++)
			{
				objAttr = nsObj.getAttribute(attr[i]);
				// Absent with a value creates the attribute from its namespace definition and
				// syntax; present with a value replaces; present and empty deletes; absent and
				// empty does nothing.
				if (objAttr == null && ! attrVal[i].equals(""))
				{
					AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
					Syntax syntax = attrDef.getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);

					objAttr = new ObjectAttribute(attrDef);
					objAttr.addComponent(val);
					nsObj.addAttribute(objAttr);
				}
				else if (objAttr != null && ! attrVal[i].equals(""))
				{
					Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);

					// Only the first value component is replaced.
					ValueComponent oldValue = (ValueComponent) objAttr.getValueComponents().nextElement();
					objAttr.replaceComponent(oldValue, val);
				}
				else if (objAttr != null && attrVal[i].equals(""))
					nsObj.deleteAttribute(attr[i]);
			}
		}

	}
}
