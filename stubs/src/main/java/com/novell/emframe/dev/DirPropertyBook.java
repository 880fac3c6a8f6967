// Stand-in for the portal host's API: a property book open on one directory object.
package com.novell.emframe.dev;

import com.novell.admin.ns.NSObject;
import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.sessionManager.PortalSession;

import javax.servlet.http.HttpServletRequest;

public class DirPropertyBook
{
	private final NSObject object;
	private final PortalSession session;

	public DirPropertyBook(NSObject object, PortalSession session)
	{
		this.object = object;
		this.session = session;
	}

	public NSObject getNSObject()
	{
		return object;
	}

	public PortalSession getSession()
	{
		return session;
	}

	/** A book is on one object, never on a multi-object selection. */
	public boolean isMoo()
	{
		return false;
	}

	public MooManager getMooManager()
	{
		return new MooManager(object.getObjectEntry());
	}

	public void parseMultipartFormData(HttpServletRequest request, Object options)
	{
		new BaseGadgetInstance(session).parseMultipartFormData(request, options);
	}
}
