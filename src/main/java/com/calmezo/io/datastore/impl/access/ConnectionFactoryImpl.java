package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.Connection;
import com.calmezo.io.ConnectionNotFoundException;
import com.calmezo.io.spi.ConnectionFactory;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Implementation of a DataStore open method 
 * for the Microsoft Access DataStore implementation.
 * The url parameter of the open call is used to identify which 
 * data-store should be accessed.
 * The url pattern is as follows: sdsc:access:xxx<br/>
 * where xxx is the ODBC DSN used for the connection.
 *  
 */
public class ConnectionFactoryImpl implements ConnectionFactory
{
    /**
     * The driver class is the JDBC-ODBC bridge, which this factory loads only as a check.
     */
    private static final Log LOG = LogManager.getLog("Access-ConnectionFactoryImpl");
    private static final String JDBC_DRIVER_CLASS = "sun.jdbc.odbc.JdbcOdbcDriver";
    
    /**
     * Flag set when a suitable JDK version is detected.
     */
    private boolean correctJDK;
    
    
    public ConnectionFactoryImpl()
    {
        // If any class below is missing, correctJDK stays false and open refuses every url.
        try {
            // Check that the driver can be loaded.
            Class.forName(JDBC_DRIVER_CLASS);
            
            // The CharSequence lookup makes sure the runtime is at least a 1.4-level class
            // library.
            Class.forName("java.lang.CharSequence");

            // Check the JVM used: 1.4.0 releases need at least update 03.
            final String javaVersion = System.getProperty("java.version");
            // The last two characters are taken as the update number, e.g. "1.4.0_03" gives 3 and
            // passes, "1.4.0_02" gives 2 and fails.
            if (javaVersion.startsWith("1.4.0_")
                    && Integer.parseInt(javaVersion.substring(javaVersion.length() - 2)) >= 3) {
                this.correctJDK = true;
            }
            else if (!javaVersion.startsWith("1.4.0")) {
                // Any version not starting with 1.4.0 is accepted, including a plain "1.4.0"
                // never, since that starts with 1.4.0 and matches neither branch.
                this.correctJDK = true;
            }
        }
        catch (ClassNotFoundException e) {
            /* ignore */
        }        
    }

    /**
     * Tries to open a connection to an Access data-store.
     * @param url the url to the Access data-store.
     * @return a Connection to the Access data-store.
     * @throws IllegalArgumentException when the url does not conform to the url pattern shown in
     *         the class description.
     * @throws ConnectionNotFoundException when the JDK version is not supported.
     */
    public com.calmezo.io.Connection open(final String url) throws IOException
    {
        // A null url throws NullPointerException here before any check.
        if (!url.startsWith("sdsc:access:")) {
            throw new IllegalArgumentException(new StringBuffer()
                    .append("This ConnectionFactory can only handle the sdsc:access protocol: ")
                    .append(url).toString());
        }
        
        if (!this.correctJDK) {
            throw new ConnectionNotFoundException(new StringBuffer()
                .append("This Access DataStoreConnection requires Sun JDK 1.4.0_03 or better. You are using: JDK ")
                    .append(System.getProperty("java.version")).toString());
        }
        
        // Everything after the prefix becomes the ODBC DSN, e.g. "sdsc:access:Contacts" gives
        // "jdbc:odbc:Contacts".
        final AccessDataSource dataSource = new AccessDataSource(new StringBuffer()
                .append("jdbc:odbc:").append(url.substring("sdsc:access:".length())).toString());
        
        try {
            // An existing log writer is kept; a failure to set one is only logged and the
            // connection still opens.
            if (dataSource.getLogWriter() == null) {
                dataSource.setLogWriter(new LogPrintWriter());
            }
        }
        catch (SQLException e) {
            LOG.error("Failed to register LogWriter", e);
        }

        return new AccessDataStoreConnection(dataSource, true, url);
    }

    /**
     * Used to handle the JDBC DriverManager logging.
     *  
     */
    private static class LogPrintWriter extends PrintWriter
    {
        /**
         * Create a PrintWriter.
         * @see java.io.CharArrayWriter
         */
        public LogPrintWriter()
        {
            // Autoflush is on, so each println pushes the buffered line to the logger.
            super(new LogBufferedWriter(), true);
        }
        
        /**
         * println writes no line separator; it only flushes, so each logged message is one
         * buffered line.
         */
        public void println()
        {
            try {
                out.flush();
            }catch(IOException e){e.printStackTrace();}
        }
        
        
        /**
         * Class for logging JDBC internal to the DataStore Implementation Logging framework.
         * Most of the JDBC logging is done using this PrintWriter class.
         */
        private static class LogBufferedWriter extends CharArrayWriter
        {
            private static final Log LOG = LogManager.getLog("Access-JDBC-Log");
        
            /**
             * The buffer is always reset, even when debug is off, so JDBC output never piles up.
             */
            public void flush() {
                
                if (LOG.isDebugEnabled()) {
                    if (LOG.isDebugEnabled() && count > 0) {
                        LOG.debug(toString());
                    }
                }
                
                reset();
                // Keep buf at a reasonable size.
                if (buf.length > 1024) {
                    buf = new char[128]; 
                }
            }
        }
    }
}
