/*
 * Answers a request for the application popup in the same way. With no nextState parameter, or
 * with initialState, it selects the popup JSP and returns true; any other state becomes a
 * localized error and false.
 */
package com.novell.naudit.server;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * @hidden
 * 
 * Handles a call to launch the Server Configuration application popup.
 * 
 *         Member of the Reports module
 */
public class NAuditNewLogAppTask extends Task 
{
	ResourceBundle m_res = null;
	
	public boolean execute(TaskContext context, Properties m_JSPDataObject) 
	{
		boolean bReturn = false;
		HttpServletRequest req = context.getHttpServletRequest();
					
		try
		{
			
			if (m_res == null)
			{
				m_res = ResourceBundle.getBundle( "com.novell.naudit.reports.NAuditReportsResources", context.getLocale() );
			}
			m_JSPDataObject.put("taskId", "naudit.Reports");

			String nextState = null;
			// Without an HTTP request, nextState stays null and the popup is shown as for the
			// initial state.
			if (req != null)
	     	{
				nextState = req.getParameter("nextState");
	     	}

			if (nextState == null || nextState.equals("initialState"))
			{
				setModuleStylesheet("naudit/ServerConfigAppPopup.jsp");
	    	
				bReturn = true;
			}
			else
			{
				eMFrameUtils.setErrorMessage(new RuntimeException(m_res.getString("NAUDIT_ERRORMSG_TASK_RECIEVED_INVALID") + nextState), context);
				bReturn = false;
			}
		}
		catch ( Throwable t )
		{
			// Any Throwable, including a missing bundle or key, is printed, recorded as the error
			// message and turns the result into false.
			t.printStackTrace();
			eMFrameUtils.setErrorMessage( t, context );
	    	bReturn = false;
		}

		return bReturn;
	}
}
