// Stand-in for the portal host's API: exception SnapinVetoException.
package com.novell.application.console.snapin;

public class SnapinVetoException extends Exception
{
	public SnapinVetoException(String message)
	{
		super(message);
	}
}
