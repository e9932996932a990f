package com.calmezo.io.datastore.impl.datasource;

import com.calmezo.io.Connection;
import com.calmezo.io.ConnectionNotFoundException;
import com.calmezo.io.datastore.impl.jdbc.JDBCDataStoreConnection;
import com.calmezo.io.spi.ConnectionFactory;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Implements the ConnectionFactory SPI for DataSource based data stores.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

   private static final Log LOG = LogManager.getLog("DataSource-ConnectionFactoryImpl");

   /**
    * SQLSTATE class 28 marks an authorization failure; it is matched in the exception and every
    * chained next exception.
    */
   private static final String NOT_AUTHORIZED_SQLSTATE = "28000";

   /**
    * Looks up the DataSource named in the url and opens a JDBC data store
    * connection on it.
    */
   public Connection open(String url) throws IOException {
      try {
         InitialContext context = new InitialContext();
         // The JNDI name is whatever follows the "sdsc:datasource:" prefix; the url is not checked
         // to start with it, so a shorter url throws and is reported as not found.
         DataSource dataSource = (DataSource) context.lookup(url
               .substring("sdsc:datasource:".length()));
         try {
            // A log writer already set on the DataSource is kept and only an absent one is
            // replaced.
            if (dataSource.getLogWriter() == null) {
               dataSource.setLogWriter(new LogPrintWriter());
            }
         } catch (SQLException e) {
            LOG.error("Failed to register LogWriter", e);
         }
         // The flag passed on tells whether the DataSource reports an authorization failure for
         // credentials it does not accept.
         return new JDBCDataStoreConnection(dataSource,
               tryGetConnectionWithUsername(dataSource), url);
      } catch (Exception e) {
         e.printStackTrace();
         throw new ConnectionNotFoundException(
               "Failed to obtain DataSource object: " + e);
      }
   }

   /**
    * Returns true only when a login with fixed credentials is refused with SQLSTATE 28000; a
    * success, an unsupported call or any other SQL error all give false. A connection opened by a
    * successful probe is closed here.
    */
   private boolean tryGetConnectionWithUsername(DataSource dataSource) {
      try {
         java.sql.Connection probe = dataSource.getConnection("username", "password");
         if (probe != null) {
            probe.close();
         }
      } catch (UnsupportedOperationException uee) {
         return false;
      } catch (SQLException e) {
         if (authorizationFailed(e)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Walks the getNextException chain, so a 28000 state on any link counts.
    */
   static boolean authorizationFailed(SQLException e) {
      SQLException sqle = e;
      while (sqle != null) {
         if (NOT_AUTHORIZED_SQLSTATE.equals(sqle.getSQLState())) {
            return true;
         }
         sqle = sqle.getNextException();
      }
      return false;
   }

   /**
    * A PrintWriter wrapping the SDSC Log interface.
    */
   private static class LogPrintWriter extends PrintWriter {

      /**
       * Constructor.
       */
      public LogPrintWriter() {
         // Autoflush makes println call println below, which pushes each finished line to the log.
         super(new LogBufferedWriter(), true);
      }

      /**
       * Overrides PrintWriter's println() method to flush output.
       */
      public void println() {
         try {
            out.flush();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      /**
       * Flushes upon new line and writes output to the log if debug level is
       * enabled.
       */
      private static class LogBufferedWriter extends CharArrayWriter {

         private static final Log LOG = LogManager
               .getLog("DataSource-JDBC-Log");

         /**
          * Overrides Writer's flush() method to output text to log if needed.
          */
         public void flush() {
            // The buffer is emptied even when debug is off, so text never piles up between lines.
            if (LOG.isDebugEnabled() && this.count > 0) {
               LOG.debug(this.toString());
            }
            this.reset();
            // A buffer grown past 1024 chars by one long line is swapped for a small one to free
            // the memory.
            if (this.buf.length > 1024) {
               this.buf = new char[128];
            }
         }
      }
   }
}
