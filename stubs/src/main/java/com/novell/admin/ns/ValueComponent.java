// Stand-in for the portal host's API: one value of a directory attribute (a string; equal by value).
package com.novell.admin.ns;

public class ValueComponent
{
	private final String value;

	public ValueComponent(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}

	public boolean equals(Object other)
	{
		return other instanceof ValueComponent && value.equals(other.toString());
	}

	public int hashCode()
	{
		return value.hashCode();
	}
}
