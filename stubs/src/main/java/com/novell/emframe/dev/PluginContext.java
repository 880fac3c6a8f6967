// Stand-in for the portal host's API: the context a plug-in class is called with.
package com.novell.emframe.dev;

import stubs.Session;

public class PluginContext
{
	/** the host session this context belongs to; context attributes live as long as it */
	public final Session session;

	public PluginContext(Session session)
	{
		this.session = session;
	}

	public Object getAttribute(String name)
	{
		return session.contextAttributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		session.contextAttributes.put(name, value);
	}
}
