/*
 * Shows the refresh page with no state check. It sets taskId, points the module stylesheet at the
 * refresh JSP and returns true, or records the error and returns false if any step throws.
 */
package com.novell.naudit.server;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 * @hidden
 * 
 * Handles a call to show the refresh page.
 * 
 *         Member of the Reports module
 */
public class NAuditRefreshTask extends Task 
{

	ResourceBundle m_res = null;
	
	public boolean execute(TaskContext context, Properties m_JSPDataObject) 
	{
		boolean bReturn = false;
					
		try
		{
			
			// The bundle is loaded on the first call, but no string from it is read in this
			// method.
			if (m_res == null)
			{
				m_res = ResourceBundle.getBundle( "com.novell.naudit.reports.NAuditReportsResources", context.getLocale() );
			}
			m_JSPDataObject.put("taskId", "naudit.Reports");

			setModuleStylesheet("naudit/refresh.jsp");
			
			bReturn = true;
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
