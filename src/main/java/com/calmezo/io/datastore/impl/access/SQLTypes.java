/*
 * Turns java.sql.Types codes into SQL type names for DDL and lets a per-database properties
 * resource rename any of them. The constructor reads the connected database's product name, swaps
 * spaces for underscores and loads the resource of that name from this package's path. getName
 * looks the code up in a fixed table of generic names and returns the resource's value for that
 * generic name if it has one. A missing or unreadable resource leaves the mapping empty, so every
 * lookup then returns the generic name.
 */
package com.calmezo.io.datastore.impl.access;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <P>This is a neat little lookup class to get at the (DB specific) SQL
 * type names which correspond to the type constants defined in
 * java.sql.Types.</p>
 *
 * <P>In addition this class will load any database specific overrides
 * for the type names as specified in resource files with a special
 * name.</p>
 *
 *
 */
public class SQLTypes {


    public SQLTypes( Connection conn ) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        System.err.println(meta.getDatabaseProductName());
        // For example, a product name of "Some Db" selects the resource
        // /com/calmezo/io/datastore/impl/access/Some_Db.properties.
        String dbName = meta.getDatabaseProductName().replace(' ', '_');

        String dataTypeMappingResource = "/com/calmezo/io/datastore/impl/access/" + dbName + ".properties";

        // The mapping is created before loading, so getName can query it even when no resource is
        // found.
        dataTypeMapping = new Properties();
        try {
            InputStream in =  getClass().getResourceAsStream( dataTypeMappingResource );
            if (in != null) {
                dataTypeMapping.load(in);
            } else {
                System.err.println("Couldn't find db specific DataType names: " + dataTypeMappingResource + " - Will use defaults.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Failed to load db specific DataType names: " + dataTypeMappingResource + " - Will use defaults.");
        }



    }


    /**
     * Keys in the resource are the generic names from DATATYPENAMES, not the numeric codes: a line
     * VARCHAR=TEXT makes getName(Types.VARCHAR) return TEXT. A code absent from the table throws
     * SQLException instead of returning null.
     */
    public String getName(int dataType) throws SQLException {

        String className = (String) DATATYPENAMES.get(new Integer(dataType));

        if (className != null) {

            // See if the db has an override for this SQL type.
            String dbClassName = dataTypeMapping.getProperty(className);
            if (dbClassName != null) {
                className = dbClassName;
            }
            return className;

        } else {

            throw new SQLException("Unknown SQL type: " + dataType);
        }

    }


    /**
     * The table is built once when the class loads, is shared by every instance and is only read
     * afterwards. Keys are Integer boxes, which compare by value, so the fresh Integer made in
     * getName finds its entry.
     */
    private static Hashtable DATATYPENAMES = new Hashtable();

    static {
        DATATYPENAMES.put(new Integer(Types.ARRAY), "ARRAY");
        DATATYPENAMES.put(new Integer(Types.BIGINT), "BIGINT");
        DATATYPENAMES.put(new Integer(Types.BINARY), "BINARY");
        DATATYPENAMES.put(new Integer(Types.BIT), "BIT");
        DATATYPENAMES.put(new Integer(Types.BLOB), "BLOB");
        DATATYPENAMES.put(new Integer(Types.CHAR), "CHAR");
        DATATYPENAMES.put(new Integer(Types.CLOB), "CLOB");
        DATATYPENAMES.put(new Integer(Types.DATE), "DATE");
        DATATYPENAMES.put(new Integer(Types.DECIMAL), "DECIMAL");
        DATATYPENAMES.put(new Integer(Types.DISTINCT), "DISTINCT");
        DATATYPENAMES.put(new Integer(Types.DOUBLE), "DOUBLE");
        DATATYPENAMES.put(new Integer(Types.FLOAT), "FLOAT");
        DATATYPENAMES.put(new Integer(Types.INTEGER), "INTEGER");
        DATATYPENAMES.put(new Integer(Types.JAVA_OBJECT), "JAVA_OBJECT");
        DATATYPENAMES.put(new Integer(Types.LONGVARBINARY), "LONGVARBINARY");
        DATATYPENAMES.put(new Integer(Types.LONGVARCHAR), "LONGVARCHAR");
        DATATYPENAMES.put(new Integer(Types.NULL), "NULL");
        DATATYPENAMES.put(new Integer(Types.NUMERIC), "NUMERIC");
        DATATYPENAMES.put(new Integer(Types.OTHER), "OTHER");
        DATATYPENAMES.put(new Integer(Types.REAL), "REAL");
        DATATYPENAMES.put(new Integer(Types.REF), "REF");
        DATATYPENAMES.put(new Integer(Types.SMALLINT), "SMALLINT");
        DATATYPENAMES.put(new Integer(Types.STRUCT), "STRUCT");
        DATATYPENAMES.put(new Integer(Types.TIME), "TIME");
        DATATYPENAMES.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");
        DATATYPENAMES.put(new Integer(Types.TINYINT), "TINYINT");
        DATATYPENAMES.put(new Integer(Types.VARBINARY), "VARBINARY");
        DATATYPENAMES.put(new Integer(Types.VARCHAR), "VARCHAR");
    }

    private Properties dataTypeMapping;
}
