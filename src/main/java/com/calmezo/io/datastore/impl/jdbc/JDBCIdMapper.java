/*
 * Maps local object ids to remote ids in one database table, scoped to the login read from the
 * folder connection and the remote datastore URI given at construction. Every public method gets
 * its own connection from the folder connection, runs one statement and closes the connection in a
 * finally block, wrapping any SQLException in JDBCDataFolderException. map writes through an
 * updatable result set inside a transaction. removeMap, dropMap and the two lookups build plain
 * SQL whose values pass through escapeSQLString, then add the shared login and URI filter from
 * getWhereClause.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps one row per local id, login and remote datastore URI in CALMEZO_SDSC_Map, so the same local
 * id can map to different remote ids per user and remote store.
 */
public class JDBCIdMapper {
   /**
    * Every message below is guarded by isDebugEnabled, so its string concatenation is skipped when
    * debug output is off.
    */
   private static final Log LOG = LogManager.getLog("JDBCIdMapper");
   /**
    * Source of both the JDBC connections and the data store connection used for escaping; it must
    * be a JDBCDataFolderConnection, since every method casts it to that class.
    */
   private DataFolderConnection dataFolderConnection;
   private String remoteDataStoreURI;
   private String username;

   /**
    * The username is read once, here, and used in every later statement. A connection of any other
    * class fails the cast with ClassCastException at construction.
    */
   public JDBCIdMapper(DataFolderConnection dfc, String remoteDataStoreURI) {
      this.dataFolderConnection = dfc;
      this.remoteDataStoreURI = remoteDataStoreURI;
      this.username = ((JDBCDataFolderConnection)dfc).getUsername();
   }

