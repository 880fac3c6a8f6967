package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.util.Properties;
import java.util.ResourceBundle;

/**
 *  Task for the manual query popup. it does no processing of its own.
 */
public class reportsWizardFrameManualQueryPopupTask extends NAuditAbstractTask
{
	public void processRequest(Task task, TaskContext context, ResourceBundle res, Properties jspDataObject)
	{
	}
}
