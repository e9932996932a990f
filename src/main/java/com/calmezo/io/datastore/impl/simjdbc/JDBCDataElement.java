package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.io.datastore.impl.AbstractDataElement;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * JDBCDataElement is an Abstract class 
 * that implements the DataElement abstraction
 * in a JDBC context (JDBC Compliant Databases)
 * <p>
 * JDBCDataElements use JDBC Connections to read and write 
 * their contents.
 * <p>
 * JDBCDataElement is designed to be subclassed
 * in order to provide a 
 * Database dependent implementation
 * of a simple DataElement 
 */

public abstract class JDBCDataElement extends AbstractDataElement {

    protected String id;
    protected long contentLength;
    /**
     * Starts empty rather than null, so getContent can clone it even when no content was ever read
     * or set.
     */
    protected byte[] content = EMPTY_BYTE_ARRAY;

  private static final Log LOG = LogManager.getLog("JDBC-JDBCDataElement");
    
    protected JDBCDataElement(ResultSet resultSet, JDBCDataFolderConnection dataFolderConnection)
    	throws SQLException {
	
	super(dataFolderConnection);
	// Column 1 is read as the id and column 3 as the binary content, so the query that builds this
	// row must select its columns in that order.
	id = resultSet.getString(1);
	InputStream inStream = resultSet.getBinaryStream(3);

	//A null stream is acceptable
	if (inStream != null) {
	    try {
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int in = 0;
		int count = 0;

		byte [] tmpBuf = new byte[1024];

		// Copies the stream in 1024-byte chunks until read returns -1. The content length comes
		// from the final array, not from the running count.
		while((in = inStream.read(tmpBuf))!=-1){
		    outStream.write(tmpBuf,0,in);
		    count+=in;
		}
		content = outStream.toByteArray();
	    	contentLength = content.length;
	    }
	    catch (IOException ioe) {
		ioe.printStackTrace();
		// Read failures are rethrown as SQLException to match this constructor's declared
		// exception type.
		throw new SQLException(ioe.getMessage());
	    }
	}
    }


    /**
     * Builds an element with no id, so its first setContent call inserts a new row.
     */
    protected JDBCDataElement(DataFolderConnection dataFolderConnection) {
	super(dataFolderConnection);
    }

	//Returns the ObjectID column of the given row,
	//or null if it cannot be read.

    static String getId(ResultSet resultSet) {
	
	// A null result set is a caller error and is rejected. A missing or unreadable ObjectID column
	// only makes this return null.
	if (resultSet == null) {
	    throw new IllegalArgumentException();
	}
		
		String resultId = null;

		try {
	   		resultId = resultSet.getString("ObjectID");
		}
		catch(SQLException sqle) {
			//no readable id, null is returned
		}
		
		return resultId;


    }


    public String getId() {
	return id;
    }

    public String getRemoteId() throws IOException {
	if (id == null) {
	    throw new InvalidElementIDException("This DataElement does not have a local id yet.");
	}

	return getDataFolderConnection().getRemoteId(id);
    }



    public long getContentLength() {
	return contentLength;
    }

    /**
    * Stores the content of this DataElement.
    * If the element has no id yet, a new id is created and 
    * a new row is inserted; otherwise the existing row is updated.
    * The matching statement for the subclass' own table is 
    * supplied by getInsertStatement or getUpdateStatement 
    * and executed in the same transaction, if not null.
    * @param data the new content
    **/

