/*
 * Keeps one row of a folder's table in memory: the row id and the content bytes. Loading copies
 * column 3 of a query row, and setContent writes an UPDATE when an id exists or an INSERT with a
 * newly generated id otherwise, and updates the in-memory copy only after the database accepts the
 * write. New ids come from a base-36 counter kept in the SDSC_Ids table. Removal goes through the
 * folder connection and resets the element to the empty state, and close also unregisters the
 * element from its folder connection.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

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

public class AccessDataElement extends AbstractDataElement {
  /**
   * Null until the element has been stored once; setContent uses it to choose between UPDATE and
   * INSERT.
   */
  protected String id;
  protected long contentLength;
  protected byte[] content;
  
  /**
   * Reads the id from column 1 and the content from column 3 of the current row.
   */
  public AccessDataElement(ResultSet resultSet, AccessDataFolderConnection dataFolderConnection) throws SQLException {
    super(dataFolderConnection);
    this.content = EMPTY_BYTE_ARRAY;
    id = resultSet.getString(1);
    InputStream inStream = resultSet.getBinaryStream(3);

    // A null column leaves the content empty and the length at zero.
    if (inStream != null) {
      try {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int bytesRead = 0;
        int count = 0;
        byte[] tmpBuf = new byte[1024];
        while((bytesRead = inStream.read(tmpBuf)) != -1) {
          outStream.write(tmpBuf, 0, bytesRead);
          count += bytesRead;
        }
  
        content = outStream.toByteArray();
        contentLength = content.length;
      } catch (IOException ioe) {
        ioe.printStackTrace();
        // Read failures are rethrown as SQLException, so callers deal with one exception type.
        throw new SQLException(ioe.getMessage());
      }
    }
  }
  
  public AccessDataElement(DataFolderConnection dataFolderConnection) {
    super(dataFolderConnection);
    content = EMPTY_BYTE_ARRAY;
  }

  public String getId() {
    return id;
  }
  
  /**
   * The remote id is looked up through the folder connection by local id, so an element that was
   * never stored has none.
   */
  public String getRemoteId() throws IOException {
    if (id == null) {
      throw new InvalidElementIDException("This DataElement does not have a local id yet.");
    }
    return ((AccessDataFolderConnection) getDataFolderConnection()).getRemoteId(id);
  }
  
  public long getContentLength() {
    return contentLength;
  }

  /**
   * Opens a connection per call and closes it in the finally block; SQL errors from the statement
   * and from closing are both wrapped as AccessDataFolderException.
   */
  public void setContent(byte[] data) throws IOException {
    String tablename = ((AccessDataFolder) getDataFolderConnection().getDataFolder()).getTableName();
    try {
      Connection connection = ((AccessDataFolderConnection) getDataFolderConnection()).getConnection();
      try {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        PreparedStatement statement = null;
        String newId = id;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
  
        // Updates only the row that matches both the id and the connection's user name.
        if (id != null) {        
          statement = connection.prepareStatement(
              new StringBuffer("UPDATE ").append(tablename)
                  .append(" SET ").append("content").append(" = ?,")
                  .append("lastModified").append(" = ?")
                  .append(" WHERE ").append("id").append(" = ?")
                  .append(" AND ").append("username").append("= ?").toString());
          statement.setBinaryStream(1, inStream, data.length);
          statement.setTimestamp(2, timestamp);
          statement.setString(3, newId);
          statement.setString(4, ((AccessDataFolderConnection) getDataFolderConnection()).getUsername());
        } else {
          // Positional insert: id, user name, content, two copies of the same timestamp, and a
          // null timestamp in column 6.
          statement = connection.prepareStatement(
              new StringBuffer("INSERT INTO ").append(tablename)
                  .append(" VALUES (?, ?, ?, ?, ?, ?)").toString());
          newId = createNewId(connection);
          statement.setString(1, newId);
          statement.setString(2, ((AccessDataFolderConnection) getDataFolderConnection()).getUsername());
          statement.setBinaryStream(3, inStream, data.length);
          statement.setTimestamp(4, timestamp);
          statement.setTimestamp(5, timestamp);
          statement.setNull(6, Types.TIMESTAMP);
        }
    
        // With UPDATE, zero rows means no row had this id for this user.
        if (statement.executeUpdate() == 0) {
          throw new InvalidElementIDException("No row matches this DataElement's id and username.");
        }
        
        // State changes only after a successful write; the clone keeps later changes to the
        // caller's array out of the stored content.
        contentLength = data.length;
        content = (byte[]) data.clone();
        id = newId;
      } catch (SQLException e) {
        throw new AccessDataFolderException(e.getMessage(), e);
      } finally {
        connection.close();
      }
    } catch (SQLException e) {
      throw new AccessDataFolderException(e.getMessage(), e);
    }
  }

  
  /**
   * Reads the single counter row from SDSC_Ids, adds one in base 36 and writes it back through the
   * updatable result set; for example "z" (35) becomes "10" (36), and an empty table gets the row
   * "1".
   */
  protected String createNewId(Connection connection) throws SQLException {
    Statement statement;
    ResultSet resultSet;
    statement = connection.createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, 
        ResultSet.CONCUR_UPDATABLE);
    resultSet = statement.executeQuery("SELECT id FROM SDSC_Ids");
    String newId = null;
    if (resultSet.next()) {
      String lastId = resultSet.getString(1);
      newId = Long.toString(Long.parseLong(lastId, 36) + 1, 36);
      resultSet.updateString(1, newId);
      resultSet.updateRow();
    } else {
      resultSet.moveToInsertRow();
      newId = "1";
      resultSet.updateString(1, newId);
      resultSet.insertRow();
    }
    resultSet.close();    
    
    return newId;
  }

  /**
   * Returns a copy so callers cannot change the cached bytes.
   */
  public byte[] getContent() throws DataFolderException {
   return (byte[]) content.clone();
  }

  /**
   * A soft delete is rejected when the folder does not support it, and any call that gets past
   * that check passes true to the connection's remove.
   */
  public void remove(boolean isHardDelete) throws IOException {
    if (!isHardDelete && !(getDataFolderConnection().getDataFolder().supportsSoftDelete())) {
      throw new AccessDataFolderException("Operation not supported. See DataFolder.supportsSoftDelete()");
    }

    if (id == null) {
      throw new InvalidElementIDException("DataElement does not have an Id.");
    }
    
    // Open streams are closed first and the element is unregistered before the row is removed.
    close();
    getDataFolderConnection().remove(id, true);
    
    // Resets to the state of a never-stored element, so a later setContent inserts a new row.
    contentLength = 0;
    content = EMPTY_BYTE_ARRAY;
    id = null;
  }

  public void archive() throws IOException {
    throw new OperationNotSupportedException("Operation not supported. See DataFolder.supportArchive()");
  }
  
  /**
   * Beyond closing streams, removes this element from its folder connection's bookkeeping.
   */
  public synchronized void close() {
    super.close();
    ((AccessDataFolderConnection) getDataFolderConnection()).unregister(this);
  }

}
