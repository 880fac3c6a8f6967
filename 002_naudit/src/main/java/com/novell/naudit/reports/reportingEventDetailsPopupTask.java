/*
 * Serves the event-details popup, choosing its work by "eventAction". Edit renders one event from
 * the cached logging schema. Update and new gather nineteen form fields into an array and hand it
 * to NAuditLscHandler. After a change, a null error message sets "refresh" to "doRefresh"; any
 * other result is stored as "errorMessage".
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class reportingEventDetailsPopupTask extends NAuditAbstractTask {
	public void processRequest(Task task, TaskContext context,
			ResourceBundle res, Properties m_JSPDataObject) {
		HttpServletRequest req = context.getHttpServletRequest();
		String eventId = req.getParameter("event");
		String eventAction = req.getParameter("eventAction");
		if (eventAction.equalsIgnoreCase("edit")) {
			if (null != eventId) {
				// When no cached schema is available, or the transform returns null,
				// "eventDetails" is set to an empty string, so the key is present whenever an
				// event id was given.
				Element loggingSchema = NAuditLscHandler
						.getLoggingSchemaCache(task.getSession(), context, true);
				String details = "";
				if (null != loggingSchema) {
					details = NAuditXmlHandler.processXSLT(task.getSession(),
							context, "ReportingEventDetailsPopup.xsl",
							loggingSchema, "eventId", eventId);
					if (null == details)
						details = "";
				}
				m_JSPDataObject.put("eventDetails", details);
			}
		} else if (eventAction.equalsIgnoreCase("update")) {
			// "origEventId" names the event as it was before editing, kept apart from "_eventId"
			// in the array, which holds the value submitted from the form.
			String origEventId = req.getParameter("origEventId");
			// The fields are positional, so this order must match the array built for newEvent
			// below: event id, description, originator, target, subtarget, three texts, three
			// value/syntax pairs, group, data and their syntaxes, then schema.
			String event[] = { req.getParameter("_eventId"),
					req.getParameter("_description"),
					req.getParameter("_originator"),
					req.getParameter("_target"),
					req.getParameter("_subTarget"),
					req.getParameter("_text1"),
					req.getParameter("_text2"),
					req.getParameter("_text3"),
					req.getParameter("_value1"),
					req.getParameter("_value1syntax"),
					req.getParameter("_value2"),
					req.getParameter("_value2syntax"),
					req.getParameter("_value3"),
					req.getParameter("_value3syntax"),
					req.getParameter("_group"),
					req.getParameter("_groupsyntax"),
					req.getParameter("_data"),
					req.getParameter("_datasyntax"), req.getParameter("_schema") };
			String errorMessage = NAuditLscHandler.editEvent(res, task
					.getSession(), context, origEventId, event);
			if (null == errorMessage)
				m_JSPDataObject.put("refresh", "doRefresh");
			else
				m_JSPDataObject.put("errorMessage", errorMessage);
		} else if (eventAction.equalsIgnoreCase("new")) {
			// New events pass "appId" where updates pass the original event id; the field array
			// has the same order.
			String appId = req.getParameter("appId");
			String event[] = { req.getParameter("_eventId"),
					req.getParameter("_description"),
					req.getParameter("_originator"),
					req.getParameter("_target"),
					req.getParameter("_subTarget"),
					req.getParameter("_text1"),
					req.getParameter("_text2"),
					req.getParameter("_text3"),
					req.getParameter("_value1"),
					req.getParameter("_value1syntax"),
					req.getParameter("_value2"),
					req.getParameter("_value2syntax"),
					req.getParameter("_value3"),
					req.getParameter("_value3syntax"),
					req.getParameter("_group"),
					req.getParameter("_groupsyntax"),
					req.getParameter("_data"),
					req.getParameter("_datasyntax"), req.getParameter("_schema") };
			String errorMessage = NAuditLscHandler.newEvent(res, task
					.getSession(), context, appId, event);
			if (null == errorMessage)
				m_JSPDataObject.put("refresh", "doRefresh");
			else
				m_JSPDataObject.put("errorMessage", errorMessage);
		}
	}
}
