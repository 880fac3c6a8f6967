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
public class NAuditReportingConfigurationTask extends Task
{
	/**
	 * This is the constant server_ip value
	 */
	private static final String NAUDIT_PRODUCT_SERVER_IP = "events_server_ip";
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
			m_JSPDataObject.put( "taskId", "naudit.ReportingConfiguration" );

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
				setModuleStylesheet( "naudit/dbListFrameSet.jsp" );
			}
			else if (nextState.equalsIgnoreCase("dbListFrameSet"))
			{
				setModuleStylesheet( "naudit/dbListFrameSet.jsp" );
			}
			else if (nextState.equalsIgnoreCase("dbListMenuBar"))
			{
				setModuleStylesheet( "naudit/reportingConfigurationTab.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardFramesetStep1"))
			{
				if (req.getParameter("back") != null)
					m_JSPDataObject.put("back", "&back=true");
				else
					m_JSPDataObject.put("back", "");	
				setModuleStylesheet( "naudit/reportingEventWizardFramesetStep1.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardFooterStep1"))
			{
				setModuleStylesheet( "naudit/reportingEventWizardFooterStep1.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardFooterStep2"))
			{
				setModuleStylesheet( "naudit/reportingEventWizardFooterStep2.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardFooterStep3"))
			{
				setModuleStylesheet( "naudit/reportingEventWizardFooterStep3.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardHeaderStep1"))
			{
				setModuleStylesheet( "naudit/reportingEventWizardHeaderStep1.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardHeaderStep2"))
			{
				setModuleStylesheet( "naudit/reportingEventWizardHeaderStep2.jsp" );
			}
			else if (nextState.equalsIgnoreCase("reportingEventWizardHeaderStep3"))
			{
				setModuleStylesheet( "naudit/reportingEventWizardHeaderStep3.jsp" );
			}
			else
			{
				if (!isTaskName( nextState ))
				{
					throw new IllegalArgumentException( "nextState" );
				}

				//set the stylesheet used to forward on completion of the task
				setModuleStylesheet( "naudit/" + nextState + ".jsp" );

				//dynamically execute the correct next Task
				NAuditAbstractTask task;
				task = (NAuditAbstractTask) Class.forName(
								"com.novell.naudit.reports." + nextState + "Task" ).newInstance();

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
