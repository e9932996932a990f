package com.soldetor.pim;

import java.util.Hashtable;

/**
 * Data type of a property value by its DevInf name (chr, int, bool, bin, datetime, phonenum).
 * There is one instance per name (case-insensitive), so instances compare by identity.
 */
public final class DataType
{
	private static final Hashtable types = new Hashtable();

	private final String name;

	private DataType(String name)
	{
		this.name = name;
	}

	/**
	 * Synchronized so that one name never gets two instances, which would break comparison by
	 * identity.
	 */
	public static synchronized DataType getInstance(String name)
	{
		// Keyed in lower case, so "CHR" and "chr" give the same instance.
		String key = name.toLowerCase();
		DataType type = (DataType) types.get(key);
		if (type == null) {
			type = new DataType(key);
			types.put(key, type);
		}
		return type;
	}

	public String toString()
	{
		return name;
	}
}