    public void setContent(byte[] data) throws IOException {
	String newId;
	try {
	    Connection connection = ((JDBCDataFolderConnection) getDataFolderConnection()).getConnection();

	    PreparedStatement statement = null;
	    PreparedStatement childTableStatement = null;
	    String previousId = id;
	    try {
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		// Autocommit is turned off so the object-table write and the child-table write can be
		// committed together. createNewId also calls commit on this same connection.
		connection.setAutoCommit(false);
		newId = id;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// An element with no id has no row yet, so it needs an INSERT and a fresh id. Otherwise
		// the existing row is updated, matched on both ObjectID and LoginID.
		boolean useInsert = (id == null);
		if (useInsert) {
		    newId = createNewId(connection);
		    statement = connection.prepareStatement(
				new StringBuffer().
				append("INSERT INTO ").append(DatabaseTables.TABLE_OBJECTS).
				append(" (").append("ObjectID").
				append(",").append("LoginID").
				append(",").append("Content").
				append(",").append("DateCreated").
				append(",").append("DateLastModified").
				append(",").append("DateDeleted").
				append("").append(" )").
				append(" VALUES (?, ?, ?, ?, ?, ?)").toString());


		    statement.setString(1, newId);
		    statement.setString(2, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername());
		    statement.setBinaryStream(3, inStream, data.length);
		    statement.setTimestamp(4,timestamp);
		    statement.setTimestamp(5,timestamp);
		    // A new row starts with no deletion date.
		    statement.setNull(6, Types.TIMESTAMP);
		}
		else {
		    statement = connection.prepareStatement(
					new StringBuffer().
					append("UPDATE ").append(DatabaseTables.TABLE_OBJECTS).
					append(" SET ").append("Content").
					append(" = ?,").append("DateLastModified").
					append(" = ?").
					append("	WHERE ").append("ObjectID").
					append(" = ?").
					append("	AND ").append("LoginID").append("= ?").toString());

		    statement.setBinaryStream(1, inStream, data.length);
		    statement.setTimestamp(2,timestamp);
		    statement.setString(3, newId);
		    statement.setString(4, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername()); 
		}

		if (statement.executeUpdate() == 0) {
		    throw new InvalidElementIDException("No row matches this DataElement's id and username.");
		}
		// The id is set before the child statement is built, so getInsertStatement and
		// getUpdateStatement can use the new id.
		id = newId;

		if (useInsert) {
		    if(LOG.isDebugEnabled()) {
	    		LOG.debug("Getting child insert statement");
		    }
		    childTableStatement = getInsertStatement(data);
		}
		else {
		    if(LOG.isDebugEnabled()) {
	    		LOG.debug("Getting child update statement");
		    }
		    childTableStatement = getUpdateStatement(data);
		}

		// Subclasses may return null when they have no table of their own to write.
		if (childTableStatement != null) {
		    childTableStatement.executeUpdate();
		}

		// The in-memory length and content change only after the commit succeeds. A failure leaves
		// the previous values in place.
		connection.commit();
		contentLength = data.length;
		// Keeps a private copy, so later changes to the caller's array do not alter the stored
		// content.
		content = (byte[])data.clone();
	    }
	    catch (SQLException sqle) {
		try { connection.rollback(); } catch(SQLException e) {};
		id = previousId;
		throw new JDBCDataFolderException(sqle.getMessage(), sqle);
	    }
	    catch (IOException ioe) {
		try { connection.rollback(); } catch(SQLException e) {};
		id = previousId;
		throw ioe;
	    }
	    finally {
		if (childTableStatement != null) {
		    try { childTableStatement.close(); } catch(SQLException sqle) {};
		}
		if (statement != null) {
		    try { statement.close(); } catch(SQLException sqle) {};
		}
		if (connection != null) {
		    // Autocommit is turned back on before the connection is closed. The connection is
		    // closed after every call, whether it succeeds or fails.
		    try { connection.setAutoCommit(true); } catch(SQLException sqle) {};
		    try { connection.close(); } catch(SQLException sqle) {};

		}
	    }
    	}
    	catch (SQLException sqle) {
		throw new JDBCDataFolderException(sqle.getMessage(), sqle);
    	}
    }

    /**
     * Ids are base-36 counters kept in a single row of CALMEZO_SDSC_Ids. For example, a stored "z"
     * (35) becomes "10" (36). An empty table starts the counter at "1".
     */
    protected String createNewId(Connection connection) throws SQLException {
	Statement statement = null;
	ResultSet resultSet = null;
	String newId;

	try {
	    // An updatable, scrollable result set lets the counter row be changed or inserted in
	    // place.
	    statement = connection.createStatement(
	    ResultSet.TYPE_SCROLL_INSENSITIVE,
	    ResultSet.CONCUR_UPDATABLE);
    	  	
	    resultSet = statement.executeQuery("SELECT ObjectID FROM CALMEZO_SDSC_Ids");

	    newId = null;
	    if (resultSet.next()) {
		String lastId = resultSet.getString(1);
		newId = Long.toString(Long.parseLong(lastId, 36) + 1, 36);

		resultSet.updateString(1, newId);
		resultSet.updateRow();
	    }
	    else {
		resultSet.moveToInsertRow();
		newId = "1";
		resultSet.updateString(1, newId);
		resultSet.insertRow();
	    }
	    // Commits the counter change at once, on the same connection, before the caller writes the
	    // object row.
	    connection.commit();
    	}
    	finally {
	    if (resultSet != null) {
	        try { resultSet.close(); } catch(SQLException sqle) {};
	    }

	    if (statement != null) {
	        try { statement.close(); } catch(SQLException sqle) {};
	    }
	}

	return newId;

    }

    /**
     * Returns the statement for the subclass table, or null if there is none. It is called after
     * the id has been assigned.
     */
    protected abstract PreparedStatement getInsertStatement(byte[] data) throws IOException, SQLException;

    protected abstract PreparedStatement getUpdateStatement(byte[] data) throws IOException, SQLException;


    public byte[] getContent() throws DataFolderException {
	//clone so callers cannot modify the stored content
	return (byte[])content.clone();
    }

    public void remove(boolean isHardDelete) throws IOException {
	// A soft delete is refused when the folder does not support it. The actual removal below
	// always passes true.
	if (!isHardDelete && !getDataFolderConnection().getDataFolder().supportsSoftDelete()) {
	    throw new JDBCDataFolderException("Operation not supported. See DataFolder.supportsSoftDelete()");
	}

	if (id == null) {
		throw new InvalidElementIDException("DataElement does not have an Id.");
	}

	// The element is closed, and so unregistered, before its row is removed.
	close();

	getDataFolderConnection().remove(id, true);

	contentLength = 0;
	content = AbstractDataElement.EMPTY_BYTE_ARRAY;
	// After removal the element has no id, so a later setContent inserts a new row.
	id = null;
    }

    public void archive() throws IOException {
	throw new OperationNotSupportedException("Operation not supported. See DataFolder.supportArchive()");
    }


    /**
     * Closes this DataElement and unregisters it
     * from its DataFolderConnection.
     **/
    public synchronized void close() {
	super.close();
	((JDBCDataFolderConnection) getDataFolderConnection()).unregister(this);
    }

}
