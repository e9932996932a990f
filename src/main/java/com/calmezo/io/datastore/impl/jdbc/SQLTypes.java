/*
 * Turns java.sql.Types codes into SQL type names for the connected database. A static table holds
 * a default name for each code, and each instance loads a properties file chosen by the database
 * product name whose entries map a default name to that database's name. getName and
 * getArtificialKey look up the default first, then return the file's override when there is one. A
 * missing or unreadable file only prints a message, and lookups then return the default names.
 */
package com.calmezo.io.datastore.impl.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class SQLTypes {
   /**
    * Keys are Integer type codes plus the single String key ARTIFICIAL_KEY; values are default
    * names. Filled once by the static block and shared by all instances.
    */
   private static Hashtable DATATYPENAMES = new Hashtable();

   public SQLTypes(Connection con) throws SQLException {
      DatabaseMetaData meta = con.getMetaData();

      // Bodgy fudge to load in DB specific data type names.

      System.err.println(meta.getDatabaseProductName());

      // Spaces in the product name become underscores, so a product named "My DB" loads
      // /com/calmezo/io/datastore/impl/jdbc/My_DB.properties from the classpath.
      String dbName = meta.getDatabaseProductName().replace(' ', '_');
      String resource = "/com/calmezo/io/datastore/impl/jdbc/"+dbName+".properties";

      // Created before loading, so getProperty still works and returns null for every key when no
      // file is found.
      this.dataTypeMapping = new Properties();
      try {
         InputStream in = this.getClass().getResourceAsStream(resource);
         if (in != null) {
            this.dataTypeMapping.load(in);
         } else {
            System.err.println("Couldn't find db specific DataType names: "+resource+" - Will use defaults.");
         }
      } catch (IOException e) {
         e.printStackTrace();
         System.err.println("Failed to load db specific DataType names: "+resource+" - Will use defaults.");
      }
   }

   /**
    * For example, 12 gives the default "VARCHAR", and the file's VARCHAR entry is returned if
    * present, else "VARCHAR" itself. A code missing from the table throws SQLException instead of
    * returning null.
    */
   public String getName(int type) throws SQLException {
      String defaultName =(String)DATATYPENAMES.get(new Integer(type));
      if (defaultName == null) throw new SQLException("Unknown SQL type: "+type);
      String dbSpecificName = this.dataTypeMapping.getProperty(defaultName);
      return dbSpecificName == null ? defaultName : dbSpecificName;
   }

   /**
    * Unlike getName, the override is looked up under the key "ARTIFICIALKEY" itself, not under its
    * default name, so a file entry for TIMESTAMP does not change this result.
    */
   public String getArtificialKey() throws SQLException {
      String defaultName =(String)DATATYPENAMES.get(ARTIFICIAL_KEY);
      if (defaultName == null) throw new SQLException("Unknown SQL type: "+ARTIFICIAL_KEY);
      String dbSpecificName = this.dataTypeMapping.getProperty(ARTIFICIAL_KEY);
      return dbSpecificName == null ? defaultName : dbSpecificName;
   }

   private Properties dataTypeMapping;
   private static final String ARTIFICIAL_KEY = "ARTIFICIALKEY";

   static {
      // The Integer keys are the java.sql.Types constant values, for example 12 for VARCHAR and 93
      // for TIMESTAMP.
      DATATYPENAMES.put(ARTIFICIAL_KEY, "TIMESTAMP");
      DATATYPENAMES.put(new Integer(2003), "ARRAY");
      DATATYPENAMES.put(new Integer(-5), "BIGINT");
      DATATYPENAMES.put(new Integer(-2), "BINARY");
      DATATYPENAMES.put(new Integer(-7), "BIT");
      DATATYPENAMES.put(new Integer(2004), "BLOB");
      DATATYPENAMES.put(new Integer(1), "CHAR");
      DATATYPENAMES.put(new Integer(2005), "CLOB");
      DATATYPENAMES.put(new Integer(91), "DATE");
      DATATYPENAMES.put(new Integer(3), "DECIMAL");
      DATATYPENAMES.put(new Integer(2001), "DISTINCT");
      DATATYPENAMES.put(new Integer(8), "DOUBLE");
      DATATYPENAMES.put(new Integer(6), "FLOAT");
      DATATYPENAMES.put(new Integer(4), "INTEGER");
      DATATYPENAMES.put(new Integer(2000), "JAVA_OBJECT");
      DATATYPENAMES.put(new Integer(-4), "LONGVARBINARY");
      DATATYPENAMES.put(new Integer(-1), "LONGVARCHAR");
      DATATYPENAMES.put(new Integer(0), "NULL");
      DATATYPENAMES.put(new Integer(2), "NUMERIC");
      DATATYPENAMES.put(new Integer(1111), "OTHER");
      DATATYPENAMES.put(new Integer(7), "REAL");
      DATATYPENAMES.put(new Integer(2006), "REF");
      DATATYPENAMES.put(new Integer(5), "SMALLINT");
      DATATYPENAMES.put(new Integer(2002), "STRUCT");
      DATATYPENAMES.put(new Integer(92), "TIME");
      DATATYPENAMES.put(new Integer(93), "TIMESTAMP");
      DATATYPENAMES.put(new Integer(-6), "TINYINT");
      DATATYPENAMES.put(new Integer(-3), "VARBINARY");
      DATATYPENAMES.put(new Integer(12), "VARCHAR");
   }
}
