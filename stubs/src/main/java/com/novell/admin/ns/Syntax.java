// Stand-in for the portal host's API: an attribute syntax; every attribute holds strings.
package com.novell.admin.ns;

import java.util.Vector;

public class Syntax
{
	/** A Vector value (an ACL: attribute, subject, rights) is kept as its parts joined by '#'. */
	public ValueComponent createValueComponent(Object value)
	{
		if (value instanceof Vector)
		{
			StringBuilder joined = new StringBuilder();
			for (Object part : (Vector<?>) value)
				joined.append(joined.length() == 0 ? "" : "#").append(part);
			return new ValueComponent(joined.toString());
		}
		return new ValueComponent(String.valueOf(value));
	}
}
