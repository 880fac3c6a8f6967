// Stand-in for the portal host's API: the details of one directory object (a detached copy; AdminNamespace.update writes it back).
package com.novell.admin.ns;

import com.novell.application.console.snapin.ObjectEntry;

import java.util.LinkedHashMap;

public class NSObject
{
	private final ObjectEntry entry;
	final LinkedHashMap<String, ObjectAttribute> attributes = new LinkedHashMap<>();

	NSObject(ObjectEntry entry)
	{
		this.entry = entry;
	}

	public ObjectEntry getObjectEntry()
	{
		return entry;
	}

	public ObjectAttribute getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void addAttribute(ObjectAttribute attribute)
	{
		attributes.put(attribute.getAttributeDefinition().name, attribute);
	}

	public void deleteAttribute(String name)
	{
		attributes.remove(name);
	}

	public ClassDefinition[] getClassDefinitions()
	{
		return new ClassDefinition[] { new ClassDefinition(entry.getObjectType().getName()) };
	}
}
