/*
 * Runs the unsorted query-results stylesheet over the session's data, passing localized labels for
 * the no-results message and the sort-column arrows as transform parameters; nothing is placed in
 * jspDataObject.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

public class reportingQueryResultsTask extends NAuditAbstractTask  
{
    public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
    {
        context.getHttpServletRequest();

        // Keys are the stylesheet parameter names, and values are the localized strings the
        // stylesheet displays.
        Hashtable params = new Hashtable();

        params.put("noResults", res.getString("NAR_NO_RESULTS_EXIST_DISPLAY_MSG"));
        params.put("sortColumnUp", res.getString("NAR_SORT_COLUMN_UP_NAME"));
        params.put("sortColumnDown", res.getString("NAR_SORT_COLUMN_DOWN_NAME"));
        params.put("noResults", res.getString("NAR_NO_RESULTS_EXIST_DISPLAY_MSG"));

        //transforms the query results with the unsorted stylesheet; the output is not used
        NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportsQueryResultsUnsorted.xsl", params);
    }
}
