/*
 * Builds the results table for the wizard's second step from the stored query results. When
 * resultsAction is sort, it runs ReportsQueryResultsSorted.xsl with a sort column, an order and a
 * no-results label. With no resultsAction it runs the unsorted stylesheet with only the no-results
 * label. resultsTable gets the transform output or three fixed fallback rows with a localized
 * message; any other non-empty resultsAction leaves resultsTable unset.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class reportsWizardFrameContentStep2Task extends NAuditAbstractTask
{
    public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
    {
        HttpServletRequest req = context.getHttpServletRequest();
        String resultsAction = req.getParameter("resultsAction");
        if (resultsAction != null && !resultsAction.equals("")) {
            if (resultsAction.equalsIgnoreCase("sort"))
            {
                String column = req.getParameter("column");
                String order = req.getParameter("order");

                // Column defaults to "1" and order to "ascending"; both are passed to the
                // stylesheet as strings without further checks.
                if (column == null || column.equals("")) {
                    column = "1";
                }
                if (order == null || order.equals("")) {
                    order = "ascending";
                }

                // The initial capacity is only a hint; the table grows to hold the third entry.
                Hashtable params = new Hashtable(2);
                params.put("sortCol", column);
                params.put("sortOrder", order);
                params.put("noResults", res.getString("NAR_NO_RESULTS_TO_DISPLAY_MSG"));

                //this command returns xslt transformed data from config.xml to the page
                String results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsQueryResultsSorted.xsl", params);

                if (results != null) {
                    jspDataObject.put("resultsTable", results);
                }
                else {
                    // A null sorted result is reported as a sorting error, while the unsorted path
                    // below shows the no-results message instead.
                    jspDataObject.put("resultsTable", new StringBuffer().append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").append("<tr><td align=\"center\"><b>").append(res.getString("NAR_ERROR_SORTING_RESULTS_MSG")).append("</b></td></tr>").append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").toString());
                }
            }
        }
        else
        {
            //this command returns xslt transformed data from config.xml to the page
            String results = NAuditXmlHandler.processQueryResultXSLT(task.getSession(), context, "ReportsQueryResultsUnsorted.xsl", "noResults", res.getString("NAR_NO_RESULTS_TO_DISPLAY_MSG"));
            if (results != null) {
                jspDataObject.put("resultsTable", results);
            }
            else {
                jspDataObject.put("resultsTable", new StringBuffer().append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").append("<tr><td align=\"center\"><b>").append(res.getString("NAR_NO_RESULTS_TO_DISPLAY_MSG")).append("</b></td></tr>").append("<tr><td height=\"1\" class=\"tableline\"></td></tr>").toString());
            }
        }
    }
}
