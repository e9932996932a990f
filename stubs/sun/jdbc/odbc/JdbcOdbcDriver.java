/*
 * Stand-in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver), which left the JDK long ago;
 * ODBC with Microsoft Access needs a Windows host. This driver takes jdbc:odbc:<DSN> URLs and
 * hands them on to UCanAccess, which reads and writes Access files in pure Java. As an ODBC data
 * source names its file, the system property odbc.dsn.<DSN> names the .accdb file of a DSN; a file
 * that does not exist yet is created (Access 2010 format). User and password are not passed on: an
 * .accdb file has no user accounts (the Access driver ignores UID), and files with a database
 * password are not served here (UCanAccess would take any login as its own mirror's account).
 * The Access ODBC driver takes CREATE INDEX x ON t(cols); UCanAccess only recognises that statement
 * with a space before the column list (else "Feature not supported"), so the bridge puts one in.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

	private static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String dsn = url.substring(PREFIX.length());
		String file = System.getProperty("odbc.dsn." + dsn);
		if (file == null) {
			// The ODBC driver manager's answer for an unknown DSN.
			throw new SQLException("[Microsoft][ODBC Driver Manager] Data source name not found and no default driver specified: " + dsn, "IM002");
		}
		Connection connection = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newdatabaseversion=V2010", new Properties());
		return (Connection) wrap(connection, Connection.class);
	}

	/**
	 * Passes every call on to the target; SQL text given to execute, addBatch or prepare calls gets
	 * the index space, and Statements made by the connection are wrapped the same way.
	 */
	private static Object wrap(final Object target, Class type) {
		return Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch"))) {
					// A rewrite the JDK bridge did not make: "create index ix on t(a)" becomes
					// "create index ix on t (a)" in the first String argument.
					args[0] = ((String) args[0]).replaceAll("(?i)(\\bINDEX\\s+\\S+\\s+ON\\s+\\w+)\\(", "$1 (");
				}
				try {
					Object result = method.invoke(target, args);
					return name.equals("createStatement") ? wrap(result, Statement.class) : result;
				}
				catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 1;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
