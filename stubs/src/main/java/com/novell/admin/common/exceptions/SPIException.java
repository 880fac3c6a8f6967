// Stand-in for the portal host's API: exception SPIException.
package com.novell.admin.common.exceptions;

public class SPIException extends Exception
{
	public SPIException(String message)
	{
		super(message);
	}
}
