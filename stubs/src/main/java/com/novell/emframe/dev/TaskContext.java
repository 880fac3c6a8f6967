// Stand-in for the portal host's API: the context of one request to a task.
package com.novell.emframe.dev;

import com.novell.nps.WebappUtil;
import com.novell.nps.gadgetManager.BaseGadgetInstance;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import stubs.Session;

public class TaskContext extends PluginContext
{
	private final HttpServletRequest request;
	/** set by eMFrameUtils.setErrorMessage; the host shows it with the view */
	String errorMessage;

	public TaskContext(Session session, HttpServletRequest request)
	{
		super(session);
		this.request = request;
	}

	public HttpServletRequest getHttpServletRequest()
	{
		return request;
	}

	public Locale getLocale()
	{
		return session.locale;
	}

	public Hashtable getSessionCache()
	{
		return session.sessionCache;
	}

	public File getWebappHome()
	{
		return new File(WebappUtil.getRealPath("/"));
	}

	public AuthenticationBroker getAuthenticationBroker()
	{
		return new AuthenticationBroker(session.namespace);
	}

	public BaseGadgetInstance getBaseGadgetInstance()
	{
		return new BaseGadgetInstance(session);
	}
}
