/*
 * Fills the second verification page with the query results table and the failed and total counts.
 * With no resultsAction the results are rendered unsorted. With resultsAction "sort" they are
 * rendered by the sorted stylesheet using the column and order parameters, which default to column
 * 1, ascending. In both cases a null transform result is replaced by message rows, and the counts
 * are read as attributes of the first child of the session's query document. Any other
 * resultsAction value puts nothing into the JSP data object.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Builds the verification query results table together with the failed and
 *  total counts. by default the results are loaded unsorted; on a sort action
 *  the table is rebuilt sorted by the selected column and order.
 */
public class Step2ContentTask extends NAuditAbstractTask
{
	public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
	{
		HttpServletRequest request = context.getHttpServletRequest();
		String resultsAction = request.getParameter("resultsAction");
		if(resultsAction == null || resultsAction.equals(""))
		{
			// The fixed text is passed as the noResults stylesheet parameter.
			String results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsQueryResultsUnsorted.xsl", "noResults", "All events have been verified.");
			if(results != null)
				jspDataObject.put("resultsTable", results);
			else
			{
				String errorTable = "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				errorTable += "<tr><td align=\"center\"><b>" + res.getString("NAR_NO_RESULTS_TO_DISPLAY_MSG") + "</b></td></tr>";
				errorTable += "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				jspDataObject.put("resultsTable", errorTable);
			}

			// READ THE FAILED AND TOTAL COUNTS FROM THE QUERY DOCUMENT
			Document queryDoc = NAuditXmlHandler.getQueryDoc(task.getSession(), context);
			queryDoc.getDocumentElement().normalize();
			// The first child is cast to Element as the root; DOM getAttribute returns an empty
			// string when an attribute is absent, so failed or total can be "".
			Element naudit = (Element) queryDoc.getFirstChild();
			String failed = naudit.getAttribute("failed");
			String total = naudit.getAttribute("total");
			jspDataObject.put("failed", failed);
			jspDataObject.put("total", total);
		}
		else if(resultsAction.equalsIgnoreCase("sort"))
		{			
			String sortCol = request.getParameter("column");
 			String sortOrder = request.getParameter("order");
 			if(sortCol == null || sortCol.equals(""))
 				sortCol = "1";
 			if(sortOrder == null || sortOrder.equals(""))
 				sortOrder = "ascending";

			// These are the same noResults text as the unsorted view plus the column and order.
			Hashtable resultsParameters = new Hashtable(3);
			resultsParameters.put("sortCol", sortCol);
			resultsParameters.put("sortOrder", sortOrder);
			resultsParameters.put("noResults", "All events have been verified.");
		
			String results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsQueryResultsSorted.xsl", resultsParameters);
			if(results != null)
				jspDataObject.put("resultsTable", results);
			else
			{
				String errorTable = "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				// A sort failure shows its own message rather than the no-results text.
				errorTable += "<tr><td align=\"center\"><b>" + res.getString("NAR_ERROR_SORTING_RESULTS_MSG") + "</b></td></tr>";
				errorTable += "<tr><td height=\"1\" class=\"tableline\"></td></tr>";
				jspDataObject.put("resultsTable", errorTable);
			}

			// READ THE FAILED AND TOTAL COUNTS FROM THE QUERY DOCUMENT
			Document queryDoc = NAuditXmlHandler.getQueryDoc(task.getSession(), context);
			queryDoc.getDocumentElement().normalize();
			// The counts are read exactly as in the unsorted branch.
			Element naudit = (Element) queryDoc.getFirstChild();
			String failed = naudit.getAttribute("failed");
			String total = naudit.getAttribute("total");
			jspDataObject.put("failed", failed);
			jspDataObject.put("total", total);
		}
	}
}
