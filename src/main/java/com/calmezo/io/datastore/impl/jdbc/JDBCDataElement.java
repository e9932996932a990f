package com.calmezo.io.datastore.impl.jdbc;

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
 * Abstract JDBC implementation of the {@link DataElement}interface. Subclasses
 * supply the child table insert and update statements through
 * {@link #getInsertStatement(byte[])} and {@link #getUpdateStatement(byte[])}.
 */
public abstract class JDBCDataElement extends AbstractDataElement {

  /**
  * The local_id of the object
  */
  protected String id;

  /**
  * the contentLength of the object
  */
  protected long contentLength;

  /**
  * the content of this object
  */
  protected byte[] content = AbstractDataElement.EMPTY_BYTE_ARRAY;

	/**
	 * Logger
	 */
	private static final Log LOG = LogManager.getLog("JDBC-JDBCDataElement");

  /**
   * For an existing object
   */
  protected JDBCDataElement(ResultSet resultSet, JDBCDataFolderConnection dataFolderConnection) throws SQLException {
    // Expects the result set to be positioned on a row with ObjectID in column 1 and the content
    // in column 3.
    super(dataFolderConnection);

    this.id = resultSet.getString(1);

    // The whole content is copied into memory in 1 KB reads. A NULL content column leaves content
    // empty and contentLength at 0.
    InputStream inStream = resultSet.getBinaryStream(3);
    if (inStream != null) {
      try {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int in = 0;
        int count = 0;
        byte[] tmpBuf = new byte[1024];
        while ((in = inStream.read(tmpBuf)) != -1) {
          outStream.write(tmpBuf, 0, in);
          count = count + in;
        }

        this.content = outStream.toByteArray();
        this.contentLength = this.content.length;

      } catch (IOException ioe) {
        ioe.printStackTrace();
        // Read errors surface as SQLException, matching the constructor's declared exception.
        throw new SQLException(ioe.getMessage());
      }
    }
  }

  /**
   * For a new object
   */
  protected JDBCDataElement(DataFolderConnection dataFolderConnection) {
    super(dataFolderConnection);
  }

  // JDBCDataElement methods //


  static String getId(ResultSet resultSet) {
    // Looks up the column by the name ObjectID. Any SQLException, such as a missing column, yields
    // null instead.
    if (resultSet == null) { throw new IllegalArgumentException(); }

    String id = null;
    try {
      id = resultSet.getString("ObjectID");
    } catch (SQLException sqle) {
      // no id available, null is returned
    }

    return id;
  }

  /**
   * @see com.calmezo.io.datastore.DataElement#getId()
   */
  public String getId() {
    return (this.id);
  }

  /**
  * @see com.calmezo.io.datastore.DataElement#getRemoteId()
  */
  public String getRemoteId() throws IOException {
    // A new element has no id until its first successful setContent.
    if (this.id == null) { throw new InvalidElementIDException("This DataElement does not have a local id yet."); }

    return (getDataFolderConnection().getRemoteId(this.id));
  }

  /**
  * @see com.calmezo.io.datastore.DataElement#getContentLength()
  */
  public long getContentLength() {
    return (this.contentLength);
  }

  /**
  * @see com.calmezo.io.datastore.DataElement#setContent(byte[])
  */
  public void setContent(byte[] data) throws IOException {
    // Writes the objects row and the subclass child row in one transaction. It inserts when there
    // is no id yet and otherwise updates by ObjectID and LoginID. content and contentLength change
    // only after the commit.
    Connection connection = null;
    try {
		connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();
		PreparedStatement stmt = null;
		PreparedStatement childTableStmt = null;
		String previousId = this.id;
		try {
		InputStream inStream = new ByteArrayInputStream(data);
		
        connection.setAutoCommit(false);
    	String newId = this.id; // new id if we're doing an insert
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    	boolean useInsert = this.id == null; // insert if we have no id yet, update if we have one
    	if (useInsert) {
			// createNewId commits on this connection, so the counter increment is committed before
			// the objects insert runs. A later failure leaves that id used up.
			newId = createNewId(connection);
			
			String sql = "INSERT INTO " + DatabaseTables.TABLE_OBJECTS
			  + " (" + "ObjectID"
			  + "," + "LoginID"
			  + "," + "Content"
			  + "," + "DateCreated"
			  + "," + "DateLastModified"
			  + "," + "DateDeleted" + " ) VALUES (?, ?, ?, ?, ?, ?)";
			
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, newId);
			stmt.setString(2, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());
			stmt.setBinaryStream(3, inStream, data.length);
			// On insert, the created and last-modified times share one timestamp. DateDeleted
			// starts as NULL.
			stmt.setTimestamp(4, timestamp);
			stmt.setTimestamp(5, timestamp);
			stmt.setNull(6, Types.TIMESTAMP);
		} else {
			String sql = "UPDATE " + DatabaseTables.TABLE_OBJECTS + " SET " 
			  + "Content" + " = ?,"
			  + "DateLastModified" + " = ?"  
			  + "\tWHERE " + "ObjectID" + " = ?" 
			  + "\tAND " + "LoginID" + "= ?";
			
			stmt = connection.prepareStatement(sql);
			stmt.setBinaryStream(1, inStream, data.length);
			stmt.setTimestamp(2, timestamp);
			stmt.setString(3, newId);
			stmt.setString(4, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());
		}

        if (stmt.executeUpdate() == 0) {
          throw new InvalidElementIDException("No row matches this DataElement's id and username.");
        }
        // Set before the child statement is built, because subclasses bind this.id in it.
        this.id = newId;
        
        if (useInsert) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting child insert statement");
			}
        	childTableStmt = getInsertStatement( data ); // this may be NULL if you don't need a child table insert.        	
        } else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting child update statement");
			}
        	childTableStmt = getUpdateStatement( data ); // this may be NULL if you don't need a child table update       	
        }
        
        // A subclass returns null when no child-table row is needed.
        if (childTableStmt != null) {
          childTableStmt.executeUpdate();
        }

        connection.commit();

        this.contentLength = data.length;
        // Stores a copy so that later changes to the caller's array do not alter the stored
        // content.
        this.content = (byte[])data.clone();
			
		} catch (SQLException sqle) {
		  try { connection.rollback(); } catch ( SQLException rbe ) {}
		  this.id = previousId;
		  throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		} catch (IOException ioe) {
		  try { connection.rollback(); } catch ( SQLException rbe ) {}
		  this.id = previousId;
		  throw ioe;
		} finally {
		  if (childTableStmt != null) {
			try {
			  childTableStmt.close();
			} catch (SQLException sqle) {
			}
		  }
	
		  if (stmt != null) {
			try {
			  stmt.close();
			} catch (SQLException sqle) {
			}
		  }
	
		  if (connection != null) {
		    // Autocommit is switched back on before closing, whatever the outcome.
		    try { connection.setAutoCommit( true ); } catch ( SQLException sqle ) {}
			try {
			  connection.close();
			} catch (SQLException sqle) {
			}
		  }
		}
    } catch (SQLException sqle) {
	  throw new JDBCDataFolderException(sqle.getMessage(), sqle);
	}
  }

  /**
   * Creates a new id value for a row to be inserted into the Objects table
   */
  protected String createNewId(Connection connection) throws SQLException {
	// Ids are base-36 strings held in the single-row table CALMEZO_SDSC_Ids. An empty table gets
	// "1". This method commits the given connection, including anything already pending on it. It
	// needs a scrollable, updatable result set.
	Statement stmt = null;
	ResultSet resultSet = null;
	try {
		stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		String sql = "SELECT ObjectID FROM CALMEZO_SDSC_Ids";
		resultSet = stmt.executeQuery(sql);
		
		String newId = null;
		
		if (resultSet.next()) {
			String currentId = resultSet.getString(1);
			
			// For example, "z" is 35, plus 1 is 36, which is stored as "10".
			newId = Long.toString(Long.parseLong(currentId, 36) + 1, 36);
			
			resultSet.updateString(1, newId);
			resultSet.updateRow();
		} else {
			resultSet.moveToInsertRow();
			
			newId = "1";
			
			resultSet.updateString(1, newId);
			resultSet.insertRow();
		}
		
		connection.commit();
		
		return(newId);
	} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException sqle) {
					//not a problem
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					//not a problem
				}
			}
		}
  }    
  
  /**
  * @see com.calmezo.io.datastore.DataElement#getContent()
  */
  public byte[] getContent() throws DataFolderException {
    byte[] result = null;

    // Returns a copy, so callers cannot change the stored bytes.
    result = (byte[])this.content.clone();

    return (result);
  }

  /**
  * @see com.calmezo.io.datastore.DataElement#remove( boolean )
  */
  public void remove( boolean isHardDelete ) throws IOException {
    // A soft delete is refused unless the folder supports it.
    if (( !isHardDelete ) && !getDataFolderConnection().getDataFolder().supportsSoftDelete()) { throw new JDBCDataFolderException("Operation not supported. See DataFolder.supportsSoftDelete()"); }

    if (this.id == null) { throw new InvalidElementIDException("DataElement does not have an Id."); }

    // The element is unregistered before its row is removed. Afterwards id is null, so getRemoteId
    // and remove throw InvalidElementIDException.
    close();

    getDataFolderConnection().remove(this.id, isHardDelete);

    // unset member variables

    this.contentLength = 0;
    this.content = AbstractDataElement.EMPTY_BYTE_ARRAY;
    this.id = null;
  }

  /**
  * @see com.calmezo.io.datastore.DataElement#archive()
  */
  public void archive() throws IOException {
    throw new OperationNotSupportedException("Operation not supported. See DataFolder.supportArchive()");
  }

  /**
  * @see com.calmezo.io.datastore.DataElement#close()
  */
  public synchronized void close() {
    // Pairs with the register call made when the folder connection creates the element.
    super.close();
    ((JDBCDataFolderConnection)getDataFolderConnection()).unregister(this);
  }

  /**
  * return a child insert statement for this type of object
  */
  protected abstract PreparedStatement getInsertStatement( byte[] data ) throws IOException, SQLException;

  /**
  * return a child update statement for this type of object
  */
  protected abstract PreparedStatement getUpdateStatement( byte[] data ) throws IOException, SQLException;

}
