package com.calmezo.io.datastore.impl.simjdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class SQLTypes
{
	private static Hashtable DATATYPENAMES = new Hashtable();
	static
	{
		// The artificial key uses a String key, unlike the Integer type codes, so it cannot
		// collide with a java.sql.Types value.
		DATATYPENAMES.put(SQLTypes.ARTIFICIAL_KEY, "TIMESTAMP");
		DATATYPENAMES.put(new Integer(java.sql.Types.ARRAY), "ARRAY");
		DATATYPENAMES.put(new Integer(java.sql.Types.BIGINT), "BIGINT");
		DATATYPENAMES.put(new Integer(java.sql.Types.BINARY), "BINARY");
		DATATYPENAMES.put(new Integer(java.sql.Types.BIT), "BIT");
		DATATYPENAMES.put(new Integer(java.sql.Types.BLOB), "BLOB");
		DATATYPENAMES.put(new Integer(java.sql.Types.CHAR), "CHAR");
		DATATYPENAMES.put(new Integer(java.sql.Types.CLOB), "CLOB");
		DATATYPENAMES.put(new Integer(java.sql.Types.DATE), "DATE");
		DATATYPENAMES.put(new Integer(java.sql.Types.DECIMAL), "DECIMAL");
		DATATYPENAMES.put(new Integer(java.sql.Types.DISTINCT), "DISTINCT");
		DATATYPENAMES.put(new Integer(java.sql.Types.DOUBLE), "DOUBLE");
		DATATYPENAMES.put(new Integer(java.sql.Types.FLOAT), "FLOAT");
		DATATYPENAMES.put(new Integer(java.sql.Types.INTEGER), "INTEGER");
		DATATYPENAMES.put(new Integer(java.sql.Types.JAVA_OBJECT), "JAVA_OBJECT");
		DATATYPENAMES.put(new Integer(java.sql.Types.LONGVARBINARY), "LONGVARBINARY");
		DATATYPENAMES.put(new Integer(java.sql.Types.LONGVARCHAR), "LONGVARCHAR");
		DATATYPENAMES.put(new Integer(java.sql.Types.NULL), "NULL");
		DATATYPENAMES.put(new Integer(java.sql.Types.NUMERIC), "NUMERIC");
		DATATYPENAMES.put(new Integer(java.sql.Types.OTHER), "OTHER");
		DATATYPENAMES.put(new Integer(java.sql.Types.REAL), "REAL");
		DATATYPENAMES.put(new Integer(java.sql.Types.REF), "REF");
		DATATYPENAMES.put(new Integer(java.sql.Types.SMALLINT), "SMALLINT");
		DATATYPENAMES.put(new Integer(java.sql.Types.STRUCT), "STRUCT");
		DATATYPENAMES.put(new Integer(java.sql.Types.TIME), "TIME");
		DATATYPENAMES.put(new Integer(java.sql.Types.TIMESTAMP), "TIMESTAMP");
		DATATYPENAMES.put(new Integer(java.sql.Types.TINYINT), "TINYINT");
		DATATYPENAMES.put(new Integer(java.sql.Types.VARBINARY), "VARBINARY");
		DATATYPENAMES.put(new Integer(java.sql.Types.VARCHAR), "VARCHAR");
	}

	private Properties dataTypeMapping;

	/**
	 * Initialize the datatype naming.
	 */

	public SQLTypes(Connection connection)
	throws SQLException
	{
		DatabaseMetaData meta = connection.getMetaData();

		// The product name is always printed, which shows which properties file will be looked up.
		System.err.println(meta.getDatabaseProductName());

		// We fetch a resource from the jdbc package, that explains all database specific names of the datatypes.
		// The data types are loaded by looking at the DatabaseMetaData for DatabaseProductName replacing spaces by _ and then appending ".properties" at the end.

		String factory = meta.getDatabaseProductName().replace(' ', '_');
		// Spaces become underscores in the product name, so a product name "Foo DB" loads the
		// resource Foo_DB.properties.
		String resource = "/com/calmezo/io/datastore/impl/jdbc/" + factory + ".properties";

		// Let's see, if we can find a file, with the given factory name.
		// If we can't find it, we do nothing - we assume default as defined.

		dataTypeMapping = new Properties();
		// A missing or unreadable file leaves the Properties empty, so every lookup falls back to
		// the default names.
		try
		{
			InputStream in = getClass().getResourceAsStream(resource);
			if (in != null)
			{
				dataTypeMapping.load(in);
			}
			else
			{
				System.err.println("Couldn't find db specific DataType names: " + resource + " - Will use defaults.");
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			System.err.println("Failed to load db specific DataType names: " + resource + " - Will use defaults.");
		}
	}

	/**
	 * Returns the name of the specified datatype.
	 */

	public String getName(int type)
	throws SQLException
	{
		// Type codes absent from the table are refused even when the properties file would name
		// them.
		String defaultName = (String) DATATYPENAMES.get(new Integer(type));
		if (defaultName == null)
			throw new SQLException("Unknown SQL type: " + type);

		// The properties file is keyed by the default name, so a line such as VARCHAR=VARCHAR2
		// renames that type for this database.
		String dbSpecificName = dataTypeMapping.getProperty(defaultName);
		return (dbSpecificName == null ? defaultName : dbSpecificName);
	}

	// Special artificial key.

	private static final String ARTIFICIAL_KEY = "ARTIFICIALKEY";

	/**
	 * Returns the name of the datatype of an artificial key.
	 */

	public String getArtificialKey()
	throws SQLException
	{
		String defaultName = (String) DATATYPENAMES.get(ARTIFICIAL_KEY);
		if (defaultName == null)
			throw new SQLException("Unknown SQL type: " + ARTIFICIAL_KEY);

		// The override for the artificial key is looked up by the key ARTIFICIALKEY rather than by
		// its default name TIMESTAMP.
		String dbSpecificName = dataTypeMapping.getProperty(ARTIFICIAL_KEY);
		return (dbSpecificName == null ? defaultName : dbSpecificName);
	}
}
