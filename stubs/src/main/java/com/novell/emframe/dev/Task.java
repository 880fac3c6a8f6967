// Stand-in for the portal host's API: a task the host runs with execute and whose view it renders.
package com.novell.emframe.dev;

import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.sessionManager.PortalSession;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class Task
{
	/** set by the host when it creates the task */
	private PortalSession session;
	/** the view (JSP) the host renders after execute */
	private String moduleStylesheet;

	/** Called by the host for each request; the data object goes to the view. */
	public boolean execute(TaskContext context, Properties m_JSPDataObject)
	{
		return false;
	}

	public PortalSession getSession()
	{
		return session;
	}

	public void setModuleStylesheet(String stylesheet)
	{
		moduleStylesheet = stylesheet;
	}

	public void parseMultipartFormData(HttpServletRequest request, Object options)
	{
		new BaseGadgetInstance(session).parseMultipartFormData(request, options);
	}
}
