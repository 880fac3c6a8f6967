package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Description: This class is a helper task class. The main function of this
 * is route control to the correct. jsp file or task file
 * 
 */
public class NAuditVerificationTask extends Task
{
	/**
	 * Application specific resource file
	 */
	ResourceBundle m_res = null;
	
	public boolean execute( TaskContext context, Properties m_JSPDataObject )
	{
		HttpServletRequest req = context.getHttpServletRequest();
		try
		{
			if (null == m_res)
			{
				m_res = ResourceBundle.getBundle(
					"com.novell.naudit.reports.NAuditReportsResources",
					context.getLocale() );
			}

			// Set the current taskId in the bean
			m_JSPDataObject.put( "taskId", "naudit.Verification" );

			//we need to pull the nextState from the Request & if tasks succeeds
			//we need to set the moduleStylesheet to point at the new name
			String nextState = null;
			if (req != null)
			{
				nextState = req.getParameter( "nextState" );
			}

			//check for initialState and set to main display state
			if (nextState == null
				|| nextState.equals("initialState"))
			{
				setModuleStylesheet("naudit/verification/Step1Frameset.jsp");
			}
			else if (nextState.equalsIgnoreCase("Step1Frameset")
					|| nextState.equalsIgnoreCase("Step2Frameset")
					|| nextState.equalsIgnoreCase("Step1Header")
					|| nextState.equalsIgnoreCase("Step2Header")
					|| nextState.equalsIgnoreCase("Step1Footer")
					|| nextState.equalsIgnoreCase("Step2Footer"))
			{
				setModuleStylesheet("naudit/verification/" + nextState + ".jsp");
			}
			else if (nextState.equalsIgnoreCase("reportingDatabaseDetailsPopup") || 
					 nextState.equalsIgnoreCase("reportsWizardFramePrintPopupStep2") ||
					 nextState.equalsIgnoreCase("reportsWizardFrameExportPopupStep2"))
			{
				//dynamically execute the correct next Task
				NAuditAbstractTask task;
				task = (NAuditAbstractTask) Class.forName(
						"com.novell.naudit.reports." + nextState + "Task" ).newInstance();

				setModuleStylesheet("naudit/" + nextState + ".jsp");
				//have the task do its work
				task.processRequest( this, context, m_res, m_JSPDataObject );
				return false;
			} 
			else if (nextState.equalsIgnoreCase("PasswordPopup"))
			{
				setModuleStylesheet("naudit/verification/PasswordPopup.jsp");
			}
			else
			{
				if (!isTaskName( nextState ))
				{
					throw new IllegalArgumentException( "nextState" );
				}

				//dynamically execute the correct next Task
				NAuditAbstractTask task;
				task = (NAuditAbstractTask) Class.forName(
						"com.novell.naudit.reports.verification." + nextState + "Task" ).newInstance();

				//set the stylesheet used to forward on completion of the task
				setModuleStylesheet( "naudit/verification/" + nextState + ".jsp" );

				//have the task do its work
				task.processRequest( this, context, m_res, m_JSPDataObject );
			}

			// Return true indicating that the event is complete
			return true;
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			eMFrameUtils.setErrorMessage(t, context);
			return false;
		}
	}

	private static boolean isTaskName( String name )
	{
		if (name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt( i );
			if (!(Character.isLetterOrDigit( c ) || c == '_'))
				return false;
		}
		return true;
	}
}
