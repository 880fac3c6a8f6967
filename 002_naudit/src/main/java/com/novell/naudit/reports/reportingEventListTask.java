/*
 * Handles the event-list page. It applies the action named by "eventAction", then fills the server
 * DN, language and rendered event table into the JSP data. Removal goes through NAuditLscHandler,
 * and an update stores a new server DN and language and rebuilds the cached logging schema from
 * them. Rendering uses the cached schema; when the cache is empty, it builds and caches one from
 * the stored schema info. Localized strings are passed as XSL parameters.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class reportingEventListTask extends NAuditAbstractTask {
	public void processRequest(Task task, TaskContext context,
			ResourceBundle res, Properties m_JSPDataObject) {
		HttpServletRequest req = context.getHttpServletRequest();
		String action = req.getParameter("eventAction");
		// An absent or empty action goes straight to rendering.
		if (null != action && !action.equals("")) {
			if (action.equalsIgnoreCase("new")) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.newDocument();
					Element eventNode = document.createElement("Event");
					eventNode.setAttribute("_eventId", req
							.getParameter("new_eventId"));
					eventNode.setAttribute("_description", req
							.getParameter("new_description"));
					eventNode
							.setAttribute("_text1", req
									.getParameter("new_text1"));
					eventNode
							.setAttribute("_text2", req
									.getParameter("new_text2"));
					eventNode.setAttribute("_value1", req
							.getParameter("new_value1"));
					eventNode.setAttribute("_valueSyntax", req
							.getParameter("new_value1Syntax"));
					eventNode.setAttribute("_value2", req
							.getParameter("new_value2"));
					eventNode.setAttribute("_value2Syntax", req
							.getParameter("new_value2Syntax"));
					eventNode
							.setAttribute("_group", req
									.getParameter("new_group"));
					eventNode.setAttribute("_groupSyntax", req
							.getParameter("new_groupSyntax"));
					eventNode
							.setAttribute("_data", req.getParameter("new_data"));
					eventNode.setAttribute("_dataSyntax", req
							.getParameter("new_dataSyntax"));
					eventNode.setAttribute("_schema", req
							.getParameter("new_schema"));
				} catch (ParserConfigurationException pce) {
					pce.printStackTrace();
				}
			} else if (action.equalsIgnoreCase("edit")) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.newDocument();
					Element eventNode = document.createElement("Event");
					eventNode.setAttribute("_eventId", req
							.getParameter("new_eventId"));
					eventNode.setAttribute("_description", req
							.getParameter("new_description"));
					eventNode
							.setAttribute("_text1", req
									.getParameter("new_text1"));
					eventNode
							.setAttribute("_text2", req
									.getParameter("new_text2"));
					eventNode.setAttribute("_value1", req
							.getParameter("new_value1"));
					eventNode.setAttribute("_valueSyntax", req
							.getParameter("new_value1Syntax"));
					eventNode.setAttribute("_value2", req
							.getParameter("new_value2"));
					eventNode.setAttribute("_value2Syntax", req
							.getParameter("new_value2Syntax"));
					eventNode
							.setAttribute("_group", req
									.getParameter("new_group"));
					eventNode.setAttribute("_groupSyntax", req
							.getParameter("new_groupSyntax"));
					eventNode
							.setAttribute("_data", req.getParameter("new_data"));
					eventNode.setAttribute("_dataSyntax", req
							.getParameter("new_dataSyntax"));
					eventNode.setAttribute("_schema", req
							.getParameter("new_schema"));
				} catch (ParserConfigurationException pce) {
					pce.printStackTrace();
				}
			} else if (action.equalsIgnoreCase("deleteEvent")) {
				// Each checked "event" value is copied into a Vector in request order, the form
				// removeEvents takes; with nothing checked, no call is made.
				String eventList[] = req.getParameterValues("event");
				if (null != eventList && eventList.length > 0) {
					Vector events = new Vector(eventList.length);
					for (int i = 0; i < eventList.length; i++) {
						events.addElement(eventList[i]);
					}
					NAuditLscHandler.removeEvents(res, task.getSession(),
							context, events);
				}
			} else if (action.equalsIgnoreCase("update")) {
				// The schema info is saved first. A fresh logging schema is then built from the
				// same DN and language and cached only if creation returns non-null, so a failed
				// build leaves the existing cache untouched.
				String serverDn = req.getParameter("_serverDN");
				String language = req.getParameter("_language");
				NAuditXmlHandler.updateSchemaInfo(task.getSession(), context,
						serverDn, language);
				Element schema = NAuditLscHandler.createLoggingSchema(task
						.getSession(), context, serverDn, language);
				if (null != schema)
					NAuditLscHandler.setLoggingSchemaCache(task.getSession(),
							context, schema);
			}
		}
		// schemaInfo holds the server DN at index 0 and the language at index 1; when none is
		// stored, both keys get empty strings, so the page always receives both values.
		String schemaInfo[] = NAuditXmlHandler.getSchemaInfo(task.getSession(),
				context);
		if (null != schemaInfo) {
			m_JSPDataObject.put("serverDN", schemaInfo[0]);
			m_JSPDataObject.put("language", schemaInfo[1]);
		} else {
			m_JSPDataObject.put("serverDN", "");
			m_JSPDataObject.put("language", "");
		}
		Element xmlSchema = NAuditLscHandler.getLoggingSchemaCache(task
				.getSession(), context, true);
		// The schema is rebuilt only when the cache is empty and schema info exists; with no
		// stored info, xmlSchema stays null and is still passed to the transform.
		if (null == xmlSchema && null != schemaInfo) {
			xmlSchema = NAuditLscHandler.createLoggingSchema(task.getSession(),
					context, schemaInfo[0], schemaInfo[1]);
			if (null != xmlSchema)
				NAuditLscHandler.setLoggingSchemaCache(task.getSession(),
						context, xmlSchema);
		}
		// The transform receives these four localized strings by parameter name.
		Hashtable params = new Hashtable();
		params.put("noEvents", res.getString("NAR_NO_EVENTS_EXIST_DISPLAY_MSG"));
		params.put("detailsTitle", res.getString("NAR_HREF_EVENT_DETAILS_TITLE"));
		params.put("tableExpand", res.getString("NAR_EVENT_EXPAND_PRODUCT_TABLE"));
		params.put("plusAltText", res.getString("NA_PLUS_ALT_TEXT"));

		String table = NAuditXmlHandler.processXSLT(task.getSession(), context,
				"ReportingEventList.xsl", xmlSchema, params);
		// A null result falls back to a row with the no-events message, the same text the XSL
		// receives as noEvents, followed by a one-pixel-high "tableline" row.
		if (null == table)
			m_JSPDataObject.put("eventTable", "<tr><td><b>"
					+ res.getString("NAR_NO_EVENTS_EXIST_DISPLAY_MSG")
					+ "</b></td></tr>"
					+ "<tr><td height=\"1\" class=\"tableline\"></td></tr>");
		else
			m_JSPDataObject.put("eventTable", table);
	}
}
