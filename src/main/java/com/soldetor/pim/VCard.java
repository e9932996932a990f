package com.soldetor.pim;

/**
 * A vCard 2.1 or 3.0.
 */
public class VCard extends PIMComponent
{
	/**
	 * Package-private; VCardBuilder.newVCard makes these from a content type.
	 */
	VCard(String version)
	{
		super("VCARD", version);
	}

	/** A new property with the value as given (fields separated by ';'); it isn't added. */
	public Property createProperty(String name, String value)
	{
		Property property = createProperty(name);
		property.setString(value);
		return property;
	}

	/** The first property of the name that has the TYPE value, or null. */
	public Property getProperty(String name, String type)
	{
		Property[] found = getProperties(name, type);
		return (found.length > 0) ? found[0] : null;
	}

	/**
	 * Filters the array from getProperties in place, then copies out its first n slots.
	 */
	public Property[] getProperties(String name, String type)
	{
		Property[] all = getProperties(name);
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].containsParameter("TYPE", type))
				all[n++] = all[i];
		}
		Property[] found = new Property[n];
		System.arraycopy(all, 0, found, 0, n);
		return found;
	}
}
