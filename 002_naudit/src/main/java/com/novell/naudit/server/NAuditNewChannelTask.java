/*
 * Answers a request for the channel type popup. With no nextState parameter, or with initialState,
 * it points the module stylesheet at the popup JSP, puts the select options for the locale's
 * language into the JSP data and returns true. Any other state records a localized error and
 * returns false.
 */
package com.novell.naudit.server;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.naudit.driver.LogDriverHandler;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * @hidden
 * 
 * Handles a call to launch the Server Configuration channel type popup.
 * 
 *         Member of the Reports module
 */
public class NAuditNewChannelTask extends Task 
{
	ResourceBundle m_res = null;
	
	public boolean execute(TaskContext context, Properties m_JSPDataObject) 
	{
		boolean bReturn = false;
		HttpServletRequest req = context.getHttpServletRequest();
					
		try
		{
			
			// The bundle is loaded on the first call and kept in the field, so later calls keep
			// the locale of the first context.
			if (m_res == null)
			{
				m_res = ResourceBundle.getBundle( "com.novell.naudit.reports.NAuditReportsResources", context.getLocale() );
			}
			m_JSPDataObject.put("taskId", "naudit.Reports");

			String nextState = null;
			if (req != null)
	     	{
				nextState = req.getParameter("nextState");
	     	}

			if (nextState == null || nextState.equals("initialState"))
			{
				setModuleStylesheet("naudit/ServerConfigChannelTypePopup.jsp");
			
				m_JSPDataObject.put("genericOptions", LogDriverHandler.getSelectOptions(context.getLocale().getLanguage()));
					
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
			t.printStackTrace();
			eMFrameUtils.setErrorMessage( t, context );
	    	bReturn = false;
		}

		return bReturn;
	}
}
