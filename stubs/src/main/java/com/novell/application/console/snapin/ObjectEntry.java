// Stand-in for the portal host's API: a directory object's name and class ("LoggingServer.Services"; the tree root is "").
package com.novell.application.console.snapin;

import com.novell.admin.ns.AdminNamespace;

public class ObjectEntry
{
	private final String fullName;
	private final ObjectType type;

	public ObjectEntry(String fullName, String className, AdminNamespace namespace)
	{
		this.fullName = fullName;
		this.type = new ObjectType(className, namespace);
	}

	/** the first part of the dotted name */
	public String getName()
	{
		int dot = fullName.indexOf('.');
		return dot < 0 ? fullName : fullName.substring(0, dot);
	}

	public String getFullName()
	{
		return fullName;
	}

	public ObjectType getObjectType()
	{
		return type;
	}

	public AdminNamespace getAdminNamespace()
	{
		return type.getAdminNamespace();
	}
}
