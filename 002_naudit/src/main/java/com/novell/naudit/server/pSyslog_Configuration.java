/*
 * Property page for the syslog settings of a directory object. show copies the first value of
 * NAuditSyslogFacility, NAuditSyslogTarget and NAuditLanguage into the JSP data under the same
 * names ending in Param. cache reads those parameters back and writes them, with a fixed
 * NAuditDriverName, through a writer that adds, replaces or deletes each attribute.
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

public class pSyslog_Configuration extends DirPropertyBookPage
{
	/**
	 * Loaded on the first show with that request's locale and kept afterwards.
	 */
	ResourceBundle m_res = null;


	public void show(PropertyPageContext context) throws PageException
	{
		if (m_res == null)
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());

		// A fresh Properties on every show, so a value from an earlier display cannot linger once
		// its attribute has been removed.
		m_JSPDataObject = new Properties();

		NSObject nsObj = getDirPropertyBook().getNSObject();

		ObjectAttribute objAttr = null;
		try
		{
			objAttr = nsObj.getAttribute("NAuditSyslogFacility");
			if (objAttr != null)
			{
				String value = objAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put("NAuditSyslogFacilityParam", value);
			}

			objAttr = nsObj.getAttribute("NAuditSyslogTarget");
			if (objAttr != null)
			{
				String value = objAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put("NAuditSyslogTargetParam", value);
			}

			objAttr = nsObj.getAttribute("NAuditLanguage");
			if (objAttr != null)
			{
				String value = objAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put("NAuditLanguageParam", value);
			}

		}
		catch(Exception spie)
		{
			// On a read failure the error is posted and super.show is skipped, so the page is not
			// rendered.
			eMFrameUtils.setErrorMessage(spie, context);
			return;
		}

		super.show(context); // drop the file on the JSP
	}


	public void cache(PropertyPageContext context) throws PageException
	{
		NSObject nsObj = getDirPropertyBook().getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();
		// Each field must be in the request: a null value reaches equals in attributeWriter and
		// throws, which cache turns into a PageException.
		String NAuditSyslogFacility = req.getParameter("NAuditSyslogFacilityParam");
		String NAuditSyslogTarget = req.getParameter("NAuditSyslogTargetParam");
		String NAuditLanguage = req.getParameter("NAuditLanguageParam");

		String[] attrs = {"NAuditSyslogFacility", "NAuditSyslogTarget", "NAuditLanguage", "NAuditDriverName"};
		String[] attrVals = new String[attrs.length];
		attrVals[0] = NAuditSyslogFacility;
		attrVals[1] = NAuditSyslogTarget;
		attrVals[2] = NAuditLanguage;
		// Written as this fixed value whatever the form sent.
		attrVals[3] = "lgdsyslg";
		try
		{
			attributeWriter(nsObj, attrs, attrVals);
		}
		catch(Exception e)
		{
			D.out(e);
			// Failures are logged and wrapped, so super.cache is not reached.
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
				// Four cases by existence and emptiness: absent with a value creates the attribute
				// from its namespace definition and syntax, present with a value replaces, present
				// with an empty value deletes, absent with an empty value does nothing.
				if (objAttr == null && !attrVal[i].equals(""))
				{
					AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr[i]);
					Syntax syntax = attrDef.getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);

					objAttr = new ObjectAttribute(attrDef);
					objAttr.addComponent(val);
					nsObj.addAttribute(objAttr);
				}
				else if (objAttr != null && !attrVal[i].equals(""))
				{
					// Only the first value component is replaced; any further values stay as they
					// were.
					Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);

					ValueComponent oldValue = (ValueComponent) objAttr.getValueComponents().nextElement();
					objAttr.replaceComponent(oldValue, val);
				}
				else if (objAttr != null && attrVal[i].equals(""))
					nsObj.deleteAttribute(attr[i]);
			}
		}

	}
}
