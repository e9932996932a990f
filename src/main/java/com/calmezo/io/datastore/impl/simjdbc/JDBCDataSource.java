package com.calmezo.io.datastore.impl.simjdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource over DriverManager for one JDBC URL, as ConnectionFactoryImpl builds it from a
 * "sdsc:simjdbc:..." URL.
 */
public class JDBCDataSource implements DataSource
{
	private String url;
	private PrintWriter logWriter;
	private int loginTimeout;

	public JDBCDataSource(String url)
	{
		this.url = url;
	}

	public Connection getConnection()
	throws SQLException
	{
		return DriverManager.getConnection(url);
	}

	public Connection getConnection(String username, String password)
	throws SQLException
	{
		return DriverManager.getConnection(url, username, password);
	}

	public PrintWriter getLogWriter()
	throws SQLException
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter out)
	throws SQLException
	{
		this.logWriter = out;
	}

	public void setLoginTimeout(int seconds)
	throws SQLException
	{
		this.loginTimeout = seconds;
	}

	public int getLoginTimeout()
	throws SQLException
	{
		return loginTimeout;
	}

	public Logger getParentLogger()
	throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface)
	throws SQLException
	{
		if (iface.isInstance(this))
		{
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface)
	{
		return iface.isInstance(this);
	}
}
