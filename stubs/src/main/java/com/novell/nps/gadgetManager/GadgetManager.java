// Stand-in for the portal host's API: the host's register of launched gadgets (property books).
package com.novell.nps.gadgetManager;

import com.novell.emframe.dev.DirPropertyBook;
import com.novell.nps.sessionManager.PortalSession;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class GadgetManager
{
	private static final Hashtable<String, DirPropertyBook> instances = new Hashtable<>();
	private static final Map<HttpServletRequest, String> requestInstances = new IdentityHashMap<>();

	/** Registers the book as a new gadget instance, the one the request works on. */
	public static void launchGadget(DirPropertyBook book, Object session, HttpServletRequest request, String gadget, int mode)
	{
		String id = "gadget" + (instances.size() + 1);
		instances.put(id, book);
		requestInstances.put(request, id);
	}

	public static String getGadgetInstanceID(HttpServletRequest request)
	{
		return requestInstances.get(request);
	}

	public static Object getExistingGadgetInstance(String id, PortalSession session)
	{
		return instances.get(id);
	}
}
