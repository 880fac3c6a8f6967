// Stand-in for the portal host's API: an enumeration of directory objects.
package com.novell.application.console.snapin;

import java.util.Iterator;

public class ObjectEntryEnumeration
{
	private final Iterator<ObjectEntry> entries;

	public ObjectEntryEnumeration(Iterator<ObjectEntry> entries)
	{
		this.entries = entries;
	}

	public boolean hasMoreElements()
	{
		return entries.hasNext();
	}

	public ObjectEntry next()
	{
		return entries.next();
	}
}
