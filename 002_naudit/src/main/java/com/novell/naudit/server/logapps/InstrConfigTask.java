/*
 * Edits the instrumentation configuration of the directory object behind the property book named
 * by the giid parameter. The CDATA text under
 * NAuditLogAppConfiguration/InstrumentationConfiguration in its NAuditConfiguration attribute is
 * decoded and passed to a handler chosen by the module parameter. Any non-null result is encoded
 * back into that spot, and the whole document is rewritten to the attribute.
 */
package com.novell.naudit.server.logapps;

import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.DirPropertyBook;
import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.XmlUtils;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.naudit.reports.NAuditXmlHandler;
import com.novell.nps.gadgetManager.GadgetManager;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstrConfigTask extends Task
{

	/**
	 * Loaded on the first execute with that request's locale and reused afterwards by this
	 * instance.
	 */
	ResourceBundle m_res = null;

	public boolean execute(TaskContext context, Properties m_JSPDataObject)
	{
		HttpServletRequest req = context.getHttpServletRequest();

		try
		{
			if (m_res == null)
				m_res = ResourceBundle.getBundle("com.novell.naudit.server.NAuditResources", context.getLocale());

			m_JSPDataObject.put("taskId", "naudit.InstrumentationConfigTask");
			setModuleStylesheet("naudit/logapps/defaultInstrConfigTask.jsp"); 

			// Get the module params from the http request
			String module = req.getParameter("module");
			String giid = req.getParameter("giid");

			// Get the object attributes
			if (module != null && giid != null)
			{
				// The giid names a gadget already in this session; its property book identifies
				// the directory object being edited.
				DirPropertyBook pBook = (DirPropertyBook) GadgetManager.getExistingGadgetInstance(giid, context.getBaseGadgetInstance().getSession()); // p-page Dir-Proxy obj	

				NSObject nsObj = null;
				// When isMoo is true only the first object entry is used, with its details fetched
				// from that entry's namespace.
				if (pBook.isMoo())
				{
					ObjectEntry oe = pBook.getMooManager().getObjectEntryEnumeration().next();
					AdminNamespace namespace = oe.getAdminNamespace();
					nsObj = namespace.getDetails(oe);
				}
				else
					nsObj = pBook.getNSObject();

				String configXML = null;
				Document document = null;
				Element naConfig = null;
				Element instrConfig = null;
				CDATASection cdata = null;

				ObjectAttribute objAttr = nsObj.getAttribute("NAuditConfiguration");
				if (objAttr != null)
				{
					configXML = objAttr.getValueComponents().nextElement().toString();

					// configXML becomes null when either node or the CDATA is missing. A parse
					// failure is rethrown and reported as the task's error.
					if (configXML != null && configXML.length() > 0)
					{
						try
						{
							document = NAuditXmlHandler.toDocument(configXML);
							naConfig = NAuditXmlHandler.getChildNode(document, "NAuditLogAppConfiguration");
							if (naConfig != null)
							{
								instrConfig = NAuditXmlHandler.getChildNode(naConfig, "InstrumentationConfiguration");
								if (instrConfig != null)
								{
									cdata = NAuditXmlHandler.getCDataNode(instrConfig);
									// Stored text is XML-encoded inside the CDATA, so it is
									// decoded before the handler sees it.
									configXML = (cdata != null) ? XmlUtils.xmlDecode(cdata.getData()) : null;
								}
								else
									configXML = null;
							}
							else // no "NAuditLogAppConfiguration" node
								configXML = null;
						}
						catch(Exception e){
							e.printStackTrace();
							throw e;
						}
					}
				}
				
				AbstractInstrConfig config = null;
				try
				{
					// For module=abc this loads ABCConfig in this package through its no-argument
					// constructor; a class that is not an AbstractInstrConfig fails the cast and
					// lands in the outer catch.
					config = (AbstractInstrConfig) Class.forName("com.novell.naudit.server.logapps." + module.toUpperCase() + "Config").newInstance();
				}
				catch(ClassNotFoundException cnfe)
				{
					// An unknown module counts as success, and nothing is written.
					return true;
				}
				
				String updatedConfig = config.processTask(context, m_JSPDataObject, m_res, configXML);
				// Read after processTask so a handler may choose its template while processing.
				setModuleStylesheet(config.getTemplate());

				if (updatedConfig != null)
				{
					// Only levels missing from the stored document are created, so existing
					// content is kept and just the CDATA text changes.
					if (document == null)		document = NAuditXmlHandler.toDocument(null);
					if (naConfig == null)		{ naConfig = document.createElement("NAuditLogAppConfiguration"); document.appendChild(naConfig); }
					if (instrConfig == null)	{ instrConfig = document.createElement("InstrumentationConfiguration"); naConfig.appendChild(instrConfig); }
					if (cdata == null)			{ cdata = document.createCDATASection(XmlUtils.xmlEncode(updatedConfig)); instrConfig.appendChild(cdata); }
					else 						cdata.setNodeValue(XmlUtils.xmlEncode(updatedConfig));

					String xml = NAuditXmlHandler.toXML(document);
					String[] attrs = {"NAuditConfiguration",};
					String[] attrVals = {xml,};
					pInstrumentation_Configuration.attributeWriter(nsObj, attrs, attrVals);
				}
			}
			
			// Also reached with nothing done when module or giid is absent.
			return true;
		}
		catch(Throwable t)
		{
			t.printStackTrace();

			// Parse, cast and write failures all end here as the task's error message.
			eMFrameUtils.setErrorMessage(t, context);
			return false;
		}
	}
}
