// Stand-in for the portal host's API: the host's debug output.
package com.novell.emframe.fw.util;

public class D
{
	public static void out(Exception e)
	{
		e.printStackTrace();
	}
}
