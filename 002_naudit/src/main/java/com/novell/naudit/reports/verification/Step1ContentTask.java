/*
 * Runs the action named by qAction on the first verification page and then rebuilds its two HTML
 * fragments. Database add and edit build a Database element from form fields; the delete actions
 * remove the selected databases or queries. runQuery runs the chosen verification query and
 * reports "success" or the error text under runResult. Afterwards the query list is rendered by
 * VerificationQueryListSorted.xsl, with a sortOrder parameter only on a sort action, and the
 * database drop-down by ReportsDatabaseDropDown.xsl. Each rendering falls back to HTML message
 * rows when its transform returns null.
 */
package com.novell.naudit.reports.verification;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.naudit.reports.NAuditAbstractTask;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Handles the database and verification query actions of the first
 *  verification step and builds the query list table, sorted by the selected
 *  order if requested, and the database drop-down.
 */
public class Step1ContentTask extends NAuditAbstractTask
{
	public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
	{
		HttpServletRequest request = context.getHttpServletRequest();
		String qAction = request.getParameter("qAction");
		// A missing or empty qAction skips straight to rendering.
		if(qAction != null && !qAction.equals(""))
		{
			if(qAction.equalsIgnoreCase("newDB"))
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.newDocument();
	
					Element newEntryNode = document.createElement("Database");
					newEntryNode.setAttribute("name", request.getParameter("dbName"));
					newEntryNode.setAttribute("JDBCClass", request.getParameter("jdbc"));
					newEntryNode.setAttribute("host", request.getParameter("host"));
					newEntryNode.setAttribute("table", request.getParameter("table"));
					newEntryNode.setAttribute("user", request.getParameter("username"));
					// The password is stored only when store equals "true" in any case; otherwise
					// an empty password attribute is written. storePassword keeps the value as
					// sent, so "TRUE" stays "TRUE", and a missing value becomes "false".
					String store = request.getParameter("store");
					if(store == null)
						store = "false";
					if(store.equalsIgnoreCase("true"))
						newEntryNode.setAttribute("password", request.getParameter("password"));
					else
						newEntryNode.setAttribute("password", "");
					newEntryNode.setAttribute("storePassword", store);

					NAuditXmlHandler.addDatabase(task.getSession(), context, newEntryNode);
				}
				catch(ParserConfigurationException pce)
				{
					pce.printStackTrace();
				}
			}
			else if(qAction.equalsIgnoreCase("editDB"))
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.newDocument();
	
					Element editEntryNode = document.createElement("Database");
					editEntryNode.setAttribute("name", request.getParameter("dbName"));
					editEntryNode.setAttribute("JDBCClass", request.getParameter("jdbc"));
					editEntryNode.setAttribute("host", request.getParameter("host"));
					editEntryNode.setAttribute("table", request.getParameter("table"));
					editEntryNode.setAttribute("user", request.getParameter("username"));
					// This follows the same password rule as adding a database.
					String store = request.getParameter("store");
					if(store == null)
						store = "false";
					if(store.equalsIgnoreCase("true"))
						editEntryNode.setAttribute("password", request.getParameter("password"));
					else
						editEntryNode.setAttribute("password", "");
					editEntryNode.setAttribute("storePassword", store);

