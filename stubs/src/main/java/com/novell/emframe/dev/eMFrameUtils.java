// Stand-in for the portal host's API: the host's helper functions.
package com.novell.emframe.dev;

import java.util.ArrayList;
import java.util.List;

public class eMFrameUtils
{
	public static Version getVersion(PluginContext context)
	{
		return new Version(2, 6);
	}

	/** "<list><value>v1</value>...<value>vn</value></list>", nothing else */
	public static String pack(String[] values, PluginContext context)
	{
		StringBuilder packed = new StringBuilder("<list>");
		for (String value : values)
			packed.append("<value>").append(value).append("</value>");
		return packed.append("</list>").toString();
	}

	public static String[] unpack(String packed, PluginContext context)
	{
		List<String> values = new ArrayList<>();
		int start = packed.indexOf("<value>");
		while (start >= 0)
		{
			int end = packed.indexOf("</value>", start);
			values.add(packed.substring(start + 7, end));
			start = packed.indexOf("<value>", end);
		}
		return values.toArray(new String[0]);
	}

	public static void setErrorMessage(Throwable error, TaskContext context)
	{
		context.errorMessage = error.toString();
	}
}
