// Stand-in for the portal host's API: XML escaping of the five entities.
package com.novell.emframe.dev;

public class XmlUtils
{
	public static String xmlEncode(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String xmlDecode(String text)
	{
		if (text == null)
			return null;
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
