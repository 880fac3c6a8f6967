package com.novell.naudit.reports;

import com.novell.emframe.dev.Task;
import com.novell.emframe.dev.TaskContext;

import java.io.Serializable;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This is an abstract base class for all NAudit Task classes
 * 
 */
public abstract class NAuditAbstractTask implements Serializable  
{
	/**
	 * Handles one request on behalf of the routing task
	 * 
	 * @param task the routing task
	 * @param context the current task context
	 * @param res the application resource bundle
	 * @param m_JSPDataObject the data handed to the JSP
	 */
	public abstract void processRequest( Task task, TaskContext context,
			ResourceBundle res, Properties m_JSPDataObject );
}
