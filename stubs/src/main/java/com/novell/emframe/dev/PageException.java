// Stand-in for the portal host's API: the exception a property page throws from show or cache.
package com.novell.emframe.dev;

public class PageException extends Exception
{
	public PageException(Exception cause)
	{
		super(cause);
	}

	public PageException(String message, String detail)
	{
		super(message + ": " + detail);
	}
}
