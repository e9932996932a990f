package com.calmezo.io.datastore.impl.simjdbc;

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

    /**
     * Connect to the real database like this:
     * sdsc:simjdbc:oracle:thin:schema@//host:port:sid
     * Where:
     *      simjdbc : tells the system we are using the simulator
     *      oracle  : we are trying to access an Oracle database
     *      thin    : we use the thin oracle driver
     *      schema  : The schema we are connecting to
     *      "@host" : The server that can be reached over TCP
     *      ":port" : The port number
     *      ":sid"  : the identification of the database we are connecting to.
     */

    public Connection open(String url) throws IOException
    {
        // Only sdsc:simjdbc urls are accepted; anything else is rejected before any driver is
        // loaded.
        if (!url.startsWith("sdsc:simjdbc:"))
        {
            throw new IllegalArgumentException("This ConnectionFactory can only handle the sdsc:simjdbc protocol: "+url);
        }
        try
        {
            // Each branch loads one driver class so it can register itself with DriverManager; a
            // prefix with no branch here loads nothing and relies on a driver that is already
            // registered.
            if (url.startsWith("sdsc:simjdbc:microsoft:sqlserver:"))
            {
                Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
            }
            else if (url.startsWith("sdsc:simjdbc:pointbase:embedded:"))
            {
                Class.forName("com.pointbase.jdbc.jdbcUniversalDriver");
            }
            else if (url.startsWith("sdsc:simjdbc:idb:"))
            {
                Class.forName("org.enhydra.instantdb.jdbc.idbDriver");
            }
            else if (url.startsWith("sdsc:simjdbc:oracle:"))
            {
                Class.forName("oracle.jdbc.OracleDriver");
            }
            else if (url.startsWith("sdsc:simjdbc:mysql:"))
            {
                Class.forName("com.mysql.jdbc.Driver");
            }
        } catch (ClassNotFoundException x)
        {
            throw new ConnectionNotFoundException("Failed to load jdbc driver for '"+url+"'. Reason: " + x.toString());
        }
        // strip the "sdsc:sim" prefix, leaving a plain "jdbc:..." url
        JDBCDataSource ds = new JDBCDataSource(url.substring("sdsc:sim".length()));

        try
        {
            // A log writer that is already set is kept; failing to set one is only logged, and the
            // connection is still opened.
            if (ds.getLogWriter() == null)
            {
                ds.setLogWriter(new LogPrintWriter());
            }
        } catch (SQLException sqlx)
        {
            LOG.error("Failed to register LogWriter", sqlx);
        }
        return new JDBCDataStoreConnection(ds, true, url);
    }

    private static class LogPrintWriter extends PrintWriter
    {
        public LogPrintWriter()
        {
            // Autoflush makes println call the overridden println below.
            super(new LogBufferedWriter(), true);
        }

        /**
         * Overrides println so each line is flushed as one debug entry and no line separator is
         * written into the buffer.
         */
        public void println()
        {
            try
            {
                out.flush();
            } catch(IOException x)
            {
                x.printStackTrace();
            }
        }

        private static class LogBufferedWriter extends CharArrayWriter
        {
            private static final Log LOG = LogManager.getLog("JDBC-Log");

            /**
             * Flushes the stream. this will write any buffered
             * output to the debug log.
             */
            public void flush()
            {
                // An empty buffer is skipped, so a bare println writes no empty debug entry; with
                // debug off the text is still dropped by the reset below.
                if (LOG.isDebugEnabled() && this.count > 0)
                {
                    LOG.debug(this.toString());
                }
                reset();
                // Reset only zeroes the count, so a large line would keep its array; shrinking the
                // array once it passes 1024 chars keeps memory bounded between log lines.
                if (this.buf.length > 1024)
                {
                    this.buf = new char[128];
                }
            }
        }
    }
}
