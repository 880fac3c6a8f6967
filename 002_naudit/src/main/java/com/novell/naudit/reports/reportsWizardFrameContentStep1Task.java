/*
 * Drives the first step of the reports wizard. An optional qAction either changes the database and
 * query definitions kept in the configuration or runs a query. Add and edit actions build a
 * detached DOM element from form fields and hand it to NAuditXmlHandler, while delete actions pass
 * only the selected names. The query list is then rendered through ReportsQueryListSorted.xsl
 * (with sort labels when qAction is sort) and the database drop-down through
 * ReportsDatabaseDropDown.xsl. When a transform returns null, fixed table rows holding a localized
 * message stand in, so qTable and dbSelect are always set.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class  reportsWizardFrameContentStep1Task  extends NAuditAbstractTask
{
    public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
    {
        HttpServletRequest req = context.getHttpServletRequest();

        // Actions are matched ignoring case; a value of sort passes the non-empty check but
        // matches no branch in the chain and is handled further down.
        String action = req.getParameter("qAction");

        //qAction holds the action to take on the queries and databases kept in the config file,
        //or a request to run a query.
        if (action != null && !action.equals(""))
        {
            if (action.equalsIgnoreCase("newDB"))
            {
                try
                {
                    // The throwaway Document only creates the Database element; the element is
                    // never appended to it and is passed to addDatabase on its own.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element dbNode = document.createElement("Database");
                    // Form fields map to attribute names as dbName to name, jdbc to JDBCClass and
                    // username to user.
                    dbNode.setAttribute("name", req.getParameter("dbName"));
                    dbNode.setAttribute("JDBCClass", req.getParameter("jdbc"));
                    dbNode.setAttribute("host", req.getParameter("host"));
                    dbNode.setAttribute("table", req.getParameter("table"));
                    dbNode.setAttribute("user", req.getParameter("username"));

                    // A missing store becomes "false". The password is kept only when store equals
                    // "true" ignoring case, otherwise an empty password is written. storePassword
                    // records store as sent, so "TRUE" stays "TRUE".
                    String store = req.getParameter("store");
                    if (store == null)
                        store = "false";
                    if( store.equalsIgnoreCase("true")) {
                        dbNode.setAttribute("password", req.getParameter("password"));
                    }
                    else {
                        dbNode.setAttribute("password", "");
                    }
                    dbNode.setAttribute("storePassword", store);

                    NAuditXmlHandler.addDatabase(task.getSession(), context, dbNode);
                }catch(ParserConfigurationException pce) {
                    //this is not a servlet error but a parser error for setup.
                    pce.printStackTrace();
                }
            }
            else if (action.equalsIgnoreCase("new"))
            {
                try
                {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    // The SQL text goes into a CDATA child of SQLStatement, so characters such as
                    // < and & in "WHERE a < 5" are stored without entity escaping.
                    Element qNode = document.createElement("Query");
                    qNode.setAttribute("name", req.getParameter("qName"));
                    qNode.setAttribute("translate", req.getParameter("translate"));
                    Element sqlNode = document.createElement("SQLStatement");
                    CDATASection cdataNode = document.createCDATASection(req.getParameter("query"));
                    sqlNode.appendChild(cdataNode);
                    qNode.appendChild(sqlNode);
                    NAuditXmlHandler.addQuery(task.getSession(), context, qNode);
                }catch(ParserConfigurationException pce) {
                    pce.printStackTrace();
                }
            }
            else if (action.equalsIgnoreCase("editDB"))
            {
                try
                {
                    // Builds the same Database element as newDB, with identical password handling;
                    // editDatabase also receives the oldName request parameter.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element dbNode = document.createElement("Database");
                    dbNode.setAttribute("name", req.getParameter("dbName"));
                    dbNode.setAttribute("JDBCClass", req.getParameter("jdbc"));
                    dbNode.setAttribute("host", req.getParameter("host"));
                    dbNode.setAttribute("table", req.getParameter("table"));
                    dbNode.setAttribute("user", req.getParameter("username"));

                    String store = req.getParameter("store");
                    if (store == null)
                        store = "false";
                    if( store.equalsIgnoreCase("true")) {
                        dbNode.setAttribute("password", req.getParameter("password"));
                    }
                    else {
                        dbNode.setAttribute("password", "");
                    }

                    dbNode.setAttribute("storePassword", store);
                    NAuditXmlHandler.editDatabase(task.getSession(), context, dbNode, req.getParameter("oldName"));
                }catch(ParserConfigurationException pce) {
                    pce.printStackTrace();
                }
            }
            else if (action.equalsIgnoreCase("edit"))
            {
                try
                {
                    // Builds the same Query element as the new action; editQuery also receives the
                    // oldName request parameter.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element qNode = document.createElement("Query");
                    qNode.setAttribute("name", req.getParameter("qName"));
                    qNode.setAttribute("translate", req.getParameter("translate"));
                    Element sqlNode = document.createElement("SQLStatement");
                    CDATASection cdataNode = document.createCDATASection(req.getParameter("query"));
                    sqlNode.appendChild(cdataNode);
                    qNode.appendChild(sqlNode);
                    NAuditXmlHandler.editQuery(task.getSession(), context, qNode, req.getParameter("oldName"));
                }catch(ParserConfigurationException pce) {
                    pce.printStackTrace();
                }
            }
            else if (action.equalsIgnoreCase("deleteDB"))
            {
                // The multi-valued _databases parameter lists the checked databases; nothing is
                // removed when none are selected.
                String[] dbList = req.getParameterValues("_databases");

                if (dbList != null && dbList.length > 0) {
                    NAuditXmlHandler.removeDatabases(task.getSession(), context, dbList);
                }
            }
            else if (action.equalsIgnoreCase("delete"))
            {
                // The q parameter carries every selected query name; an empty selection skips the
                // removal call.
                String[] qList = req.getParameterValues("q");

                if (qList != null && qList.length > 0) {
                    NAuditXmlHandler.removeQueries(task.getSession(), context, qList);
                }
            }
            else if (action.equalsIgnoreCase("runQuery"))
            {
                try
                {
                    // qType must be present: when it is null, equalsIgnoreCase throws a
                    // NullPointerException, which the catch below turns into a runResult message.
                    String qType = req.getParameter("qType");
                    String password = req.getParameter("password");
                    String dbName = req.getParameter("_databases");
                    String timeZone = req.getParameter("timeZone");

                    // For manual, the free-text query from _name and _query is run; any other
                    // qType runs the saved query named by qName.
                    if( qType.equalsIgnoreCase("manual")) {
                        String qName = req.getParameter("_name");
                        String query = req.getParameter("_query");
                        NAuditXmlHandler.runManualQuery(task.getSession(), context, dbName, password, qName, query, timeZone);
                    }
                    else {
                        String qName = req.getParameter("qName");
                        NAuditXmlHandler.runQuery(task.getSession(), context, dbName, password, qName, timeZone);
                    }
                    jspDataObject.put("runResult", "success");
                }catch(Exception ex) {
                    ex.printStackTrace();
                    // The page gets the exception message, or toString when the message is null,
                    // so a message-less exception shows its class name.
                    jspDataObject.put("runResult", ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }
            }
        }

        // Sort is checked apart from the chain above, so it only changes how the list is rendered;
        // after every other action the default list is shown.
        if (action != null && action.equalsIgnoreCase("sort"))
        {
            String order = req.getParameter("order");

            if (order == null || order.equals("")) {
                order = "ascending";
            } 

            // The sorted view passes labels for the sort arrows, select-all and database buttons
            // plus sortOrder; the default view passes only queryName and noQueries to the same
            // stylesheet.
            Hashtable params = new Hashtable();

            params.put("queryName", res.getString("NAR_NAME_DISPLAY_NAME"));
            params.put("sortColumnUp", res.getString("NAR_SORT_COLUMN_UP_NAME"));
            params.put("sortColumnDown", res.getString("NAR_SORT_COLUMN_DOWN_NAME"));
            params.put("selectDeselectAll", res.getString("NAR_SELECT_DESELECT_ALL_NAME"));
            params.put("addNewDatabaseToList", res.getString("NAR_ADD_NEW_DB_DISPLAY_NAME"));
            params.put("editSelectedDatabase", res.getString("NAR_EDIT_DB_DISPLAY_NAME"));
            params.put("deleteSelectedDatabase", res.getString("NAR_DELETE_DB_DISPLAY_NAME"));
            params.put("editIsDisabled", res.getString("NAR_EDIT_IS_DISABLED_DISPLAY_NAME"));
            params.put("deleteIsDisabled", res.getString("NAR_DELETE_IS_DISABLED_DISPLAY_NAME"));
            params.put("sortOrder", order);

            //this command returns xslt transformed data from config.xml to the page
            String results = NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportsQueryListSorted.xsl", params);
            if (results != null) {
                jspDataObject.put("qTable", results);
            }
            else {
                // The fallback is three table rows: a separator line, the bold localized error,
                // then another separator.
                jspDataObject.put("qTable", new StringBuffer().append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").append("<tr><td align=\"left\"><b>").append(res.getString("NAR_ERROR_SORTING_QUERIES_DISPLAY_MSG")).append("</b></td></tr>").append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").toString());
            }
        }
        else
        {
            Hashtable params = new Hashtable();

            params.put("queryName", res.getString("NAR_NAME_DISPLAY_NAME"));
            params.put("noQueries", res.getString("NAR_NO_QUERIES_EXIST_DISPLAY_MSG"));

            //this command returns xslt transformed data from config.xml to the page
            String results = NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportsQueryListSorted.xsl", params);
            if (results != null) {
                jspDataObject.put("qTable", results);
            }
            else {
                jspDataObject.put("qTable", new StringBuffer().append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").append("<tr><td align=\"left\"><b>").append(res.getString("NAR_NO_QUERIES_EXIST_DISPLAY_MSG")).append("</b></td></tr>").append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").toString());
            }
        }

        // getParameter returns the first _databases value, which is passed as selected_db so the
        // drop-down can mark the current choice; the key is omitted when absent.
        String selected_db = req.getParameter("_databases");

        Hashtable hash = new Hashtable();
        hash.put("addNewDatabaseToList", res.getString("NAR_ADD_NEW_DB_DISPLAY_NAME"));
        hash.put("editSelectedDatabase", res.getString("NAR_EDIT_DB_DISPLAY_NAME"));
        hash.put("deleteSelectedDatabase", res.getString("NAR_DELETE_DB_DISPLAY_NAME"));
        hash.put("editIsDisabled", res.getString("NAR_EDIT_IS_DISABLED_DISPLAY_NAME"));
        hash.put("deleteIsDisabled", res.getString("NAR_DELETE_IS_DISABLED_DISPLAY_NAME"));
        hash.put("noDatabases", res.getString("NAR_NO_DATABASES_EXIST_DISPLAY_MSG"));

        if (selected_db != null) {
            hash.put("selected_db", selected_db);
        }

        //this command returns xslt transformed data from config.xml to the page
        String select = NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportsDatabaseDropDown.xsl", hash);
        if (select != null) {
            jspDataObject.put("dbSelect", select);
        }
        else {
            // This fallback uses two-column blackline separator rows, unlike the tableline rows of
            // the query list.
            jspDataObject.put("dbSelect", new StringBuffer().append("<tr><td colspan=\"2\" height=\"1\" class=\"blackline\"></td></tr>").append("<tr><td align=\"left\"><b>").append(res.getString("NAR_NO_DATABASES_EXIST_DISPLAY_MSG")).append("</b></td></tr>").append("<tr><td colspan=\"2\" height=\"1\" class=\"blackline\"></td></tr>").toString());
        }
    }
}
