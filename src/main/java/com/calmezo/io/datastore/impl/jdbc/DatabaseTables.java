/*
 * Creates or drops the datastore's JDBC schema from the command line. main loads the driver class
 * named by the second argument, opens a connection with or without credentials, and runs
 * createTables or dropTable depending on the first argument. createTables builds each statement by
 * appending to a StringBuffer, taking column type names from SQLTypes. It then adds indexes and,
 * unless supportsGrant rules it out, grants rights to public. It also seeds the folder table with
 * rows that map the contacts, events and tasks folders to their tables and content types. Both
 * paths read the same static name fields, so a table added to one list has to be added to the
 * other by hand.
 */
package com.calmezo.io.datastore.impl.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DatabaseTables
{
    //-- Folder Meta Info table definition ----------------------------------
    public static final String TABLE_FOLDER_META_INFO = "CALMEZO_SDSC_Folders";
    /**
     * Folder table columns. createTables inserts the default folder rows without a column list, so
     * those values rely on these three columns being created in the order name, tableName,
     * contentType.
     */
    public static final String COL_NAME = "name";
    public static final String COL_TABLE_NAME = "tableName";
    public static final String COL_CONTENT_TYPE = "contentType";
    
    // -- Id table definition ---------------------------------------------
    public static final String TABLE_ID = "CALMEZO_SDSC_Ids";
    /**
     * Object id column, always VARCHAR(13). It is a primary key only in the id table; the map and
     * content tables store it without any key constraint.
     */
    public static final String COL_ID = "ObjectID";

    // -- Map table definition ------------------------------------------------
    public static final String TABLE_MAP = "CALMEZO_SDSC_Map";
    /**
     * A map row holds an ObjectID next to a RemoteID for one LoginID and RemoteDatastoreURI. The
     * two map indexes let a lookup start from either id, each narrowed by login and datastore URI.
     */
    public static final String COL_REMOTE_ID = "RemoteID";
    public static final String COL_USER_ID = "UserID";
    public static final String COL_LOGIN_ID = "LoginID";
    public static final String COL_REMOTE_DATASTORE_URI = "RemoteDatastoreURI";

    /**
     * It's SyncAnchor table
     */
    public static final String TABLE_SYNCANCHORS = "CALMEZO_SDSC_SyncAnchors";
    /**
     * The anchor value is VARCHAR(255) NOT NULL. Its table is keyed by the artificial uniqueId
     * column and indexed on LoginID plus RemoteDatastoreURI, not on the anchor itself.
     */
    public static final String COL_SYNCANCHOR = "SyncAnchor";

    // -- Object table definition -----------------------------------------
    // These field are common to them all
    public static final String COL_CONTENT = "Content";
    /**
     * Of the content tables, only TABLE_OBJECTS gets Content and the three date columns.
     * DateDeleted is the only one of them written without NOT NULL.
     */
    public static final String COL_DATE_CREATED = "DateCreated";
    public static final String COL_DATE_LAST_MODIFIED = "DateLastModified";
    public static final String COL_DATE_DELETED = "DateDeleted";

    // -- Index definitions -----------------------------------------------
    public static final String IDX_NAME = "name_idx";
    /**
     * Index names are used as they stand, except IDX_ID_DELETED, which gets each content table's
     * name put in front of it when created.
     */
    private static String IDX_ID_USER_URI = "idUserURI_idx";
    private static String IDX_REMOTEID_USER_URI = "remoteIdUserURI_idx";

    /**
     * These table names are not final, so code that reassigns them before createTables or
     * dropTable runs changes the names both methods use. That includes the tableName values
     * written into the default folder rows.
     */
    public static String TABLE_OBJECTS     = "CALMEZO_Objects";
    public static String TABLE_CONTACTS    = "CALMEZO_Contacts";
    public static String TABLE_EVENTS      = "CALMEZO_Events";
    public static String TABLE_TASKS       = "CALMEZO_Tasks";

    /**
     * Suffix for the index on ObjectID and LoginID that createTables puts on contacts, events and
     * tasks. The full index name is the table name followed by this value.
     */
    protected static String IDX_ID_DELETED = "idDeleted_idx";
    private static String IDX_USER_URI = "userURI_idx";

    /**
     * Name of the artificial key column in the map and sync anchor tables. Its type text comes
     * from SQLTypes.getArtificialKey and is followed by PRIMARY KEY.
     */
    public static String COL_UNIQUE_ID = "uniqueId";

    /**
     * Arguments are the operation, the driver class, the JDBC URL, then an optional user and
     * password. The driver class is loaded before the argument count is checked.
     */
    public static void main(String[] args)
        throws Exception
    {
        // Loading the class lets a driver that registers itself in a static initializer become
        // known to DriverManager before getConnection looks for it.
        Class.forName(args[1]);

        Connection connection = null;
        // Five arguments pass user and password, and three use the URL alone. Any other count,
        // such as four, prints usage and exits before a connection is opened.
        if (args.length == 5)
        {
            connection = DriverManager.getConnection(
                args[2], args[3], args[4]);
        }
        else if (args.length == 3)
        {
            connection = DriverManager.getConnection(args[2]);
        }
        else
        {
            usage();
        }

        // The operation word is matched ignoring case, so CREATE and Drop both work. Any other
        // word runs neither method and just closes the connection.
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

    private static void usage()
    {
        System.err.println("Usage:");
        System.err.println("\tjava " +
            DatabaseTables.class.getName() +
            " create|drop <jdbc-driver-class> <url> [username] [password]");
        // Exiting here keeps main from going on with a null connection after a bad argument count;
        // the exit status is 0.
        System.exit(0);
    }

    /**
     * Drops, in this order and on one shared Statement: objects, events, tasks, contacts, map, id,
     * folder and sync anchor tables. Each DROP has its own try, so a missing table or other
     * failure is printed to stderr and the remaining drops still run. No SQLException from a DROP
     * leaves the method.
     */
    private static void dropTable(Connection connection)
        throws SQLException
    {
        Statement stmt = connection.createStatement();
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_OBJECTS);
            System.out.println("Dropped table " + DatabaseTables.TABLE_OBJECTS);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_OBJECTS + " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_EVENTS);
            System.out.println("Dropped table " + DatabaseTables.TABLE_EVENTS);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_EVENTS + " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_TASKS);
            System.out.println("Dropped table " + DatabaseTables.TABLE_TASKS);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_TASKS + " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_CONTACTS);
            System.out.println("Dropped table " + DatabaseTables.TABLE_CONTACTS);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_CONTACTS + " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_MAP);
            System.out.println("Dropped table " + DatabaseTables.TABLE_MAP);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_MAP +
                               " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_ID);
            System.out.println("Dropped table " + DatabaseTables.TABLE_ID);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_ID +
                               " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_FOLDER_META_INFO);
            System.out.println("Dropped table " + DatabaseTables.TABLE_FOLDER_META_INFO);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_FOLDER_META_INFO +
                               " failed: " + trouble);
        }
        try
        {
            stmt.execute("DROP TABLE " + DatabaseTables.TABLE_SYNCANCHORS);
            System.out.println("Dropped table " + DatabaseTables.TABLE_SYNCANCHORS);
        }
        catch (SQLException trouble)
        {
            System.err.println("Drop of table " + DatabaseTables.TABLE_SYNCANCHORS +
                               " failed: " + trouble);
        }
    }

    /**
     * Runs every CREATE, INDEX, GRANT and INSERT on one Statement in a fixed order with no catch.
     * The first SQLException therefore ends the method, and no later statement runs. Running
     * create against a schema that already has these tables stops at the first CREATE TABLE.
     */
    private static void createTables(Connection connection)
        throws SQLException
    {
        // Every column type below is written as the name SQLTypes gives for a java.sql.Types code,
        // and both artificial keys use getArtificialKey, all from this connection.
        SQLTypes types = new SQLTypes(connection);

        // Computed once from the connection metadata and reused for each GRANT below.
        boolean useGrant = supportsGrant(connection);
        StringBuffer statement = null;
        Statement stmt = connection.createStatement();

        statement = new StringBuffer();
        // Builds, for example, CREATE TABLE CALMEZO_SDSC_Folders (name T(255) NOT NULL,tableName
        // T(255) NOT NULL,contentType T(255) NOT NULL,UNIQUE (name)), where T is the SQLTypes name
        // for VARCHAR.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_FOLDER_META_INFO).append(" ");
        statement.append("(").append(DatabaseTables.COL_NAME).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NOT NULL,");
        statement.append(DatabaseTables.COL_TABLE_NAME).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NOT NULL,");
        statement.append(DatabaseTables.COL_CONTENT_TYPE).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NOT NULL,");
        statement.append("UNIQUE (").append(DatabaseTables.COL_NAME).append(")");
        statement.append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_FOLDER_META_INFO);

        statement = new StringBuffer();
        // Adds a unique index name_idx on the same column that the table's UNIQUE constraint
        // already covers.
        statement.append("CREATE UNIQUE INDEX ").append(DatabaseTables.IDX_NAME);
        statement.append(" ON ").append(DatabaseTables.TABLE_FOLDER_META_INFO).append("(");
        statement.append(DatabaseTables.COL_NAME).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index for " + DatabaseTables.TABLE_FOLDER_META_INFO);

        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_FOLDER_META_INFO + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_FOLDER_META_INFO + " to public");
        }
        
        // Insert of default folders
        statement = new StringBuffer();
        // The three rows register contacts with text/x-vcard, and events and tasks with
        // text/x-vcalendar, each pointing at its content table's name. TABLE_OBJECTS gets no
        // folder row. The table name is placed between single quotes by concatenation.
        statement.append("INSERT INTO ").append(DatabaseTables.TABLE_FOLDER_META_INFO).append(" ");
        statement.append("VALUES('contacts', '").append(DatabaseTables.TABLE_CONTACTS).append("', 'text/x-vcard'");
        statement.append(")");
        stmt.execute(statement.toString());
        
        // Insert of default folders
        statement = new StringBuffer();
        statement.append("INSERT INTO ").append(DatabaseTables.TABLE_FOLDER_META_INFO).append(" ");
        statement.append("VALUES('events', '").append(DatabaseTables.TABLE_EVENTS).append("', 'text/x-vcalendar'");
        statement.append(")");
        stmt.execute(statement.toString());
        
        // Insert of default folders
        statement = new StringBuffer();
        statement.append("INSERT INTO ").append(DatabaseTables.TABLE_FOLDER_META_INFO).append(" ");
        statement.append("VALUES('tasks', '").append(DatabaseTables.TABLE_TASKS).append("', 'text/x-vcalendar'");
        statement.append(")");
        stmt.execute(statement.toString());
        
        statement = new StringBuffer();
        // The id table holds only ObjectID as its primary key, so the database rejects a second
        // row with the same id.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_ID).append(" ");
        statement.append("(").append(DatabaseTables.COL_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(13)");
        statement.append(" NOT NULL PRIMARY KEY)");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_ID);

        statement = new StringBuffer();
        // The map table's uniqueId primary key lets several rows share one ObjectID or one
        // RemoteID.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_MAP).append(" ");
        statement.append("(").append(DatabaseTables.COL_UNIQUE_ID).append(" ");
        statement.append(types.getArtificialKey()).append(" PRIMARY KEY, ");
        statement.append(DatabaseTables.COL_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(13)");
        statement.append(" NOT NULL,");
        statement.append(DatabaseTables.COL_REMOTE_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50)");
        statement.append(" NOT NULL,");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50)");
        statement.append(" NOT NULL,"); 
        statement.append(DatabaseTables.COL_REMOTE_DATASTORE_URI).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255)");
        statement.append(" NOT NULL");
        statement.append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_MAP);

        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_MAP + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_MAP + " to public");
        }

        statement = new StringBuffer();
        // The two map indexes differ only in their leading column, ObjectID here and RemoteID in
        // the next one; both end with LoginID and RemoteDatastoreURI.
        statement.append("CREATE INDEX ").append(DatabaseTables.IDX_ID_USER_URI);
        statement.append(" ON ").append(DatabaseTables.TABLE_MAP).append("(");
        statement.append(DatabaseTables.COL_ID).append(",");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(",");
        statement.append(DatabaseTables.COL_REMOTE_DATASTORE_URI).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index 1 for " + DatabaseTables.TABLE_MAP);

        statement = new StringBuffer();
        statement.append("CREATE INDEX ").append(DatabaseTables.IDX_REMOTEID_USER_URI);
        statement.append(" ON ").append(DatabaseTables.TABLE_MAP).append("(");
        statement.append(DatabaseTables.COL_REMOTE_ID).append(",");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(",");
        statement.append(DatabaseTables.COL_REMOTE_DATASTORE_URI).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index 2 for " + DatabaseTables.TABLE_MAP);
        
        statement = new StringBuffer();
        // The objects table gets no primary key and no index in this method. The contacts, events
        // and tasks tables each get an index on ObjectID and LoginID.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_OBJECTS).append(" ");
        statement.append("(").append(DatabaseTables.COL_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(13) NOT NULL,");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NOT NULL,");
        statement.append(DatabaseTables.COL_CONTENT).append(" ");
        // The suffix depends on the type name. If SQLTypes names VARBINARY as BLOB, this writes
        // Content BLOB NOT NULL; any other name, say VARBINARY, gives VARBINARY(8000) NOT NULL.
        statement.append(types.getName(Types.VARBINARY)).append(getVarbinaryLength(types.getName(Types.VARBINARY))).append(" NOT NULL,");
        statement.append(DatabaseTables.COL_DATE_CREATED).append(" ");
        statement.append(types.getName(Types.TIMESTAMP)).append(" NOT NULL,");
        statement.append(DatabaseTables.COL_DATE_LAST_MODIFIED).append(" ");
        statement.append(types.getName(Types.TIMESTAMP)).append(" NOT NULL,");
        statement.append(DatabaseTables.COL_DATE_DELETED).append(" ");
        // DateDeleted closes the column list without NOT NULL, so whether it accepts nulls is left
        // to the database default.
        statement.append(types.getName(Types.TIMESTAMP)).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_OBJECTS);
        
        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_OBJECTS + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_OBJECTS + " to public");
        }

        statement = new StringBuffer();
        // Contacts uses LoginID VARCHAR(255) like objects, while events and tasks use VARCHAR(50).
        // Only ObjectID and LoginID are NOT NULL; every contact field is declared NULL.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_CONTACTS).append(" ");
        statement.append("(").append(DatabaseTables.COL_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(13) NOT NULL,");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NOT NULL,");
        statement.append("LastName").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50) NULL,");
        statement.append("FirstName").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50) NULL,");
        statement.append("Email1Address").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(100) NULL,");
        statement.append("Email2Address").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(100) NULL,");
        statement.append("BusinessTelephoneNumber").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(32) NULL,");
        statement.append("HomeTelephoneNumber").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(32) NULL,");
        statement.append("MobileTelephoneNumber").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(32) NULL");
        statement.append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_CONTACTS);

        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_CONTACTS + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_CONTACTS + " to public");
        }
       
        statement = new StringBuffer();
        // The table name is prefixed to the shared IDX_ID_DELETED name, giving for example
        // "CALMEZO_ContactsidDeleted_idx". Without the prefix the events and tasks indexes would
        // reuse the same name and their CREATE INDEX would fail.
        statement.append("CREATE INDEX ").append(DatabaseTables.TABLE_CONTACTS).append(DatabaseTables.IDX_ID_DELETED);
        statement.append(" ON ").append(DatabaseTables.TABLE_CONTACTS).append("(");
        statement.append(DatabaseTables.COL_ID).append(",");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index for " + DatabaseTables.TABLE_CONTACTS);
        
        statement = new StringBuffer();
        // Events and tasks share Subject, StartDate and Importance. Events add EndDate and
        // Location; tasks add DueDate and an INTEGER Status.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_EVENTS).append(" ");
        statement.append("(").append(DatabaseTables.COL_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(13) NOT NULL,");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50) NOT NULL,");
        statement.append("Subject").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NULL,");
        statement.append("StartDate").append(" ");
        statement.append(types.getName(Types.TIMESTAMP)).append(" NULL,");
        statement.append("EndDate").append(" ");
        statement.append(types.getName(Types.TIMESTAMP)).append(" NULL,");
        statement.append("Importance").append(" ");
        statement.append(types.getName(Types.INTEGER)).append(" NULL,");
        statement.append("Location").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NULL");
        statement.append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_EVENTS);

        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_EVENTS + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_EVENTS + " to public");
        }
        
        statement = new StringBuffer();
        // Same prefixing as for contacts, here giving CALMEZO_EventsidDeleted_idx, so the name
        // cannot collide with the contacts or tasks index.
        statement.append("CREATE INDEX ").append(DatabaseTables.TABLE_EVENTS).append(DatabaseTables.IDX_ID_DELETED);
        statement.append(" ON ").append(DatabaseTables.TABLE_EVENTS).append("(");
        statement.append(DatabaseTables.COL_ID).append(",");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index for " + DatabaseTables.TABLE_EVENTS);

        statement = new StringBuffer();
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_TASKS).append(" ");
        statement.append("(").append(DatabaseTables.COL_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(13) NOT NULL,");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50) NOT NULL,");
        statement.append("Subject").append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255) NULL,");
        statement.append("DueDate").append(" ");
        statement.append(types.getName(Types.TIMESTAMP)).append(" NULL,");
        statement.append("StartDate").append(" ");
        statement.append(types.getName(Types.TIMESTAMP)).append(" NULL,");
        statement.append("Importance").append(" ");
        statement.append(types.getName(Types.INTEGER)).append(" NULL,");
        statement.append("Status").append(" ");
        statement.append(types.getName(Types.INTEGER)).append(" NULL");
        statement.append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_TASKS);

        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_TASKS + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_TASKS + " to public");
        }
        
        statement = new StringBuffer();
        statement.append("CREATE INDEX ").append(DatabaseTables.TABLE_TASKS).append(DatabaseTables.IDX_ID_DELETED);
        statement.append(" ON ").append(DatabaseTables.TABLE_TASKS).append("(");
        statement.append(DatabaseTables.COL_ID).append(",");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index for " + DatabaseTables.TABLE_TASKS);
        
        statement = new StringBuffer();
        // Sync anchors get their own artificial uniqueId key, so several anchors may exist for the
        // same LoginID and RemoteDatastoreURI.
        statement.append("CREATE TABLE ").append(DatabaseTables.TABLE_SYNCANCHORS).append(" ");
        statement.append("(").append(DatabaseTables.COL_UNIQUE_ID).append(" ");
        statement.append(types.getArtificialKey()).append(" PRIMARY KEY, ");
        statement.append(DatabaseTables.COL_SYNCANCHOR).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255)");
        statement.append(" NOT NULL,");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(50)");
        statement.append(" NOT NULL,");
        statement.append(DatabaseTables.COL_REMOTE_DATASTORE_URI).append(" ");
        statement.append(types.getName(Types.VARCHAR)).append("(255)");
        statement.append(" NOT NULL");
        statement.append(")");
        stmt.execute(statement.toString());
        System.out.println("Created table " + DatabaseTables.TABLE_SYNCANCHORS);

        statement = new StringBuffer();
        // Indexed on LoginID then RemoteDatastoreURI, matching the trailing pair of both map
        // indexes.
        statement.append("CREATE INDEX ").append(DatabaseTables.IDX_USER_URI);
        statement.append(" ON ").append(DatabaseTables.TABLE_SYNCANCHORS).append("(");
        statement.append(DatabaseTables.COL_LOGIN_ID).append(",");
        statement.append(DatabaseTables.COL_REMOTE_DATASTORE_URI).append(")");
        stmt.execute(statement.toString());
        System.out.println("Created index for " + DatabaseTables.TABLE_SYNCANCHORS);

        if (useGrant)
        {
            stmt.execute("GRANT INSERT, UPDATE, DELETE, SELECT ON " +
            		DatabaseTables.TABLE_SYNCANCHORS + " TO public");
            System.out.println("Granted rights on " +
            		DatabaseTables.TABLE_SYNCANCHORS + " to public");
        }
    }

    /**
     * Returns the length suffix for the Content column. It returns an empty string when the type
     * name equals BLOB ignoring case, so BLOB and blob both get no length, and (8000) for any
     * other name.
     */
    private static String getVarbinaryLength(String realType)
    {
        String length = "";
        if (realType.equalsIgnoreCase("BLOB"))
        {
            // Do nothing, keep the length attribute empty
        }
        else
        {
            length = "(8000)";
        }
        return length;
    }

    /**
     * Check out whether the connected DBMS supports grant statements
     */
    private static boolean supportsGrant(Connection connection)
        throws SQLException
    {
        // The product name is compared case-sensitively to exactly InstantDB and ACCESS. Only
        // those two names turn GRANT off; any other name, including a different spelling such as
        // Access, counts as supporting it.
        DatabaseMetaData metaData = connection.getMetaData();
        String databaseType = metaData.getDatabaseProductName();
        return ! (databaseType.equals("InstantDB") || databaseType.equals("ACCESS"));
    }
}
