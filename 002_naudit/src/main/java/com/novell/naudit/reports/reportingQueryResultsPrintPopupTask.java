/*
 * Serves the results-print popup without processing; the request is read and ignored, and
 * jspDataObject gets no entries.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Properties;
import java.util.ResourceBundle;

public class reportingQueryResultsPrintPopupTask extends NAuditAbstractTask  {

    public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject) {

        context.getHttpServletRequest();
    }
}
