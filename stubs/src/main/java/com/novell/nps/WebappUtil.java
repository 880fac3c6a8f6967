// Stand-in for the portal host's API: paths in the host's web-application folder (system property nps.webapp, default stubs/webapp).
package com.novell.nps;

import java.io.File;

public class WebappUtil
{
	public static String getRealPath(String path)
	{
		return new File(System.getProperty("nps.webapp", "stubs/webapp"), path).getAbsolutePath();
	}
}
