package com.soldetor.pim;

import java.util.Vector;

/**
 * A BEGIN/END block: its properties, then its sub-components, in the order added.
 */
public abstract class PIMComponent extends PropertyList
{
	private final String name;
	private final String version;
	/**
	 * Sub-components are written after all the properties, whenever they were added.
	 */
	private final Vector components = new Vector();

	protected PIMComponent(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	protected String getVersion()
	{
		return version;
	}

	/** vCard 2.1 and vCalendar 1.0, as opposed to vCard 3.0 and iCalendar 2.0. */
	protected boolean isLegacy()
	{
		// Any other version, null included, counts as 3.0/2.0.
		return "2.1".equals(version) || "1.0".equals(version);
	}

	/** A new property in this component's format; it isn't added. */
	public Property createProperty(String name)
	{
		// The property's format is fixed when it is created.
		return new Property(name, isLegacy());
	}

	/** A new sub-component for BEGIN:name, or null where the name isn't read. */
	protected PIMComponent createComponent(String name)
	{
		return null;
	}

	protected void addComponent(PIMComponent component)
	{
		components.add(component);
	}

	/** The sub-components of the name, in an array of the given type. */
	protected Object[] getComponents(String name, Object[] type)
	{
		Vector found = new Vector();
		for (int i = 0; i < components.size(); i++) {
			// Compares the BEGIN name exactly, with case.
			if (((PIMComponent) components.get(i)).name.equals(name))
				found.add(components.get(i));
		}
		// toArray returns an array of the given array's type, so an empty Event[] yields an
		// Event[].
		return found.toArray(type);
	}

	public String getString()
	{
		return getString(null);
	}

	/** The content; with a profile, only the properties it supports. */
	public String getString(Profile profile)
	{
		StringBuffer out = new StringBuffer();
		write(out, profile);
		return out.toString();
	}

	private void write(StringBuffer out, Profile profile)
	{
		out.append("BEGIN:").append(name).append("\r\n");
		// Only the root types write VERSION, right after BEGIN; the parser does not store it.
		if (this instanceof VCard || this instanceof Calendar)
			out.append("VERSION:").append(version).append("\r\n");
		Property[] properties = getProperties();
		for (int i = 0; i < properties.length; i++) {
			// The profile filters properties only. Sub-components are always written, and each one
			// filters its own properties.
			if (profile == null || profile.supports(properties[i]))
				properties[i].write(out);
		}
		for (int i = 0; i < components.size(); i++)
			((PIMComponent) components.get(i)).write(out, profile);
		out.append("END:").append(name).append("\r\n");
	}

	public String toString()
	{
		return getString();
	}
}
