// Stand-in for the portal host's API: the selection of objects a property book is open on.
package com.novell.emframe.dev;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;

import java.util.Collections;

public class MooManager
{
	private final ObjectEntry entry;

	MooManager(ObjectEntry entry)
	{
		this.entry = entry;
	}

	public ObjectEntryEnumeration getObjectEntryEnumeration()
	{
		return new ObjectEntryEnumeration(Collections.singletonList(entry).iterator());
	}
}
