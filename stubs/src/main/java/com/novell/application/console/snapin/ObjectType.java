// Stand-in for the portal host's API: the type of a directory object (its class name and namespace).
package com.novell.application.console.snapin;

import com.novell.admin.ns.AdminNamespace;

public class ObjectType
{
	private final String name;
	private final AdminNamespace namespace;

	ObjectType(String name, AdminNamespace namespace)
	{
		this.name = name;
		this.namespace = namespace;
	}

	public String getName()
	{
		return name;
	}

	public AdminNamespace getAdminNamespace()
	{
		return namespace;
	}

	public Object getNamespace()
	{
		return namespace;
	}
}
