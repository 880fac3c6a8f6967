/*
 * Handles a framework task request: it loads the reports resource bundle once per instance, tags
 * the JSP data with the argument builder task id and selects the frame-set page as the module
 * stylesheet. Any throwable is printed, recorded on the context as an error, and makes the call
 * return false.
 */
package com.novell.naudit.argbuilder;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.util.Properties;
import java.util.ResourceBundle;

public class ArgumentBuilderTask extends Task
{
    ResourceBundle m_res = null;
  
    public boolean execute(TaskContext context,Properties m_JSPDataObject)
    {
        context.getHttpServletRequest();
        try
        {
            // The bundle is kept after the first call, so it stays in the locale of the first
            // request that reaches this line.
            if (m_res == null)
                m_res = ResourceBundle.getBundle("com.novell.naudit.reports.NAuditReportsResources",context.getLocale());
            m_JSPDataObject.put("taskId", "naudit.ArgumentBuilder");
            setModuleStylesheet("naudit/ArgBuilder/ScriptArgFrameSet.jsp");
        }
        catch (Throwable t) 
        {
            t.printStackTrace();
            eMFrameUtils.setErrorMessage(t,context);
            return false;
        }
        return true;
    }
}
