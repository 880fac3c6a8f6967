// Stand-in for the portal host's API: a connection to the portal's directory as one user.
package com.novell.nps.authentication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PortalConnection
{
	private final String username;

	PortalConnection(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

	public Object getObjectGUID(Object name)
	{
		return UUID.nameUUIDFromBytes(name.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}
}