					// oldName is passed along with the new element, whose name attribute may
					// differ from it.
					NAuditXmlHandler.editDatabase(task.getSession(), context, editEntryNode, request.getParameter("oldName"));
				}
				catch(ParserConfigurationException pce)
				{
					pce.printStackTrace();
				}
			}
			else if(qAction.equalsIgnoreCase("deleteDB"))
			{
				// When nothing is selected, nothing is removed.
				String[] dbList = request.getParameterValues("_databases");
 				if(dbList != null && dbList.length > 0)
					NAuditXmlHandler.removeDatabases(task.getSession(), context, dbList);
			}
			else if(qAction.equalsIgnoreCase("delete"))
			{
				// Every selected query name arrives as a separate value of q.
				String[] qList = request.getParameterValues("q");
 				if(qList != null && qList.length > 0)
					NAuditXmlHandler.removeVerificationQueries(task.getSession(), context, qList);
			}
			else if(qAction.equalsIgnoreCase("runQuery"))
			{
				// Any exception from the run is caught, and its message is shown under runResult
				// instead of failing the page.
				String errorString = null;
				try
				{
					String qType = request.getParameter("qType");
					String password = request.getParameter("password");
					String dbName = request.getParameter("_databases");
					String timeZone = request.getParameter("timeZone");
					String qName = request.getParameter("qName");

					NAuditXmlHandler.runVerificationQuery(task.getSession(), context, dbName, password, qName, timeZone);
					
					jspDataObject.put("runResult", "success");		
				}
				catch(Exception ex)
				{
					ex.printStackTrace();				
					// Falls back to toString when there is no message. Example: a
					// NullPointerException without a message gives
					// "java.lang.NullPointerException".
					errorString = ex.getMessage() != null ? ex.getMessage() : ex.toString();
					jspDataObject.put("runResult", errorString);
				}
			}
		}
		
		String qTable = null;
 		// Only the sort action passes sortOrder, defaulting to ascending, along with the column
 		// and select labels.
 		if(qAction != null && qAction.equalsIgnoreCase("sort"))
		{
			String order = request.getParameter("order");
			if(order == null || order.equals(""))
				order = "ascending";

			Hashtable hash = new Hashtable();
			hash.put("queryName", res.getString("NAR_NAME_DISPLAY_NAME"));
			hash.put("sortColumnUp", res.getString("NAR_SORT_COLUMN_UP_NAME"));
			hash.put("sortColumnDown", res.getString("NAR_SORT_COLUMN_DOWN_NAME"));
			hash.put("selectDeselectAll", res.getString("NAR_SELECT_DESELECT_ALL_NAME"));
			hash.put("sortOrder", order);
			
			qTable = NAuditXmlHandler.processXSLT(task.getSession(), context, "VerificationQueryListSorted.xsl", hash);
			if(qTable != null)
				jspDataObject.put("qTable", qTable);
			else
			{
				String errorTable = "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				errorTable += "<tr><td align=\"left\"><b>" + res.getString("NAR_ERROR_SORTING_QUERIES_DISPLAY_MSG") + "</b></td></tr>";
				errorTable += "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				jspDataObject.put("qTable", errorTable);
			}
		}
		else
		{
			// The same stylesheet is used without sortOrder, and here with the text to show when
			// no queries exist.
			Hashtable hash = new Hashtable();
			hash.put("queryName", res.getString("NAR_NAME_DISPLAY_NAME"));
			hash.put("noQueries", res.getString("NAR_NO_QUERIES_EXIST_DISPLAY_MSG"));

			qTable = NAuditXmlHandler.processXSLT(task.getSession(), context, "VerificationQueryListSorted.xsl", hash);
			if(qTable != null)
				jspDataObject.put("qTable", qTable);
			else
			{
				String errorTable = "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				errorTable += "<tr><td align=\"left\"><b>" + res.getString("NAR_NO_QUERIES_EXIST_DISPLAY_MSG") + "</b></td></tr>";
				errorTable += "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				jspDataObject.put("qTable", errorTable);
			}
		}
		
		// getParameter returns the first value when several databases were sent. selected_db is
		// passed only when present, so the stylesheet may receive no selection.
		String selected_db = request.getParameter("_databases"); 
		Hashtable hash = new Hashtable();
		hash.put("addNewDatabaseToList", res.getString("NAR_ADD_NEW_DB_DISPLAY_NAME"));
		hash.put("editSelectedDatabase", res.getString("NAR_EDIT_DB_DISPLAY_NAME"));
		hash.put("deleteSelectedDatabase", res.getString("NAR_DELETE_DB_DISPLAY_NAME"));
		hash.put("editIsDisabled", res.getString("NAR_EDIT_IS_DISABLED_DISPLAY_NAME"));
		hash.put("deleteIsDisabled", res.getString("NAR_DELETE_IS_DISABLED_DISPLAY_NAME"));
		hash.put("noDatabases", res.getString("NAR_NO_DATABASES_EXIST_DISPLAY_MSG"));
		if(selected_db != null)
			hash.put("selected_db", selected_db);
		String dropdown = NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportsDatabaseDropDown.xsl", hash);
		if(dropdown != null)
			jspDataObject.put("dbSelect", dropdown);
		else
		{
			// The fallback rows span two columns, unlike the query table's single-column rows.
			String errorDropdown = "<tr><td colspan=\"2\" height=\"1\" class=\"blackline\"></td></tr>";
			errorDropdown += "<tr><td align=\"left\"><b>" + res.getString("NAR_NO_DATABASES_EXIST_DISPLAY_MSG") + "</b></td></tr>";
			errorDropdown += "<tr><td colspan=\"2\" height=\"1\" class=\"blackline\"></td></tr>";
			jspDataObject.put("dbSelect", errorDropdown);
		}
	}
}
