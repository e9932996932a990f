/*
 * Defines the table, column and index names shared by the JDBC datastore classes, plus a
 * command-line tool that creates or drops that schema. main loads the JDBC driver named on the
 * command line, opens a connection and passes it to createTables or dropTable. createTables asks
 * SQLTypes for the vendor's own type names, so one set of DDL strings fits several databases. It
 * uses supportsGrant to decide whether to issue GRANT statements. The folder table is seeded with
 * rows that map each folder name to the table holding its items and to their content type.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DatabaseTables
{
    /**
     * Folder registry with one row per folder name, giving the table that stores its items and
     * their MIME content type; createTables seeds it with contacts, events and tasks.
     */
    public static final String TABLE_FOLDER_META_INFO  = "CALMEZO_SDSC_Folders";

    public static final String COL_NAME = "name";

    public static final String COL_TABLE_NAME = "tableName";

    public static final String COL_CONTENT_TYPE = "contentType";
    
    /**
     * Holds object IDs alone, as a primary key. Every ObjectID column in the schema is
     * VARCHAR(13), so an ID longer than 13 characters does not fit in any of these tables.
     */
    public static final String TABLE_ID = "CALMEZO_SDSC_Ids";

    public static final String COL_ID   = "ObjectID";

    /**
     * Links a local ObjectID to a RemoteID for one login and remote datastore URI. It is indexed
     * both ways, so a lookup can start from either ID.
     */
    public static final String TABLE_MAP        = "CALMEZO_SDSC_Map";
    public static final String COL_REMOTE_ID            = "RemoteID";
    public static final String COL_USER_ID              = "UserID";
    public static final String COL_LOGIN_ID             = "LoginID";
    public static final String COL_REMOTE_DATASTORE_URI = "RemoteDatastoreURI";

	/**
	 * Stores sync anchor strings keyed by login and remote datastore URI, with an index on that
	 * pair.
	 */
	public static final String TABLE_SYNCANCHORS = "CALMEZO_SDSC_SyncAnchors";
    public static final String COL_SYNCANCHOR             = "SyncAnchor";

	public static final String COL_CONTENT = "Content";
	public static final String COL_DATE_CREATED = "DateCreated";
	public static final String COL_DATE_LAST_MODIFIED = "DateLastModified";    
	public static final String COL_DATE_DELETED = "DateDeleted";

    public static final String IDX_NAME = "name_idx";

    private static String IDX_ID_USER_URI = "idUserURI_idx";

    private static String IDX_REMOTEID_USER_URI = "remoteIdUserURI_idx";

    /**
     * Generic object store holding the raw content bytes for each ObjectID and login, with created
     * and modified timestamps and a nullable deleted timestamp.
     */
    public static String TABLE_OBJECTS = "CALMEZO_Objects";
    
    /**
     * Per-type tables holding the searchable fields of items, each keyed by ObjectID and LoginID;
     * createTables builds the contacts, events and tasks tables, with LoginID 255 wide for
     * contacts and 50 wide for events and tasks.
     */
    public static String TABLE_CONTACTS          = "CALMEZO_Contacts";
    public static String TABLE_EVENTS            = "CALMEZO_Events";
    public static String TABLE_TASKS             = "CALMEZO_Tasks";
    public static String TABLE_NOTES             = "CALMEZO_Notes";
    public static String TABLE_VNOTES            = "CALMEZO_vNotes";
    public static String TABLE_EMAIL             = "CALMEZO_Email";

    /**
     * Suffix appended to each per-type table name to build that table's index name, so each table
     * gets an index with a distinct name.
     */
    protected static String IDX_ID_DELETED = "idDeleted_idx";

    private static String IDX_USER_URI = "userURI_idx";
    /**
     * Column holding the artificial primary key of the Map and SyncAnchors tables; its type comes
     * from SQLTypes.getArtificialKey.
     */
    public static String COL_UNIQUE_ID = "uniqueId";

    /**
     * Command-line utility for creating or dropping the database tables.
     */
    public static void main(String[] args)
    throws Exception 
    {
        // With fewer than two arguments there is no driver class, so usage prints help and exits
        // before args[1] is read.
        if (args.length < 2)
        {
            usage();
        }

        // Loading the driver class lets DriverManager find the driver for the URL that follows.
        Class.forName(args[1]);
        
        Connection connection = null;
        // Five arguments means URL, username and password, and three means URL only. Any other
        // count (2, 4, 6 or more) falls to usage, which exits with status 0.
        if (args.length == 5)
        {
            connection = DriverManager.getConnection(args[2], args[3], args[4]);
        }
        else if (args.length == 3)
        {
            connection = DriverManager.getConnection(args[2]);
        }
        else
        {
            usage();
        }
        
        // The command is matched ignoring case. An unknown command opens the connection and closes
        // it without changing anything.
        if (args[0].equalsIgnoreCase("create"))
        {
            createTables(connection);
        }
        else if (args[0].equalsIgnoreCase("drop"))
        {
            dropTable(connection);
        }
        
        connection.close();
    }

    /**
     * Prints the expected arguments to standard error and ends the process with exit status 0, so
     * main never continues after calling it.
     */
    private static void usage()
    {
        System.err.println("Usage:");
        System.err.println("\tjava "+ DatabaseTables.class.getName() + " create|drop <jdbc-driver-class> <url> [username] [password]");
        System.exit(0);
    }

    /**
     * Drops the tables one statement at a time, each in its own try block, so a missing table or a
     * failed drop is reported on standard error and the next drop still runs. It throws only if
     * the statement itself cannot be created.
     */
    private static void dropTable(Connection connection)
    throws SQLException
    {
        Statement statement = connection.createStatement();
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_OBJECTS);
            System.out.println("Dropped table " + TABLE_OBJECTS);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_OBJECTS + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_EVENTS);
            System.out.println("Dropped table " + TABLE_EVENTS);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_EVENTS + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_TASKS);
            System.out.println("Dropped table " + TABLE_TASKS);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_TASKS + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_CONTACTS);
            System.out.println("Dropped table " + TABLE_CONTACTS);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_CONTACTS + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_MAP);
            System.out.println("Dropped table " + TABLE_MAP);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_MAP + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_ID);
            System.out.println("Dropped table " + TABLE_ID);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_ID + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_FOLDER_META_INFO);
            System.out.println("Dropped table " + TABLE_FOLDER_META_INFO);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_FOLDER_META_INFO + " failed: " + ex);
        }
        
        try
        {
            statement.execute("DROP TABLE " + TABLE_SYNCANCHORS);
            System.out.println("Dropped table " + TABLE_SYNCANCHORS);
        }
        catch (SQLException ex)
        {
            // Ignore
            System.err.println("Drop of table " + TABLE_SYNCANCHORS + " failed: " + ex);
        }
    }

    /**
     * Creates each table in turn, adding grants and indexes as it goes. The first failing
     * statement throws SQLException and leaves the tables already created in place, so running
     * create on a partly built schema stops at the first table that exists unless drop runs first.
     */
    private static void createTables(Connection connection)
    throws SQLException
    {
        
        // SQLTypes turns java.sql.Types codes into the connected database's own type names, so the
        // DDL below is built for each vendor.
        SQLTypes types = new SQLTypes(connection);
        
        // Computed once and reused before every GRANT below.
        boolean grantPossible = supportsGrant(connection);
        Statement statement = connection.createStatement();
        
        ////////////////////////////////////////////////////////////////
        
        statement.execute("CREATE TABLE "+TABLE_FOLDER_META_INFO+" ("+
                          COL_NAME+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL,"+
                          COL_TABLE_NAME+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL,"+
                          COL_CONTENT_TYPE+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL,"+
                          "UNIQUE ("+COL_NAME+")"+
                          ")");
        System.out.println("Created table " + TABLE_FOLDER_META_INFO);

        // Adds a named unique index on name in addition to the table's UNIQUE constraint.
        statement.execute("CREATE UNIQUE INDEX "+IDX_NAME+" ON " + TABLE_FOLDER_META_INFO + "("+COL_NAME+")");
        System.out.println("Created index for " + TABLE_FOLDER_META_INFO);
        
        if (grantPossible)
        {
            // Grants all four data rights to public, so any database user can read and change the
            // folder registry.
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_FOLDER_META_INFO + " TO public");
            System.out.println("Granted rights on " + TABLE_FOLDER_META_INFO + " to public");
        }
        
        // These INSERTs give no column list, so the values must follow the declared order name,
        // tableName, contentType. Events and tasks share the vCalendar content type but live in
        // separate tables.
        statement.execute("INSERT INTO "+TABLE_FOLDER_META_INFO+" VALUES("+
                          "'contacts', '" + TABLE_CONTACTS + "', 'text/x-vcard'"+
                          ")");  
        statement.execute("INSERT INTO "+TABLE_FOLDER_META_INFO+" VALUES("+
                "'events', '" + TABLE_EVENTS + "', 'text/x-vcalendar'"+
                ")");  
        statement.execute("INSERT INTO "+TABLE_FOLDER_META_INFO+" VALUES("+
                "'tasks', '" + TABLE_TASKS + "', 'text/x-vcalendar'"+
                ")");  

        ////////////////////////////////////////////////////////////////
        
        statement.execute("CREATE TABLE "+TABLE_ID+" ("+
                          COL_ID+" "+types.getName(Types.VARCHAR)+"(13) NOT NULL PRIMARY KEY"+
                          ")");
        System.out.println("Created table " + TABLE_ID);

        ////////////////////////////////////////////////////////////////
        
        statement.execute("CREATE TABLE "+TABLE_MAP+" ("+
                          COL_UNIQUE_ID+" "+types.getArtificialKey()+" PRIMARY KEY, "+
                          COL_ID+" "+types.getName(Types.VARCHAR)+"(13) NOT NULL,"+
                          COL_REMOTE_ID+" "+types.getName(Types.VARCHAR)+"(50) NOT NULL,"+
                          COL_LOGIN_ID+" "+types.getName(Types.VARCHAR)+"(50) NOT NULL,"+
                          COL_REMOTE_DATASTORE_URI+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL"+
                          ")");
        System.out.println("Created table " + TABLE_MAP);

        if (grantPossible)
        {
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_MAP + " TO public");
            System.out.println("Granted rights on " + TABLE_MAP + " to public");
        }

        // The first Map index starts with ObjectID and serves lookups from a local object; the
        // second starts with RemoteID and serves the reverse lookup. Both end with login and URI,
        // so each mapping is scoped to one user and one remote datastore.
        statement.execute("CREATE INDEX "+IDX_ID_USER_URI+" ON "+TABLE_MAP+
                          "("+COL_ID+","+COL_LOGIN_ID+","+COL_REMOTE_DATASTORE_URI+
                          ")");
        System.out.println("Created index 1 for " + TABLE_MAP);
        statement.execute("CREATE INDEX "+IDX_REMOTEID_USER_URI+" ON "+TABLE_MAP+
                          "("+COL_REMOTE_ID+","+COL_LOGIN_ID+","+COL_REMOTE_DATASTORE_URI+
                          ")");
        System.out.println("Created index 2 for " + TABLE_MAP);

        ////////////////////////////////////////////////////////////////

        statement.execute("CREATE TABLE "+TABLE_OBJECTS+" ("+
                COL_ID+" "+types.getName(Types.VARCHAR)+"(13) NOT NULL,"+
                COL_LOGIN_ID+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL,"+
                COL_CONTENT+" "+types.getName(Types.VARBINARY)+getVarbinaryLength(types.getName(Types.VARBINARY))+" NOT NULL,"+
                COL_DATE_CREATED+" "+types.getName(Types.TIMESTAMP)+" NOT NULL,"+
                COL_DATE_LAST_MODIFIED+" "+types.getName(Types.TIMESTAMP)+" NOT NULL,"+
                COL_DATE_DELETED+" "+types.getName(Types.TIMESTAMP)+""+
                ")");
        System.out.println("Created table " + TABLE_OBJECTS);

        if (grantPossible)
        {
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_OBJECTS + " TO " + "public");
            System.out.println("Granted rights on " + TABLE_OBJECTS + " to public");
        }

        ////////////////////////////////////////////////////////////////

        statement.execute("CREATE TABLE "+TABLE_CONTACTS+" ("+
                          COL_ID+" "+types.getName(Types.VARCHAR)+"(13) NOT NULL,"+
                          COL_LOGIN_ID+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL,"+
                          "LastName "+types.getName(Types.VARCHAR)+"(50) NULL,"+
                          "FirstName "+types.getName(Types.VARCHAR)+"(50) NULL,"+
                          "Email1Address "+types.getName(Types.VARCHAR)+"(100) NULL,"+
                          "Email2Address "+types.getName(Types.VARCHAR)+"(100) NULL,"+
                          "BusinessTelephoneNumber "+types.getName(Types.VARCHAR)+"(32) NULL,"+
                          "HomeTelephoneNumber "+types.getName(Types.VARCHAR)+"(32) NULL,"+
                          "MobileTelephoneNumber "+types.getName(Types.VARCHAR)+"(32) NULL"+
                          ")");
        System.out.println("Created table " + TABLE_CONTACTS);

        if (grantPossible)
        {
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_CONTACTS + " TO " + "public");
            System.out.println("Granted rights on " + TABLE_CONTACTS + " to public");
        }

        // The index name is the table name plus the suffix, for example
        // CALMEZO_ContactsidDeleted_idx. It covers ObjectID and LoginID, the two columns every
        // per-type table shares.
        statement.execute("CREATE INDEX "+TABLE_CONTACTS+IDX_ID_DELETED+" ON "+TABLE_CONTACTS+
                          "("+COL_ID+","+COL_LOGIN_ID+")");
        System.out.println("Created index for " + TABLE_CONTACTS);


        ////////////////////////////////////////////////////////////////

        statement.execute("CREATE TABLE "+TABLE_EVENTS+" ("+
                          COL_ID+" "+types.getName(Types.VARCHAR)+"(13) NOT NULL,"+
                          COL_LOGIN_ID+" "+types.getName(Types.VARCHAR)+"(50) NOT NULL,"+
                          "Subject "+types.getName(Types.VARCHAR)+"(255) NULL,"+
                          "StartDate "+types.getName(Types.TIMESTAMP)+" NULL,"+
                          "EndDate "+types.getName(Types.TIMESTAMP)+" NULL,"+
                          "Importance "+types.getName(Types.INTEGER)+" NULL,"+
                          "Location "+types.getName(Types.VARCHAR)+"(255) NULL"+
                          ")");
        System.out.println("Created table " + TABLE_EVENTS);

        if (grantPossible)
        {
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_EVENTS + " TO " + "public");
            System.out.println("Granted rights on " + TABLE_EVENTS + " to public");
        }

        statement.execute("CREATE INDEX "+TABLE_EVENTS+IDX_ID_DELETED+" ON "+TABLE_EVENTS+
                          "("+COL_ID+","+COL_LOGIN_ID+")");
        System.out.println("Created index for " + TABLE_EVENTS);

        ////////////////////////////////////////////////////////////////

        statement.execute("CREATE TABLE "+TABLE_TASKS+" ("+
                          COL_ID+" "+types.getName(Types.VARCHAR)+"(13) NOT NULL,"+
                          COL_LOGIN_ID+" "+types.getName(Types.VARCHAR)+"(50) NOT NULL,"+
                          "Subject "+types.getName(Types.VARCHAR)+"(255) NULL,"+
                          "DueDate "+types.getName(Types.TIMESTAMP)+" NULL,"+
                          "StartDate "+types.getName(Types.TIMESTAMP)+" NULL,"+
                          "Importance "+types.getName(Types.INTEGER)+" NULL,"+
                          "Status "+types.getName(Types.INTEGER)+" NULL"+
                          ")");
        System.out.println("Created table " + TABLE_TASKS);

        if (grantPossible)
        {
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_TASKS + " TO " + "public");
            System.out.println("Granted rights on " + TABLE_TASKS + " to public");
        }

        statement.execute("CREATE INDEX "+TABLE_TASKS+IDX_ID_DELETED+" ON "+TABLE_TASKS+
                          "("+COL_ID+","+COL_LOGIN_ID+")");
        System.out.println("Created index for " + TABLE_TASKS);

        ////////////////////////////////////////////////////////////////

        statement.execute("CREATE TABLE "+TABLE_SYNCANCHORS+" ("+
                          COL_UNIQUE_ID+" "+types.getArtificialKey()+" PRIMARY KEY, "+
                          COL_SYNCANCHOR+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL,"+
                          COL_LOGIN_ID+" "+types.getName(Types.VARCHAR)+"(50) NOT NULL,"+
                          COL_REMOTE_DATASTORE_URI+" "+types.getName(Types.VARCHAR)+"(255) NOT NULL"+
                          ")");
        System.out.println("Created table " + TABLE_SYNCANCHORS);

        // The sync anchor table is looked up by login and remote datastore URI, so those two
        // columns form its index.
        statement.execute("CREATE INDEX "+IDX_USER_URI+" ON "+TABLE_SYNCANCHORS+
                          "("+COL_LOGIN_ID+","+COL_REMOTE_DATASTORE_URI+
                          ")");
        System.out.println("Created index for " + TABLE_SYNCANCHORS);

        if (grantPossible)
        {
            statement.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " + TABLE_SYNCANCHORS + " TO " + "public");
            System.out.println("Granted rights on " + TABLE_SYNCANCHORS + " to public");
        }
    }

    /**
     * Returns the length suffix for the Content column: nothing when the vendor's binary type is
     * BLOB (compared ignoring case), otherwise (8000). If SQLTypes names VARBINARY as "VARBINARY",
     * Content becomes VARBINARY(8000); if it names it "blob", Content stays a plain blob.
     */
    private static String getVarbinaryLength(String realType)
    {
        return realType.equalsIgnoreCase("BLOB") ? "" : "(8000)";
    }

    /**
     * Compares the product name exactly and case-sensitively, so only the names InstantDB and
     * ACCESS skip GRANT; any other product, including one spelled differently, gets the GRANT
     * statements. Reading the metadata can itself throw SQLException.
     */
    private static boolean supportsGrant(Connection connection)
    throws SQLException
    {
        String name = connection.getMetaData().getDatabaseProductName();
        return (!name.equals("InstantDB") && !name.equals("ACCESS"));
    }
}