   public void map(String localId, String remoteId) throws IOException {
      try {
         Connection conn = ((JDBCDataFolderConnection)dataFolderConnection).getConnection();
         ResultSet rs = null;
         Statement st = null;
         try {
            // Auto-commit is off so the select and the following update or insert are committed
            // together by the commit below; the finally block turns it back on before closing.
            conn.setAutoCommit(false);
            // A scrollable, updatable result set lets the same query either edit the matched row
            // in place or add a new one through moveToInsertRow.
            st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Every column written below is in the select list, because updateString can only set
            // columns of the result set. The three conditions match the local id, login and URI
            // that identify a row.
            rs = st.executeQuery("SELECT "+DatabaseTables.COL_UNIQUE_ID+", "+"ObjectID"+", "+"RemoteID"+", "+"LoginID"+", "+"RemoteDatastoreURI"+" FROM "+"CALMEZO_SDSC_Map"+" WHERE "+"ObjectID"+"='"+this.escapeSQLString(conn, localId)+"' AND "+"LoginID"+"='"+this.escapeSQLString(conn, username)+"' AND "+"RemoteDatastoreURI"+"='"+this.escapeSQLString(conn, remoteDataStoreURI)+"'");
            // A row already exists for this local id, login and URI, so only RemoteID changes. For
            // example, map("a","r1") followed by map("a","r2") leaves one row whose RemoteID is
            // "r2".
            if (rs.next()) {
               if (LOG.isDebugEnabled()) {
                  LOG.debug("Updating map row. LocalId="+localId+", remoteId="+remoteId+",username="+username+",remoteDataStoreURI="+remoteDataStoreURI);
               }
               rs.updateString("RemoteID", remoteId);
               rs.updateRow();
            } else {
               if (LOG.isDebugEnabled()) {
                  LOG.debug("Trying to insert a new map row. LocalId="+localId+", remoteId="+remoteId+",username="+username+",remoteDataStoreURI="+remoteDataStoreURI);
               }
               // No row yet: the insert row is filled with all four mapping values; the unique id
               // column is not set here.
               rs.moveToInsertRow();
               rs.updateString("ObjectID", localId);
               rs.updateString("RemoteID", remoteId);
               rs.updateString("LoginID", this.username);
               rs.updateString("RemoteDatastoreURI", this.remoteDataStoreURI);
               rs.insertRow();
            }
            conn.commit();
         } catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
         } finally {
            // Cleanup failures are ignored, so a close error cannot replace the SQLException
            // rethrown above.
            if (rs != null) try { rs.close(); } catch (SQLException sqle) {}
            if (st != null) try { st.close(); } catch (SQLException sqle) {}
            if (conn != null) {
               // Restores the auto-commit mode that was switched off at the start of the
               // transaction.
               try { conn.setAutoCommit(true); } catch (SQLException e) {}
               try { conn.close(); } catch (SQLException e) {}
            }
         }
      } catch (SQLException e) {
         throw new JDBCDataFolderException(e.getMessage(), e);
      }
   }

   /**
    * Deletes the mapping of one local id for this login and URI only; rows with the same ObjectID
    * under other logins or URIs stay.
    */
   public void removeMap(String localId) throws IOException {
      try {
         Connection conn = ((JDBCDataFolderConnection)dataFolderConnection).getConnection();
         Statement st = null;
         try {
            st = conn.createStatement();
            if (LOG.isDebugEnabled()) {
               LOG.debug("Attempting to remove map. LocalId="+localId+",username="+username+",remoteDataStoreURI="+remoteDataStoreURI);
            }
            int rows = st.executeUpdate("DELETE FROM CALMEZO_SDSC_Map WHERE ObjectID='"+this.escapeSQLString(conn, localId)+"' AND "+getWhereClause(conn));
            // executeUpdate returns a row count, so a missing mapping gives 0 and is neither
            // logged nor an error; only a negative count reaches the debug message.
            if (rows < 0 && LOG.isDebugEnabled()) LOG.debug("Failed to delete id: "+localId);
         } catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
         } finally {
            if (st != null) try { st.close(); } catch (SQLException sqle) {}
            // This close sits outside any try of its own, so a failure here goes to the outer
            // catch and is rethrown as JDBCDataFolderException.
            conn.close();
         }
      } catch (SQLException e) {
         throw new JDBCDataFolderException(e.getMessage(), e);
      }
   }

   /**
    * Deletes every mapping row of this login and URI, leaving rows of other logins or remote
    * stores in place.
    */
   public void dropMap() throws IOException {
      try {
         Connection conn = ((JDBCDataFolderConnection)dataFolderConnection).getConnection();
         Statement st = null;
         try {
            st = conn.createStatement();
            int rows = st.executeUpdate("DELETE FROM CALMEZO_SDSC_Map WHERE "+getWhereClause(conn));
            if (rows < 0 && LOG.isDebugEnabled()) LOG.debug("Failed to drop map.");
         } catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
         } finally {
            if (st != null) try { st.close(); } catch (SQLException sqle) {}
            conn.close();
         }
      } catch (SQLException e) {
         throw new JDBCDataFolderException(e.getMessage(), e);
      }
   }

   /**
    * A null remote id returns null without touching the database, and no matching row also gives
    * null. If several local ids share the remote id, only the first row is read, and without ORDER
    * BY the database decides which one that is.
    */
   public String getLocalId(String remoteId) throws IOException {
      if (remoteId == null) return null;
      String localId = null;
      try {
         Connection conn = ((JDBCDataFolderConnection)dataFolderConnection).getConnection();
         ResultSet rs = null;
         Statement st = null;
         try {
            st = conn.createStatement();
            String selectSQL = "SELECT ObjectID FROM CALMEZO_SDSC_Map WHERE RemoteID='"+this.escapeSQLString(conn, remoteId)+"' AND "+getWhereClause(conn);
            rs = st.executeQuery(selectSQL);
            if (rs.next()) {
               localId = rs.getString(1);
            } else {
               if (LOG.isDebugEnabled()) {
                  LOG.debug("Could not locate localId for remoteId="+remoteId+",username="+username+",remoteDataStoreURI="+remoteDataStoreURI);
               }
               // Logs the exact statement that matched nothing, with its escaped values.
               if (LOG.isDebugEnabled()) LOG.debug(selectSQL);
            }
         } catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
         } finally {
            if (rs != null) try { rs.close(); } catch (SQLException sqle) {}
            if (st != null) try { st.close(); } catch (SQLException sqle) {}
            conn.close();
         }
      } catch (SQLException e) {
         throw new JDBCDataFolderException(e.getMessage(), e);
      }
      return localId;
   }

   /**
    * Mirrors getLocalId in the other direction: null input or no matching row gives null, and only
    * the first matching row is read.
    */
   public String getRemoteId(String localId) throws IOException {
      if (localId == null) return null;
      String remoteId = null;
      try {
         Connection conn = ((JDBCDataFolderConnection)dataFolderConnection).getConnection();
         ResultSet rs = null;
         Statement st = null;
         try {
            st = conn.createStatement();
            String selectSQL = "SELECT RemoteID FROM CALMEZO_SDSC_Map WHERE ObjectID='"+this.escapeSQLString(conn, localId)+"' AND "+getWhereClause(conn);
            rs = st.executeQuery(selectSQL);
            if (rs.next()) {
               remoteId = rs.getString(1);
            } else {
               if (LOG.isDebugEnabled()) {
                  LOG.debug("Could not located remoteId for localId="+localId+",username="+username+",remoteDataStoreURI="+remoteDataStoreURI);
               }
               if (LOG.isDebugEnabled()) LOG.debug(selectSQL);
            }
         } catch (SQLException e) {
            throw new JDBCDataFolderException(e.getMessage(), e);
         } finally {
            if (rs != null) try { rs.close(); } catch (SQLException sqle) {}
            if (st != null) try { st.close(); } catch (SQLException sqle) {}
            conn.close();
         }
      } catch (SQLException e) {
         throw new JDBCDataFolderException(e.getMessage(), e);
      }
      return remoteId;
   }

   /**
    * Condition used by every statement except map, which spells out the same login and URI test
    * inline; callers prepend their own id condition followed by AND.
    */
   private String getWhereClause(Connection conn) throws SQLException {
      return "LoginID='"+this.escapeSQLString(conn, username)+"' AND "+"RemoteDatastoreURI"+"='"+this.escapeSQLString(conn, remoteDataStoreURI)+"'";
   }

   /**
    * Delegates to the data store connection reached through the folder connection, passing the
    * open JDBC connection along with the string.
    */
   private String escapeSQLString(Connection conn, String str) throws SQLException {
      return ((JDBCDataStoreConnection)dataFolderConnection.getDataFolder().getDataStoreConnection()).escapeSQLString(conn, str);
   }
}
