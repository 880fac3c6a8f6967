// Stand-in for the portal host's API: the directory namespace, on the in-memory directory (create, delete and update act at once).
package com.novell.admin.ns;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.SnapinVetoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import stubs.Directory;

public class AdminNamespace
{
	private final Directory directory;

	public AdminNamespace(Directory directory)
	{
		this.directory = directory;
	}

	public ObjectEntry getObjectEntry(String name) throws SPIException
	{
		Directory.Entry stored = directory.objects.get(name);
		if (stored == null)
			throw new SPIException("No such object: " + name);
		return new ObjectEntry(name, stored.className, this);
	}

	public ObjectEntryEnumeration getChildren(ObjectEntry parent) throws SPIException
	{
		Vector<ObjectEntry> children = new Vector<>();
		for (Map.Entry<String, Directory.Entry> object : directory.objects.entrySet())
			if (Directory.parentName(object.getKey()).equals(parent.getFullName()))
				children.addElement(new ObjectEntry(object.getKey(), object.getValue().className, this));
		return new ObjectEntryEnumeration(children.iterator());
	}

	public NSObject getDetails(ObjectEntry entry)
	{
		NSObject object = new NSObject(entry);
		Directory.Entry stored = directory.objects.get(entry.getFullName());
		if (stored != null)
			for (Map.Entry<String, List<String>> attribute : stored.attributes.entrySet())
			{
				ObjectAttribute copy = new ObjectAttribute(new AttributeDefinition(attribute.getKey()));
				for (String value : attribute.getValue())
					copy.addComponent(new ValueComponent(value));
				object.addAttribute(copy);
			}
		return object;
	}

	public void update(NSObject object) throws SnapinVetoException
	{
		Directory.Entry stored = directory.objects.get(object.getObjectEntry().getFullName());
		if (stored == null)
			throw new SnapinVetoException("No such object: " + object.getObjectEntry().getFullName());
		write(object, stored);
	}

	public void create(NSObject object) throws SnapinVetoException
	{
		if (directory.objects.containsKey(object.getObjectEntry().getFullName()))
			throw new SnapinVetoException("Object exists: " + object.getObjectEntry().getFullName());
		Directory.Entry stored = new Directory.Entry(object.getObjectEntry().getObjectType().getName());
		write(object, stored);
		directory.objects.put(object.getObjectEntry().getFullName(), stored);
	}

	private static void write(NSObject object, Directory.Entry stored)
	{
		stored.attributes.clear();
		for (Map.Entry<String, ObjectAttribute> attribute : object.attributes.entrySet())
		{
			List<String> values = new ArrayList<>();
			for (ValueComponent value : attribute.getValue().values)
				values.add(value.toString());
			stored.attributes.put(attribute.getKey(), values);
		}
	}

	public void delete(ObjectEntry entry) throws SnapinVetoException
	{
		if (directory.objects.remove(entry.getFullName()) == null)
			throw new SnapinVetoException("No such object: " + entry.getFullName());
	}

	public NSObject createNSObject(ObjectEntry entry, Vector attributes)
	{
		NSObject object = new NSObject(entry);
		for (Object attribute : attributes)
			object.addAttribute((ObjectAttribute) attribute);
		return object;
	}

	public ObjectEntry createObjectEntry(ObjectEntry parent, String name, String className)
	{
		String fullName = parent.getFullName().equals("") ? name : name + "." + parent.getFullName();
		return new ObjectEntry(fullName, className, this);
	}

	public ObjectAttribute getAttribute(ObjectEntry entry, String name)
	{
		return getDetails(entry).getAttribute(name);
	}

	public AttributeDefinition getAttributeDefinition(ObjectEntry entry, String name)
	{
		return new AttributeDefinition(name);
	}

	/** Names here are already relative to the tree root. */
	public String getUnrootedName(ObjectEntry entry)
	{
		return entry.getFullName();
	}

	/** Only dotted names are supported (no comma names). */
	public boolean isSupported(String namespaceName) throws NamespaceException
	{
		return namespaceName.equals("dotted names");
	}
}
