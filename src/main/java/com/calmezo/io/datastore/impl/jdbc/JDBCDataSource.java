/*
 * Implements javax.sql.DataSource by handing every getConnection call to DriverManager with the
 * stored URL, so no connection is pooled or reused. The log writer receives only the getConnection
 * messages written here. The login timeout is pushed into DriverManager's process-wide setting.
 */
package com.calmezo.io.datastore.impl.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource that opens a new connection through DriverManager for every call.
 */
public class JDBCDataSource implements DataSource {

    private final String url;
    private PrintWriter logWriter;
    private int loginTimeout;

    /**
     * @param jdbcUrl - a JDBC URL, e.g. "jdbc:h2:./data/sync"
     */
    public JDBCDataSource(String jdbcUrl) {
        url = jdbcUrl;
    }

    public Connection getConnection() throws SQLException {
        // The message goes out only when a log writer has been set, and the password is not part
        // of it.
        log("getConnection " + url);
        return DriverManager.getConnection(url);
    }

    public Connection getConnection(String username, String password) throws SQLException {
        log("getConnection " + url + " as " + username);
        return DriverManager.getConnection(url, username, password);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        // The field only answers getLoginTimeout. The timeout that takes effect is
        // DriverManager's, which every DriverManager connection in the process shares.
        loginTimeout = seconds;
        DriverManager.setLoginTimeout(seconds);
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping only yields this object itself, as with unwrap(DataSource.class); any other
        // interface throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    private void log(String message) {
        if (logWriter != null) {
            logWriter.println(message);
        }
    }
}
