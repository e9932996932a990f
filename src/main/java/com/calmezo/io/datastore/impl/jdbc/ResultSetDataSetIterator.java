/*
 * Wraps a JDBC query as an iterator that reads one row ahead: hasNext advances the result set and
 * turns the row into an object through the subclass's bind, holding it until next hands it out.
 * The iterator owns its connection, adding it to the caller's openConnections vector on
 * construction and removing and closing it in close. close runs on exhaustion, on any
 * SQLException, or when called directly. A static vector of weak handles tracks iterators still
 * open, and finalize prints the construction stack trace of any iterator that is still open, then
 * closes it.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.NoSuchElementException;
import java.util.Vector;

public abstract class ResultSetDataSetIterator implements DataSetIterator {
   private Object next;
   private final ResultSet resultSet;
   private final Statement statement;
   private final Connection connection;
   private Vector openConnections;
   private boolean closed;
   /**
    * Shared by all iterators: holds one weak handle per iterator that has been constructed and not
    * yet closed.
    */
   private static Vector openIterators = new Vector();

   /**
    * Weak handle registered in openIterators, so an unclosed iterator can still be finalized.
    */
   private final WeakReference registration = new WeakReference(this);

   /**
    * Stack trace taken at construction, printed by finalize if the iterator is collected while
    * still open.
    */
   private String creationStacktrace = exceptionString();

   /**
    * Parameters are bound by position starting at 1, so params[0] fills the first "?". On failure
    * close() closes the connection and takes it back out of openConnections before the exception
    * is thrown; close skips statement and resultSet while they are still null.
    */
   public ResultSetDataSetIterator(Connection conn, String sqlStatement, Object[] params, Vector openConnections) throws DataFolderException {
      openIterators.addElement(this.registration);
      this.connection = conn;
      this.openConnections = openConnections;
      openConnections.addElement(conn);
      try {
         PreparedStatement st = conn.prepareStatement(sqlStatement);
         this.statement = st;
         for (int i=0; i<params.length; i++) {
            st.setObject(i+1, params[i]);
         }
         this.resultSet = st.executeQuery();
      } catch (SQLException se) {
         this.close();
         throw new JDBCDataFolderException(se.getMessage(), se);
      }
   }

   public ResultSetDataSetIterator(Connection conn, String sqlStatement, Vector openConnections) throws DataFolderException {
      openIterators.addElement(this.registration);
      this.connection = conn;
      this.openConnections = openConnections;
      openConnections.addElement(conn);
      try {
         this.statement = conn.createStatement();
         this.resultSet = this.statement.executeQuery(sqlStatement);
      } catch (SQLException se) {
         this.close();
         throw new JDBCDataFolderException(se.getMessage(), se);
      }
   }

   /**
    * Hands out the object prepared by hasNext and clears the slot, so the following call advances
    * the result set.
    */
   public Object next() throws DataFolderException {
      if (this.hasNext()) {
         Object object = this.next;
         this.next = null;
         return object;
      } else {
         throw new NoSuchElementException();
      }
   }

   public boolean hasNext() throws DataFolderException {
      if (this.closed) return false;
      if (this.next != null) return true;
      try {
         if (this.resultSet.next()) {
            // A null in next means no pending object, so bind must not return null: a null result
            // makes this call report false.
            this.next = this.bind(this.resultSet);
         } else if (!this.connection.isClosed()) {
            this.close();
         }
      } catch (SQLException sqle) {
         this.close();
         throw new JDBCDataFolderException(sqle.getMessage(), sqle);
      }
      return this.next != null;
   }

   public abstract Object bind(ResultSet rs) throws SQLException;

   /**
    * Synchronized and guarded by closed, so repeated or concurrent calls release the resources
    * once. Each close has its own try, so a failure on the result set or statement still lets the
    * connection be closed.
    */
   public synchronized void close() {
      if (this.closed) return;
      openIterators.removeElement(this.registration);
      this.closed = true;
      try {
         if (this.resultSet != null) this.resultSet.close();
      } catch (SQLException sqle) {
      }
      try {
         if (this.statement != null) this.statement.close();
      } catch (SQLException sqle) {
      }
      try {
         if (this.connection != null && !this.connection.isClosed()) {
            // The connection leaves openConnections only when it was still open at this point.
            if (this.openConnections != null) this.openConnections.removeElement(this.connection);
            this.connection.close();
         }
      } catch (SQLException sqle) {
      }
   }

   /**
    * Creates an exception without throwing it, only to print the current call stack into a string.
    */
   private String exceptionString() {
      Exception ex = new Exception();
      CharArrayWriter caw = new CharArrayWriter();
      PrintWriter pw = new PrintWriter(caw);
      ex.printStackTrace(pw);
      return caw.toString();
   }

   /**
    * The report is printed before close(), because close sets closed and the check would then
    * never pass.
    */
   protected void finalize() throws Throwable {
      if (!this.closed) {
         System.err.println("+++++ S-Unclosed Iterator +++++: "+this.creationStacktrace+", "+this.getClass().getName());
         System.err.println();
         System.err.println("+++++ E-Unclosed Iterator +++++");
      }
      this.close();
      super.finalize();
   }
}
