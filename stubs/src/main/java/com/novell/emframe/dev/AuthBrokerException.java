// Stand-in for the portal host's API: exception AuthBrokerException.
package com.novell.emframe.dev;

public class AuthBrokerException extends Exception
{
	public AuthBrokerException(String message)
	{
		super(message);
	}
}
