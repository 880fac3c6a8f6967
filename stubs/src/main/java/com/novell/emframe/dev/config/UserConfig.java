// Stand-in for the portal host's API: string settings per (user id, object), kept in the runner's settings file.
package com.novell.emframe.dev.config;

import com.novell.emframe.dev.PluginContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import stubs.Session;

public class UserConfig
{
	private final Session session;
	private final String prefix;
	private final Properties changed = new Properties();

	private UserConfig(Session session, String prefix)
	{
		this.session = session;
		this.prefix = prefix;
	}

	public static UserConfig getUserConfig(String userID, String objectDN, PluginContext context)
	{
		return new UserConfig(context.session, userID + "|" + objectDN + "|");
	}

	public String getSetting(String name)
	{
		return changed.getProperty(name, session.settings.getProperty(prefix + name));
	}

	public void setSetting(String name, String value)
	{
		changed.setProperty(name, value);
	}

	public void writeSettings()
	{
		for (String name : changed.stringPropertyNames())
			session.settings.setProperty(prefix + name, changed.getProperty(name));
		changed.clear();
		try
		{
			session.saveSettings();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
