/*
 * Shows and saves instrumentation settings through a per-application helper class chosen by
 * reflection from the NAuditAppName attribute. show() lets that helper fill the JSP data and
 * choose the template, falling back to a fixed message when no helper exists. cache() keeps the
 * helper's XML as encoded text in a CDATA section under
 * NAuditLogAppConfiguration/InstrumentationConfiguration inside NAuditConfiguration. It creates
 * those elements if they are missing and writes the whole document back.
 */
package com.novell.naudit.server.logapps;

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
import com.novell.emframe.dev.XmlUtils;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.emframe.fw.util.D;
import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.nps.gadgetManager.GadgetManager;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class pInstrumentation_Configuration extends DirPropertyBookPage
{
	/**
	 * Localized strings, loaded on the first show() with that request's locale.
	 */
	ResourceBundle m_res = null;

	public void show(PropertyPageContext context) throws PageException
	{
		if (m_res == null)
			m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());
		
		m_JSPDataObject = new Properties();
		NSObject nsObj = getDirPropertyBook().getNSObject();
		HttpServletRequest req = context.getHttpServletRequest();

		try
		{
			String	appName = "";
				
			ObjectAttribute objAttr = nsObj.getAttribute("NAuditAppName");
			if ( objAttr != null)
				appName = objAttr.getValueComponents().nextElement().toString();
			
			// Try to get the config class for this application
			try
			{
				// Example: an application name "abc" loads
				// com.novell.naudit.server.logapps.ABCConfig, which must extend
				// AbstractInstrConfig. If no such class exists, instrConfigTable gets a one-cell
				// table with a localized notice.
				Class cConfig = Class.forName("com.novell.naudit.server.logapps." + appName.toUpperCase() + "Config"); 
				AbstractInstrConfig config = (AbstractInstrConfig)cConfig.newInstance();
				
				// The helper fills the data map, and its return value replaces m_template.
				m_template = config.show(nsObj, context, m_res, m_JSPDataObject);
			}
			catch (ClassNotFoundException cnfe)
			{
				// No config found
				m_JSPDataObject.put("instrConfigTable", "<table width=\"100%\"  cellspacing=\"0\" cellpadding=\"0\"><tr><td><b>" + m_res.getString("NAUDIT_EC_NO_EVENT_CONFIG") + "</b></td></tr></table>");
			}
			catch (Exception e)
			{
				// Other failures go to the outer catch, which reports them and skips super.show.
				throw e;
			}
			
			// The gadget instance ID from the request is passed to the JSP as giid.
			String giid = GadgetManager.getGadgetInstanceID(req);
			
			m_JSPDataObject.put("giid", giid);
		}
		catch (Exception spie)
		{
			eMFrameUtils.setErrorMessage(spie, context);
			
			return;
		}
		
		super.show(context);
	}
	
	/**
	 * Lets the application's helper update the instrumentation section of the stored
	 * configuration, then writes the configuration back.
	 */
	public void cache(PropertyPageContext context) throws PageException
	{		
		NSObject nsObj = getDirPropertyBook().getNSObject();

		HttpServletRequest	req		= context.getHttpServletRequest();

		try
		{
			AbstractInstrConfig config = null;
			String 							naConfigXml = null;
			String 							instrConfigXml = null;
			String 							appName = "";
				
			ObjectAttribute objAttr = nsObj.getAttribute("NAuditConfiguration");
			// Only the first value of the attribute is read here.
			if ( objAttr != null)
				naConfigXml = objAttr.getValueComponents().nextElement().toString();
			
			objAttr = nsObj.getAttribute("NAuditAppName");
			if ( objAttr != null)
				appName = objAttr.getValueComponents().nextElement().toString();

			// Try to get the config class for this application
			try
			{
				Class cConfig = Class.forName("com.novell.naudit.server.logapps." + appName.toUpperCase() + "Config"); 
				config = (AbstractInstrConfig)cConfig.newInstance();
			}
			catch (ClassNotFoundException cnfe)
			{
				// Without a helper class nothing is written; the base class caching still runs.
				super.cache(context);
				return;
			}
			
			if (config != null)
			{
				Document document = NAuditXmlHandler.toDocument(naConfigXml);
				CDATASection cdata = null;
				// get the sections
				Element naConfig = NAuditXmlHandler.getChildNode(document, "NAuditLogAppConfiguration");
    		
				// Missing elements are created so that a save also works when no earlier
				// configuration exists.
				if (naConfig == null)
				{
					naConfig = document.createElement("NAuditLogAppConfiguration");
					document.appendChild(naConfig);
				}
				
  			Element instrConfig = NAuditXmlHandler.getChildNode(naConfig, "InstrumentationConfiguration");
  			if (instrConfig == null)
				{
  		  	instrConfig = document.createElement("InstrumentationConfiguration");
  		  	naConfig.appendChild(instrConfig);
				}
  			
  			// The current CDATA text is decoded before the helper sees it, and stays null when
  			// there is no CDATA section.
  			cdata = NAuditXmlHandler.getCDataNode(instrConfig);
  			if (cdata != null)
  				instrConfigXml = cdata.getNodeValue();
  			
				// The helper returns the new instrumentation XML, or null to leave the stored
				// configuration unchanged.
				instrConfigXml = config.getConfigXML(context, m_res, XmlUtils.xmlDecode(instrConfigXml));
				
				// A non-null result is encoded and replaces existing CDATA or becomes a new
				// section; a null result returns without writing.
				if (cdata != null && instrConfigXml != null)
					cdata.setNodeValue(XmlUtils.xmlEncode(instrConfigXml));
				else if (instrConfigXml == null)
				{
					super.cache(context);
					return;
				}
				else if (instrConfigXml != null)
				{
					cdata = document.createCDATASection(XmlUtils.xmlEncode(instrConfigXml));
					instrConfig.appendChild(cdata);
				}

	  		// The whole document is serialized and stored as the single value of
	  		// NAuditConfiguration.
	  		String xml = NAuditXmlHandler.toXML(document);
				String[] attrs = {"NAuditConfiguration"};
				String[] attrVals = {xml};
				
				attributeWriter(nsObj, attrs, attrVals);
			}			
		}
		catch (Exception e)
		{
			D.out(e);
			throw new PageException(e);
		}

		super.cache(context);
	}

	/**
	 * Same rules as the private writer in the event page: create, replace the first value, or
	 * delete on an empty value, and write nothing when the array lengths differ. Unlike that one,
	 * this method is public.
	 */
	public static void attributeWriter(NSObject nsObj, String[] attr, String[] attrVal) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{

		if ( attr.length == attrVal.length )
		{

			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();

			int numAttrs = attr.length;
			for (int i = 0; i < numAttrs; i++)
			{
				ObjectAttribute objAttr = nsObj.getAttribute(attr[i]);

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
					Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
					ValueComponent val = syntax.createValueComponent(attrVal[i]);
					ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();

					objAttr.replaceComponent(oldValue, val);
				}
				else if (objAttr != null && attrVal[i].equals(""))
					nsObj.deleteAttribute(attr[i]);
			}
		}
	}

	/**
	 * Stores attrVal[0] by creating or clearing the attribute, then appends later values. Null or
	 * empty input deletes an existing attribute.
	 */
	private static void mvAttributeWriter(NSObject nsObj, String attr, String[] attrVal) throws NamespaceException, SPIException, SnapinVetoException, ComponentCreationException
	{
		ObjectAttribute objAttr = nsObj.getAttribute(attr);
		Syntax	syntax = null;

		if (objAttr == null && attrVal != null && attrVal.length > 0)
		{
			ObjectEntry oe = nsObj.getObjectEntry();
			AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
			AttributeDefinition attrDef = namespace.getAttributeDefinition(oe, attr);
			syntax = attrDef.getSyntax();
			ValueComponent val = syntax.createValueComponent(attrVal[0]);
			objAttr = new ObjectAttribute(attrDef);
			objAttr.addComponent(val);
			nsObj.addAttribute(objAttr);

		}
		else if (objAttr != null && (attrVal == null || attrVal.length == 0))
			nsObj.deleteAttribute(attr);
		else
		{
			if (objAttr != null && attrVal != null && attrVal.length > 0)
			{
				syntax = objAttr.getAttributeDefinition().getSyntax();
				Enumeration values = objAttr.getValueComponents();

				// Re-reading the values after each removal keeps the loop from iterating over a
				// changed enumeration.
				for (; values.hasMoreElements(); values = objAttr.getValueComponents())
				{
					ValueComponent value = (ValueComponent)values.nextElement();

					objAttr.removeComponent(value);
				}

				objAttr.addComponent(syntax.createValueComponent(attrVal[0]));
			}
		}

		if (attrVal != null)
		{
			int	numAttrs	= attrVal.length;

			// Appending starts at index 1 because the branches above already placed attrVal[0].
			for (int i = 1; i < numAttrs; i++)
				objAttr.addComponent(syntax.createValueComponent(attrVal[i]));
		}

		return;
	}
}
