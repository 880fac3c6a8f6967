// Stand-in for the portal host's API: an attribute definition; any attribute name resolves to a string syntax.
package com.novell.admin.ns;

import com.novell.admin.ns.nds.NDSSyntax;

public class AttributeDefinition
{
	final String name;

	public AttributeDefinition(String name)
	{
		this.name = name;
	}

	public Syntax getSyntax() throws ComponentCreationException, NamespaceException
	{
		return new NDSSyntax();
	}

	public ObjectAttribute createAttribute()
	{
		return new ObjectAttribute(this);
	}
}
