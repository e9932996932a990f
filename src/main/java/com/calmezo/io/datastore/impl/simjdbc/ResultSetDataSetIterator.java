package com.calmezo.io.datastore.impl.simjdbc;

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

/**
 * This is a DataSetIterator that binds the ResultSet
 * to Java objects.<p>
 *
 * You have to implement the bind method on order to bind
 * the columns of a row to the java object(s).<p>
 *
 * Iterators need to be closed, so that the database
 * connection is closed and released.<p>
 *
 * It takes an SQL command, with or without arguments, in the constructor.
 * The methods next() and hasNext() will then fetch more data if there
 * is more data to fetch.
 */
public abstract class ResultSetDataSetIterator
	implements DataSetIterator
{
	// next is set to an object if there is a next avaliable
	// otherwise it's null. This field is edited by hasNext and
	// read by next.

	private Object next;

	// If the DataSet has been closed, then we will not
	// return any data at all.

	private boolean closed;

	// The database resources

	private final ResultSet resultSet;
	private final Statement statement;
	private final Connection connection;
	private Vector openConnections;


	/**
	 * This constructors accepts an SQL command and its arguments
	 * that are bound to a PreparedStatement that will produce
	 * a ResultSet that will be used to fetch the rows.<p>
	 */

	public ResultSetDataSetIterator(Connection connection, String sql,
			Object[] arguments, Vector openConnections) throws DataFolderException
	{
		// Registration and the connection entry happen before the statement is prepared, so a
		// failure still reaches close(), which undoes both.
		openIterators.addElement(registration);
		this.connection = connection;
		this.openConnections = openConnections;
		openConnections.addElement(connection);
		try
		{
			// Bind all the arguments to the prepared statement.

			PreparedStatement pstatement = connection.prepareStatement(sql);
			statement = pstatement;
			// JDBC parameter indexes start at 1, so argument 0 binds to the first placeholder.
			for (int a=0;a<arguments.length;a++)
			{
				pstatement.setObject(a+1, arguments[a]);
			}

			// Execute the query.

			resultSet = pstatement.executeQuery();
		}
		catch (SQLException se)
		{
			// close() skips resultSet and statement while they are still null, then releases the
			// connection.
			close();
			throw new JDBCDataFolderException(se.getMessage(), se);
		}
	}

	/**
	 * This constructors accepts an SQL command that is executed
	 * by a Statement that will produce a ResultSet that will be
	 * used to fetch the rows.<p>
	 */

	public ResultSetDataSetIterator(Connection connection, String sql,
			Vector openConnections) throws DataFolderException
	{
		openIterators.addElement(registration);
		this.connection = connection;
		this.openConnections = openConnections;
		openConnections.addElement(connection);
		try
		{
			statement = connection.createStatement();

			// Execute the query.

			resultSet = statement.executeQuery(sql);
		}
		catch (SQLException se)
		{
			close();
			throw new JDBCDataFolderException(se.getMessage(), se);
		}
	}

	/**
	 * Returns the next object that has been bound to the current
	 * row of the ResultSet.<p>
	 */

	public Object next()
			throws DataFolderException
	{
		if (hasNext())
		{
			// The cached row is cleared so that the following hasNext() fetches a new one from the
			// result set.
			Object result = next;
			next = null;
			return result;
		}

		throw new NoSuchElementException();
	}

	/**
	 * Returns true if there is another item.<p>
	 */

	public boolean hasNext()
			throws DataFolderException
	{
		if (closed)
			return false;

		// A row already bound is kept, so repeated hasNext() calls do not skip rows.
		if (next != null)
			return true;

		try
		{
			// Fetch the next row from the db.

			if (resultSet.next())
			{
				next = bind(resultSet);
			}
			else
			{
				// If there aren't any more rows and the connection is still open, close it.

				if (!connection.isClosed())
				{
					// Running out of rows closes the iterator, so a caller that reads to the end
					// releases the connection without calling close().
					close();
				}
			}
		}
		catch (SQLException sqle)
		{
			close();
			throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		}

		// If bind returns null for a row, this reports no more items even though rows may remain.
		return next != null;
	}

	/**
	 * This method is responsible for binding one row to a java object.
	 */

	public abstract Object bind(ResultSet rs) throws SQLException;

	/**
	 * Closes the ResultSet, the statement and the connection.<p>
	 */

	public synchronized void close()
	{
		// The closed flag makes close() idempotent, so the calls from hasNext, the constructors
		// and finalize can overlap.
		if (closed)
			return;

		openIterators.removeElement(registration);

		closed = true;
		try
		{
			if (resultSet != null)
				resultSet.close();
		}
		catch (SQLException se)
		{			
		}

		try
		{
			if (statement != null)
				statement.close();
		}
		catch (SQLException se)
		{			
		}

		try
		{
			// The connection is taken out of openConnections only when it is still open; an
			// already closed connection stays in the vector.
			if (connection != null && !connection.isClosed())
			{
				if (openConnections != null)
					openConnections.removeElement(connection);
				connection.close();
			}
		}
		catch (SQLException se)
		{			
		}
	}

	/** The String of the stacktrace when this DataSetIterator was created. */
	private String creationStacktrace = exceptionString();

	/** A global Vector storing all iterators that are not closed. */
	private static Vector openIterators = new Vector();

	/** Weak handle registered in openIterators, so an unclosed iterator can still be finalized. */
	private final WeakReference registration = new WeakReference(this);

	/**
	 * Returns a String of the stacktrace for a call to this method.
	 */
	private String exceptionString()
	{
		Exception e = new Exception();
		CharArrayWriter caw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(caw);
		e.printStackTrace(pw);
		return caw.toString();
	}

	/** Debugging */
	protected void finalize() throws Throwable
	{
		// An iterator reaching finalization unclosed prints the stack trace recorded at creation,
		// which points to the code that opened it.
		if (!closed)
		{
			System.err.println(
				"+++++ S-Unclosed Iterator +++++: "
					+ creationStacktrace
					+ ", "
					+ getClass().getName());
			System.err.println();
			System.err.println("+++++ E-Unclosed Iterator +++++");
		}
		close();
		super.finalize();
	}

}
