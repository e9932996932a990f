package com.soldetor.pim;

import java.util.TreeSet;
import java.util.Vector;

/**
 * Properties in the order added; names compare case-insensitively.
 */
public class PropertyList
{
	/**
	 * Insertion order is kept, and getProperty returns the earliest match, so adding a second
	 * property of a name doesn't hide the first.
	 */
	private final Vector properties = new Vector();

	/** The first property of the name, or null. */
	public Property getProperty(String name)
	{
		Property[] found = getProperties(name);
		return (found.length > 0) ? found[0] : null;
	}

	/**
	 * Names match ignoring case, so "tel" finds "TEL". Never null: an empty array when nothing
	 * matches.
	 */
	public Property[] getProperties(String name)
	{
		Vector found = new Vector();
		for (int i = 0; i < properties.size(); i++) {
			Property property = (Property) properties.get(i);
			if (property.getName().equalsIgnoreCase(name))
				found.add(property);
		}
		return (Property[]) found.toArray(new Property[found.size()]);
	}

	public void addProperty(Property property)
	{
		if (property != null)
			properties.add(property);
	}

	/** Replaces the first property of the same name and TYPE values, else appends. */
	public void setProperty(Property property)
	{
		if (property == null)
			return;
		for (int i = 0; i < properties.size(); i++) {
			Property old = (Property) properties.get(i);
			// TYPE values compare as upper-cased sets, so TYPE=home,WORK equals TYPE=WORK,HOME,
			// and no TYPE equals no TYPE.
			if (old.getName().equals(property.getName()) && types(old).equals(types(property))) {
				properties.set(i, property);
				return;
			}
		}
		properties.add(property);
	}

	private static TreeSet types(Property property)
	{
		TreeSet types = new TreeSet();
		String[] values = property.getParameterValues("TYPE");
		for (int i = 0; i < values.length; i++)
			types.add(values[i].toUpperCase());
		return types;
	}

	/** Removes all properties of the name. */
	public void removeProperty(String name)
	{
		// Matches are collected first and removed afterwards, so the loop never walks the Vector
		// while it shrinks.
		Property[] found = getProperties(name);
		for (int i = 0; i < found.length; i++)
			properties.remove(found[i]);
	}

	public void removeProperty(Property property)
	{
		properties.remove(property);
	}

	Property[] getProperties()
	{
		return (Property[]) properties.toArray(new Property[properties.size()]);
	}
}
