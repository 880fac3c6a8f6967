// Stand-in for the portal host's API: hands out the protocol objects of the logged-in user.
package com.novell.emframe.dev;

import com.novell.admin.ns.AdminNamespace;
import com.novell.application.console.snapin.ObjectEntry;

public class AuthenticationBroker
{
	private final AdminNamespace namespace;

	public AuthenticationBroker(AdminNamespace namespace)
	{
		this.namespace = namespace;
	}

	/** "AdminNamespace" gives the tree root. */
	public Object getProtocolObject(String protocol) throws AuthBrokerException
	{
		if (!protocol.equals("AdminNamespace"))
			throw new AuthBrokerException("No protocol object " + protocol);
		return new ObjectEntry("", "Tree", namespace);
	}
}
