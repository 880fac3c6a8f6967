// Stand-in for the portal host's API: the user's connection to the portal's directory.
package com.novell.nps.authentication;

import com.novell.nps.sessionManager.PortalSession;

public class AuthenticationManager
{
	public static PortalConnection getConnection(PortalSession session)
	{
		return new PortalConnection(System.getProperty("user.name"));
	}
}
