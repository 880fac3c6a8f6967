/*
 * Fills the edit-query popup. When a query name arrives in parameter q, qDetails receives the
 * details rendered by ReportsQueryDetailsPopup.xsl with that name as qName. eventArray receives
 * the event options array built by NAuditLscHandler.
 */
package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class reportsWizardFrameEditQueryPopupTask extends NAuditAbstractTask{
  public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject) {
      HttpServletRequest req = context.getHttpServletRequest();
      String qName = req.getParameter("q");
      String details = null;
      if (qName != null) {
        details = NAuditXmlHandler.processXSLT(task.getSession(), context, "ReportsQueryDetailsPopup.xsl", "qName", qName);
        jspDataObject.put("qDetails", details);
      }

      String jscriptArray = NAuditLscHandler.getProductEventsOptionsArray(task.getSession(), context); 
     jspDataObject.put("eventArray", jscriptArray);  	
  }
}
