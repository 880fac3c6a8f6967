// Stand-in for the portal host's API: exception ComponentCreationException.
package com.novell.admin.ns;

public class ComponentCreationException extends Exception
{
	public ComponentCreationException(String message)
	{
		super(message);
	}
}
