/*
 * Opens JDBC data-store connections for URLs that start with "sdsc:jdbc:". open checks the prefix,
 * loads a driver class chosen by the sub-protocol that follows, and builds a JDBCDataSource from
 * the URL with the leading "sdsc:" removed. It then wraps the source in a JDBCDataStoreConnection.
 * When the source has no log writer, it gets a LogPrintWriter, which turns each printed line of
 * JDBC driver output into one debug entry in the "JDBC-Log" log.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.Connection;
import com.calmezo.io.ConnectionNotFoundException;
import com.calmezo.io.spi.ConnectionFactory;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

public class ConnectionFactoryImpl implements ConnectionFactory
{
    private static final Log LOG = LogManager.getLog("JDBC-ConnectionFactoryImpl");

    public Connection open(final String url) throws IOException
    {
        // A null url fails here with NullPointerException. Any other scheme is rejected before a
        // driver is loaded or a data source is built.
        if(!url.startsWith("sdsc:jdbc:"))
            throw new IllegalArgumentException("This ConnectionFactory can only handle the sdsc:jdbc protocol: " + url);

        try
        {
            // Sub-protocols that none of these prefixes match load no driver class and still go on
            // to build a data source.
            if(url.startsWith("sdsc:jdbc:microsoft:sqlserver:"))
            {
                Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
            }
            else if(url.startsWith("sdsc:jdbc:pointbase:embedded:"))
            {
                Class.forName("com.pointbase.jdbc.jdbcUniversalDriver");
            }
            else if(url.startsWith("sdsc:jdbc:idb:"))
            {
                Class.forName("org.enhydra.instantdb.jdbc.idbDriver");
            }
            else if(url.startsWith("sdsc:jdbc:oracle:"))
            {
                Class.forName("oracle.jdbc.OracleDriver");
            }
            else if(url.startsWith("sdsc:jdbc:mysql:"))
            {
                Class.forName("com.mysql.jdbc.Driver");
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new ConnectionNotFoundException("Failed to load jdbc driver for '" + url + "'. Reason: " + e.toString());
        }

        JDBCDataSource dataSource = new JDBCDataSource(url.substring("sdsc:".length()));
        try
        {
            // An existing log writer is kept. A failure to install one is only logged and does not
            // stop the connection from being returned.
            if(dataSource.getLogWriter() == null)
                dataSource.setLogWriter(new LogPrintWriter());
        }
        catch(SQLException e)
        {
            LOG.error("Failed to register LogWriter", e);
        }
        return new JDBCDataStoreConnection(dataSource, true, url);
    }

    private static class LogPrintWriter extends PrintWriter
    {
        public LogPrintWriter()
        {
            // The second argument turns on autoflush, which is what routes println calls through
            // the println override below.
            super(new LogBufferedWriter(), true);
        }

        /**
         * Writes no line separator and only flushes the buffer, so each println becomes exactly
         * one log message and carries no trailing newline.
         */
        public void println()
        {
            try
            {
                this.out.flush();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        private static class LogBufferedWriter extends CharArrayWriter
        {
            private static final Log LOG = LogManager.getLog("JDBC-Log");

            public void flush()
            {
                /*
                * Make a string of what we wrote and forward
                * it to the log()
                */
                if(LOG.isDebugEnabled() && (this.count > 0))
                {
                    LOG.debug(this.toString());
                }
                this.reset();

                /*
                 * Drop an oversized buffer after it has been written out to
                 * the log.
                 */
                if(this.buf.length > 1024)
                {
                    this.buf = new char[128];
                }
            }
        } // End class LogBufferedWriter.
    } // End class LogPrintWriter.

}
