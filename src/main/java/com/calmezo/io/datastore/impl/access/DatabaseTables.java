/*
 * Builds or removes the relational schema used by the access datastore classes, run as a
 * command-line tool against an ODBC data source. main opens one JDBC connection from its
 * arguments, hands it to createTables or dropTable depending on the first argument, and closes it
 * afterwards. The public and protected name constants are also the schema vocabulary for the query
 * code, which builds its SQL from the same names. createTables asks SQLTypes for each column type
 * name, so the DDL uses the connected database's own spelling of each java.sql.Types constant.
 */
package com.calmezo.io.datastore.impl.access;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DatabaseTables {

    /**
     * Folder catalogue: each row ties a folder name to the table that stores its elements and to
     * the MIME content type of those elements.
     */
    public static final String TABLE_FOLDER_META_INFO = "SDSC_Folders";
    public static final String COL_NAME = "name";
    public static final String COL_TABLE_NAME = "tableName";
    public static final String COL_CONTENT_TYPE = "contentType";

    public static final String TABLE_ID = "SDSC_Ids";
    public static final String COL_ID = "id";

    /**
     * Each row links a local id to a remote id, scoped to one username and one remote datastore
     * URI.
     */
    public static final String TABLE_MAP = "SDSC_Map";
    public static final String COL_REMOTE_ID = "remoteId";
    public static final String COL_USERNAME = "username";
    public static final String COL_REMOTE_DATASTORE_URI = "remoteDatastoreURI";

    public static final String TABLE_SYNCANCHORS = "SDSC_SyncAnchors";
    public static final String COL_SYNCANCHOR = "syncAnchor";

    public static final String COL_CONTENT = "content";
    public static final String COL_CREATED = "created";
    public static final String COL_LAST_MODIFIED = "lastModified";
    /**
     * This column stays NULL while a row is live; FindContactQuery only returns rows where it IS
     * NULL.
     */
    public static final String COL_DELETED = "deleted";
    public static final String IDX_NAME = "name_idx";

    private static String IDX_ID_USER_URI = "idUserURI_idx";
    private static String IDX_REMOTEID_USER_URI = "remoteIdUserURI_idx";

    /**
     * This name and TABLE_CALENDAR are written into the SDSC_Folders rows as tableName values, so
     * the catalogue points at whatever names these fields hold when createTables runs.
     */
    protected static String TABLE_CONTACTS = "contacts";
    protected static String IDX_ID_DELETED = "idDeleted_idx";

    private static String IDX_USER_URI = "userURI_idx";

    protected static String TABLE_CALENDAR = "calendar";

    /**
     * args[0] selects create or drop and args[1] is the ODBC data source name, optionally followed
     * by username and password; for example "create Sync user pw" connects to jdbc:odbc:Sync with
     * those credentials. A first argument other than create or drop, in any case, opens and closes
     * the connection without touching the schema.
     */
    public static void main(String[] args) throws Exception  {

        // The instance is not kept; it is created before DriverManager is asked for a connection,
        // so its construction is its only effect.
        new ConnectionFactoryImpl();

        Connection conn = null;

        // Only two or four arguments are accepted; any other count, including none, reaches
        // usage(), which ends the process before args[0] is read below.
        if(args.length == 4) {
            conn = DriverManager.getConnection("jdbc:odbc:" + args[1], args[2], args[3]);
        } else if(args.length == 2) {
            conn = DriverManager.getConnection("jdbc:odbc:" + args[1]);

        } else {
            usage();
        }

        if(args[0].equalsIgnoreCase("create")) {
            createTables(conn);
        } else if(args[0].equalsIgnoreCase("drop")) {
            dropTable(conn);
        }

        conn.close();
    }

    private static void usage() {
        System.err.println("Usage:");
        System.err.println("\tjava create|drop <odbc datasource name> [username] [password]");
        System.exit(0);

    }

    /**
     * The calendar and contacts tables are dropped first, then the map, id, folder and sync-anchor
     * tables, all through one Statement.
     */
    private static void dropTable(Connection conn) throws SQLException {

        Statement stmnt = conn.createStatement();

        /*
         * Do each drop individulally as the drops can fail if the
         * database objects they are dropping have not yet been
         * created.
         */
        try {
            stmnt.execute("DROP TABLE " + TABLE_CALENDAR);
            System.out.println("Dropped table " + TABLE_CALENDAR);
        } catch(SQLException sqle) {
            System.err.println("Drop of table " + TABLE_CALENDAR + " failed: " + sqle);
        }

        try {
            stmnt.execute("DROP TABLE " + TABLE_CONTACTS);
            System.out.println("Dropped table " + TABLE_CONTACTS);
        } catch(SQLException sqle) {
            System.err.println("Drop of table " + TABLE_CONTACTS + " failed: " + sqle);
        }

        try {
            stmnt.execute("DROP TABLE " + TABLE_MAP);
            System.out.println("Dropped table " + TABLE_MAP);
        } catch(SQLException sqle) {
            System.err.println("Drop of table " + TABLE_MAP + " failed: " + sqle);
        }


        try {
            stmnt.execute("DROP TABLE " + TABLE_ID);
            System.out.println("Dropped table " + TABLE_ID);
        } catch(SQLException sqle) {
            System.err.println("Drop of table " + TABLE_ID + " failed: " + sqle);
        }

        try {
            stmnt.execute("DROP TABLE " + TABLE_FOLDER_META_INFO);
            System.out.println("Dropped table " + TABLE_FOLDER_META_INFO);
        } catch(SQLException sqle) {
            System.err.println("Drop of table " + TABLE_FOLDER_META_INFO + " failed: " + sqle);
        }

        try {
            stmnt.execute("DROP TABLE " + TABLE_SYNCANCHORS);
            System.out.println("Dropped table " + TABLE_SYNCANCHORS);
        } catch(SQLException sqle) {
            System.err.println("Drop of table " + TABLE_SYNCANCHORS + " failed: " + sqle);
        }

    }

    /**
     * Tables and indexes are created in a fixed order with no error handling. The first failing
     * statement propagates its SQLException and leaves every table created before it in place, so
     * a rerun after a partial failure meets those existing tables unless they are dropped first.
     */
    private static void createTables(Connection conn) throws SQLException {

        // Use this to get db specific type names.
        SQLTypes dataTypes = new SQLTypes(conn);

        Statement stmnt = conn.createStatement();
        stmnt.execute(
            "CREATE TABLE " + TABLE_FOLDER_META_INFO + " (" +
            COL_NAME + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
            COL_TABLE_NAME + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
            COL_CONTENT_TYPE + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
            "UNIQUE (" + COL_NAME + ")" + ")");

        System.out.println("Created table " + TABLE_FOLDER_META_INFO);

        // This unique index covers the same column as the UNIQUE constraint declared in the table.
        stmnt.execute("CREATE UNIQUE INDEX " + IDX_NAME + " ON " + TABLE_FOLDER_META_INFO + "(" + COL_NAME + ")");

        System.out.println("Created index for " + TABLE_FOLDER_META_INFO);


        // The VALUES order follows the column order above: name, tableName, contentType. The two
        // rows must differ in name because of the unique index just created.
        stmnt.execute("INSERT INTO SDSC_Folders VALUES('contacts', '" + TABLE_CONTACTS + "', 'text/x-vcard'" + ")");
        stmnt.execute("INSERT INTO SDSC_Folders VALUES('calendar', '" + TABLE_CALENDAR + "', 'text/x-vcalendar'" + ")");

        stmnt.execute("CREATE TABLE " + TABLE_ID + " (" +
                      COL_ID + " " + dataTypes.getName(Types.VARCHAR) + "(13) NOT NULL" +
                      ")");
        System.out.println("Created table " + TABLE_ID);

        stmnt.execute("CREATE TABLE " + TABLE_MAP + " (" +
                      COL_ID + " " + dataTypes.getName(Types.VARCHAR) + "(13) NOT NULL," +
                      COL_REMOTE_ID + " " + dataTypes.getName(Types.VARCHAR) + "(50) NOT NULL," +
                      COL_USERNAME + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
                      COL_REMOTE_DATASTORE_URI + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL" +
                      ")");
        System.out.println("Created table " + TABLE_MAP);

        // Two composite indexes on the map: one leads with the local id and one with the remote
        // id, and each is followed by username and datastore URI.
        stmnt.execute("CREATE INDEX " + IDX_ID_USER_URI + " ON " + TABLE_MAP +
                      "(" + COL_ID + ","+ COL_USERNAME + "," + COL_REMOTE_DATASTORE_URI + ")");
        System.out.println("Created index 1 for " + TABLE_MAP);

        stmnt.execute("CREATE INDEX " + IDX_REMOTEID_USER_URI + " ON " + TABLE_MAP +
                      "(" + COL_REMOTE_ID + ","+ COL_USERNAME + "," + COL_REMOTE_DATASTORE_URI + ")");
        System.out.println("Created index 2 for " + TABLE_MAP);


        stmnt.execute("CREATE TABLE " + TABLE_CONTACTS + " (" +
                      COL_ID + " " + dataTypes.getName(Types.VARCHAR) + "(13) NOT NULL," +
                      COL_USERNAME + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
                      COL_CONTENT + " " + dataTypes.getName(Types.VARBINARY) + " NOT NULL," +
                      COL_CREATED + " " + dataTypes.getName(Types.TIMESTAMP) + " NOT NULL," +
                      COL_LAST_MODIFIED + " " + dataTypes.getName(Types.TIMESTAMP) + " NOT NULL," +
                      COL_DELETED + " " + dataTypes.getName(Types.TIMESTAMP) + "," +
                      "LastName" + " " + dataTypes.getName(Types.VARCHAR) + "(50) NULL," +
                      "Email1Address" + " " + dataTypes.getName(Types.VARCHAR) + "(50) NULL," +
                      "Email2Address" + " " + dataTypes.getName(Types.VARCHAR) + "(50) NULL" +

                      ")");
        System.out.println("Created table " + TABLE_CONTACTS);

        // The index name is the table name prefixed to the shared suffix. That gives
        // "contactsidDeleted_idx" here and "calendaridDeleted_idx" for the calendar table, so the
        // two indexes built from one suffix get distinct names.
        stmnt.execute("CREATE INDEX " + TABLE_CONTACTS + IDX_ID_DELETED + " ON " + TABLE_CONTACTS +
                      "("+ COL_ID + "," + COL_USERNAME + ", " + COL_DELETED + ")" );
        System.out.println("Created index for " + TABLE_CONTACTS);


        stmnt.execute("CREATE TABLE " + TABLE_CALENDAR + " (" +
                      COL_ID + " " + dataTypes.getName(Types.VARCHAR) + "(13) NOT NULL," +
                      COL_USERNAME + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL, " +
                      COL_CONTENT + " " + dataTypes.getName(Types.VARBINARY) + " NOT NULL," +
                      COL_CREATED + " " + dataTypes.getName(Types.TIMESTAMP) + " NOT NULL," +
                      COL_LAST_MODIFIED + " " + dataTypes.getName(Types.TIMESTAMP) + " NOT NULL," +
                      COL_DELETED + " " + dataTypes.getName(Types.TIMESTAMP) +
                      ")");
        System.out.println("Created table " + TABLE_CALENDAR);

        stmnt.execute("CREATE INDEX " + TABLE_CALENDAR + IDX_ID_DELETED + " ON " + TABLE_CALENDAR +
                      "("+ COL_ID + "," + COL_USERNAME + ", " + COL_DELETED + ")" );
        System.out.println("Created index for " + TABLE_CALENDAR);

        stmnt.execute("CREATE TABLE " + TABLE_SYNCANCHORS + " (" +
                      COL_SYNCANCHOR + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
                      COL_USERNAME + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL," +
                      COL_REMOTE_DATASTORE_URI + " " + dataTypes.getName(Types.VARCHAR) + "(255) NOT NULL" +
                      ")");
        System.out.println("Created table " + TABLE_SYNCANCHORS);

        // The anchors are indexed by username and datastore URI; the anchor value itself is not
        // indexed.
        stmnt.execute("CREATE INDEX " + IDX_USER_URI + " ON " + TABLE_SYNCANCHORS +
                      "("+ COL_USERNAME + "," + COL_REMOTE_DATASTORE_URI + ")" );
        System.out.println("Created index for " + TABLE_SYNCANCHORS);


    }
}
