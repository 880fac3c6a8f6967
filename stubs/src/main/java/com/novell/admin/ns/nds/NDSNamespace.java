// Stand-in for the portal host's API: the namespace of dotted names, the only namespace of the in-memory directory.
package com.novell.admin.ns.nds;

import com.novell.admin.ns.AdminNamespace;

import stubs.Directory;

public class NDSNamespace extends AdminNamespace
{
	public NDSNamespace(Directory directory)
	{
		super(directory);
	}
}
