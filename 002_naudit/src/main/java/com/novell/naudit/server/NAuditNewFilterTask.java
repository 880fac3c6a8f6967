/*
 * Answers a request for the filter popup. A missing nextState parameter, or initialState, selects
 * the popup JSP and returns true, while any other state records a localized error and returns
 * false.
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
 * Handles a call to launch the Server Configuration filter popup.
 * 
 *         Member of the Reports module
 */
public class NAuditNewFilterTask extends Task 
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
			// This is set before the state check, so taskId is in the JSP data even when the state
			// is rejected.
			m_JSPDataObject.put("taskId", "naudit.Reports");

			String nextState = null;
			if (req != null)
	     	{
				nextState = req.getParameter("nextState");
	     	}

			if (nextState == null || nextState.equals("initialState"))
			{
				setModuleStylesheet("naudit/ServerConfigFilterPopup.jsp");
	    	
				bReturn = true;
			}
			else
			{
				// The rejected value is appended to the localized text, so for nextState=save the
				// message ends in save.
				eMFrameUtils.setErrorMessage(new RuntimeException(m_res.getString("NAUDIT_ERRORMSG_TASK_RECIEVED_INVALID") + nextState), context);
				bReturn = false;
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			eMFrameUtils.setErrorMessage( t, context );
	    	bReturn = false;
		}

		return bReturn;
	}
}
