/*
 * Writes an email element as one row keyed by ObjectID and by the connection's user name in
 * LoginID, storing the raw bytes as a binary stream in the Subject column. Reading, the id and the
 * folder connection come from JDBCDataElement; this class only builds the prepared insert and
 * update statements.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An email stored in the email folder's table. Like NoteItem, the whole content goes into the
 * Subject column, which is the column FindEmailQuery compares.
 */
public class EmailItem extends JDBCDataElement {

	public static final String Subject = "Subject";

	public EmailItem(ResultSet rs, JDBCDataFolderConnection dataFolderConnection) throws SQLException {
		super(rs, dataFolderConnection);
	}

	public EmailItem(DataFolderConnection dataFolderConnection) {
		super(dataFolderConnection);
	}

	protected PreparedStatement getInsertStatement(byte[] data) throws IOException, SQLException {
		String tablename = ((JDBCDataFolder) getDataFolderConnection().getDataFolder()).getTableName();
		Connection con = ((JDBCDataFolderConnection) getDataFolderConnection()).getConnection();

		// The table name is spliced into the SQL, while the three values are bound in the column
		// order ObjectID, LoginID, Subject.
		PreparedStatement stmt = con.prepareStatement("INSERT INTO " + tablename + " (ObjectID,LoginID," + EmailItem.Subject + " ) VALUES (?, ?, ?)");
		stmt.setString(1, id);
		stmt.setString(2, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername());
		stmt.setBinaryStream(3, new ByteArrayInputStream(data), data.length);
		return stmt;
	}

	protected PreparedStatement getUpdateStatement(byte[] data) throws IOException, SQLException {
		String tablename = ((JDBCDataFolder) getDataFolderConnection().getDataFolder()).getTableName();
		Connection con = ((JDBCDataFolderConnection) getDataFolderConnection()).getConnection();

		// Only the row whose ObjectID and LoginID both match is changed, so another user's row
		// with the same id stays untouched.
		PreparedStatement stmt = con.prepareStatement("UPDATE " + tablename + " SET " + EmailItem.Subject + " = ? WHERE ObjectID = ? AND LoginID= ?");
		stmt.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
		stmt.setString(2, id);
		stmt.setString(3, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername());
		return stmt;
	}
}
