// Stand-in for the portal host's API: exception NamespaceException.
package com.novell.admin.ns;

public class NamespaceException extends Exception
{
	public NamespaceException(String message)
	{
		super(message);
	}
}
