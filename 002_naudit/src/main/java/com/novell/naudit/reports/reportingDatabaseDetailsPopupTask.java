/*
 * Shows the details of one database in a popup. When the request names a database in the "db"
 * parameter, its details are rendered through the ReportingDatabaseDetailsPopup XSL sheet and
 * stored under "dbDetails"; with no "db" parameter nothing is added.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class reportingDatabaseDetailsPopupTask extends NAuditAbstractTask
{
	public void processRequest( Task task, TaskContext context, ResourceBundle res, 
			Properties m_JSPDataObject )
	{
		String dbName = null;
		HttpServletRequest req = context.getHttpServletRequest();
	    dbName = req.getParameter("db");
		if ( null != dbName )
		{
			String details = NAuditXmlHandler.processXSLT(task.getSession(), context, 
					"ReportingDatabaseDetailsPopup.xsl", "dbName", dbName );
			m_JSPDataObject.put("dbDetails", details);
		}
	}
}
