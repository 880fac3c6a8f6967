// Stand-in for the portal host's API: an attribute of a directory object with its values in order.
package com.novell.admin.ns;

import java.util.Enumeration;
import java.util.Vector;

public class ObjectAttribute
{
	private final AttributeDefinition definition;
	final Vector<ValueComponent> values = new Vector<>();

	public ObjectAttribute(AttributeDefinition definition)
	{
		this.definition = definition;
	}

	public AttributeDefinition getAttributeDefinition()
	{
		return definition;
	}

	public void addComponent(ValueComponent value)
	{
		values.addElement(value);
	}

	public boolean contains(ValueComponent value)
	{
		return values.contains(value);
	}

	public int getComponentCount()
	{
		return values.size();
	}

	public Enumeration getValueComponents()
	{
		return values.elements();
	}

	public void removeAllComponents()
	{
		values.removeAllElements();
	}

	public void removeComponent(ValueComponent value)
	{
		values.removeElement(value);
	}

	public void replaceComponent(ValueComponent oldValue, ValueComponent newValue)
	{
		int index = values.indexOf(oldValue);
		if (index >= 0)
			values.setElementAt(newValue, index);
	}
}
