/*
 * Applies a database-list action from the request and then renders the list. The "dbAction"
 * parameter selects new, edit or delete. New and edit build a detached Database element from the
 * form fields and pass it to NAuditXmlHandler, while delete passes the selected names. Whatever
 * the action, the list is then rendered through an XSL sheet and stored under "dbTable".
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class reportingDatabaseListTask extends NAuditAbstractTask {
	public void processRequest(Task task, TaskContext context,
			ResourceBundle res, Properties m_JSPDataObject) {
		HttpServletRequest req = context.getHttpServletRequest();
		String action = req.getParameter("dbAction");
		// An absent or empty action skips straight to rendering, so a plain page load only shows
		// the current list.
		if (null != action && !action.equals("")) {
			if (action.equalsIgnoreCase("new")) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The document serves only to create the element; only the Database node is
					// handed on.
					Document document = builder.newDocument();
					Element dbNode = document.createElement("Database");
					dbNode.setAttribute("name", req.getParameter("dbName"));
					dbNode.setAttribute("JDBCClass", req.getParameter("jdbc"));
					dbNode.setAttribute("host", req.getParameter("host"));
					dbNode.setAttribute("table", req.getParameter("table"));
					dbNode.setAttribute("user", req.getParameter("username"));
					String store = req.getParameter("store");
					// A missing "store" counts as "false", so the password is written as an empty
					// string unless the form sends store=true, and storePassword records the same
					// choice.
					if (null == store)
						store = "false";
					if (store.equalsIgnoreCase("true")) {
						dbNode.setAttribute("password", req
								.getParameter("password"));
					} else {
						dbNode.setAttribute("password", "");
					}
					dbNode.setAttribute("storePassword", store);
					NAuditXmlHandler.addDatabase(task.getSession(), context,
							dbNode);
				} catch (ParserConfigurationException pce) {
					pce.printStackTrace();
				}
			} else if (action.equalsIgnoreCase("edit")) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.newDocument();
					Element dbNode = document.createElement("Database");
					dbNode.setAttribute("name", req.getParameter("dbName"));
					dbNode.setAttribute("JDBCClass", req.getParameter("jdbc"));
					dbNode.setAttribute("host", req.getParameter("host"));
					dbNode.setAttribute("table", req.getParameter("table"));
					dbNode.setAttribute("user", req.getParameter("username"));
					String store = req.getParameter("store");
					if (null == store)
						store = "false";
					if (store.equalsIgnoreCase("true")) {
						dbNode.setAttribute("password", req
								.getParameter("password"));
					} else {
						dbNode.setAttribute("password", "");
					}
					dbNode.setAttribute("storePassword", store);
					// The "oldName" parameter is passed separately from the new "name" attribute.
					NAuditXmlHandler.editDatabase(task.getSession(), context,
							dbNode, req.getParameter("oldName"));
				} catch (ParserConfigurationException pce) {
					pce.printStackTrace();
				}
			} else if (action.equalsIgnoreCase("delete")) {
				// Each checked "db" value is one database name; when none is selected, no removal
				// call is made.
				String dbList[] = req.getParameterValues("db");
				if (null != dbList && dbList.length > 0)
					NAuditXmlHandler.removeDatabases(task.getSession(),
							context, dbList);
			}
		}
		String table = NAuditXmlHandler.processXSLT(task.getSession(), context,
				"ReportingDatabaseList.xsl", "noDatabases", res
						.getString("NAR_NO_DATABASES_EXIST_DISPLAY_MSG"));
		// The same resource string goes to the XSL as noDatabases and into the two-column fallback
		// row, so both paths show the same text.
		if (null != table)
			m_JSPDataObject.put("dbTable", table);
		else
			m_JSPDataObject.put("dbTable", "<tr><td colspan=\"2\"><b>"
					+ res.getString("NAR_NO_DATABASES_EXIST_DISPLAY_MSG")
					+ "</b></td></tr>");
	}
}
