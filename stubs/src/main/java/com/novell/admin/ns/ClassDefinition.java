// Stand-in for the portal host's API: a directory object class.
package com.novell.admin.ns;

public class ClassDefinition
{
	private final String name;

	public ClassDefinition(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
