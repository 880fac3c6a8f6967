/*
 * Produces HTML table rows of the session's query results for the print popup and stores them
 * under printResults. A missing or "unsorted" printFormat uses the plain print stylesheet and
 * returns at once. Any other value uses the sorted stylesheet with sortCol and sortOrder, which
 * default to column 1, ascending. When a transform returns null, a single row with the localized
 * NAR_ERROR text is stored instead.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 *  Builds the printable query results. unless the unsorted print format is
 *  requested, the results are sorted by the given column and sort order.
 */
public class reportsWizardFramePrintPopupStep2Task extends NAuditAbstractTask
{
	public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
	{
		HttpServletRequest request = context.getHttpServletRequest();
	
		String results = null;
		String whichResults = request.getParameter("printFormat");
		
		if(whichResults == null || whichResults.equalsIgnoreCase("unsorted"))
		{
			results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsPrintQueryResults.xsl");
			if(results != null && results.trim().length() >= 0)
				jspDataObject.put("printResults", results);
			else
				jspDataObject.put("printResults", "<tr><td>" + res.getString("NAR_ERROR") + "</td></tr>");
			return;
		}

		String sortCol = request.getParameter("sortCol");
		String sortOrder = request.getParameter("sortOrder");
		if(sortCol == null || sortCol.equals(""))	
			sortCol = "1";
		if(sortOrder == null || sortOrder.equals(""))
			sortOrder = "ascending";

		// These two entries are handed to the sorted stylesheet as its transform parameters.
		Hashtable printParameters = new Hashtable(2);
		printParameters.put("sortCol", sortCol);
		printParameters.put("sortOrder", sortOrder);
		
		results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsPrintQueryResultsSorted.xsl", printParameters);
			
		if(results != null && results.trim().length() >= 0)
			jspDataObject.put("printResults", results);
		else
			jspDataObject.put("printResults", "<tr><td>" + res.getString("NAR_ERROR") + "</td></tr>");
	}
}
