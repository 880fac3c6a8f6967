// Stand-in for the portal host's API: the portal configuration object.
package com.novell.nps.configManager;

public class ConfigManager
{
	public static Object getPCOID()
	{
		return "PortalConfiguration";
	}
}
