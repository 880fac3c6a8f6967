// Stand-in for the portal host's API: exception PortalDirectoryException.
package com.novell.nps.authentication;

public class PortalDirectoryException extends Exception
{
	public PortalDirectoryException(String message)
	{
		super(message);
	}
}
