// Stand-in for the portal host's API: the context of one request to a property page.
package com.novell.emframe.dev;

import javax.servlet.http.HttpServletRequest;

import stubs.Session;

public class PropertyPageContext extends TaskContext
{
	public PropertyPageContext(Session session, HttpServletRequest request)
	{
		super(session, request);
	}

	/** The host's navigation history: kept in the session, newest last. */
	public void addToHistory(String title, String objectName)
	{
		session.history.addElement(title + ": " + objectName);
	}
}
