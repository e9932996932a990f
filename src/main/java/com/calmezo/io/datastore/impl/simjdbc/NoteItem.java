package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * A
 * <code>NoteItem</code> represents an note stored in a JDBC compliant
 * database. This class provides methods for reading the data fields, notes, and properties of an
 * note.
 * </p>
 */
public class NoteItem extends JDBCDataElement {
	private static final Log LOG = LogManager.getLog("NoteItem");
	
	public static final String Subject = "Subject";

	
	private String m_subject = null;

	/**
	 * <p>
	 * Creates a
	 * <code>NoteItem</code> with the data in the current row of the specified
	 * {@link ResultSet}.
	 * </p>
	 * 
	 * @param rs
	 *            the result set containing the note information
	 * @exception SQLException
	 *                thrown if an error occurs while retrieving the note information from
	 *                the {@link ResultSet}
	 */
	public NoteItem(ResultSet rs, JDBCDataFolderConnection dataFolderConnection) throws SQLException {
		// The ResultSet must already be positioned on the row to read.
		super(rs, dataFolderConnection);
	}

	public NoteItem(DataFolderConnection dataFolderConnection) {
		super(dataFolderConnection);
	}

	protected PreparedStatement getInsertStatement(byte[] data) throws IOException, SQLException {
		PreparedStatement stmt = null;
		// note data are stored as one large byte stream
		ByteArrayInputStream is = new ByteArrayInputStream(data);

		// get the table name and the connection from the current DataFolderConnection
		String tablename = ((JDBCDataFolder) getDataFolderConnection().getDataFolder()).getTableName();
		Connection con = ((JDBCDataFolderConnection) getDataFolderConnection()).getConnection();

		// Runs before binding so the subject is refreshed from the same bytes that are written.
		parseNote(data, null, "text/plain");

		// The placeholder order is ObjectID, LoginID, Subject, matching the bindings below.
		stmt = con.prepareStatement(new StringBuffer().append("INSERT INTO ").append(tablename).append(" (").append(
				"ObjectID").append(",").append("LoginID").append(",").append(
				NoteItem.Subject).append(" )").append(" VALUES (?, ?, ?)").toString());

		// the element id and the user name come first, followed by the note data
		stmt.setString(1, id);
		stmt.setString(2, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername());
		// The subject column receives the raw bytes, not the decoded string kept in the subject
		// field.
		stmt.setBinaryStream(3, is, data.length);

		return stmt;
	}

	protected PreparedStatement getUpdateStatement(byte[] data) throws IOException, SQLException {
		PreparedStatement stmt = null;
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		String tablename = ((JDBCDataFolder) getDataFolderConnection().getDataFolder()).getTableName();
		Connection con = ((JDBCDataFolderConnection) getDataFolderConnection()).getConnection();

		parseNote(data, null, "text/plain");

		// The WHERE clause also matches LoginID, so a note with the same id belonging to another
		// user is not changed.
		stmt = con.prepareStatement(new StringBuffer().append("UPDATE ").append(tablename).append(" SET ").append(
				NoteItem.Subject).append(" = ?").append(" WHERE ").append("ObjectID").append(
				" = ?").append(" AND ").append("LoginID").append("= ?").toString());

		stmt.setBinaryStream(1, is, data.length);
		stmt.setString(2, id);
		stmt.setString(3, ((JDBCDataFolderConnection) getDataFolderConnection()).getUsername());

		return stmt;
	}

	/**
	 * Each byte becomes one char, so multi-byte UTF-8 text is not decoded; the charset and
	 * mimeType arguments do not affect the result.
	 */
	private void parseNote(byte[] data, String charset, String mimeType) {
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		int done = inStream.available();
		
		StringBuffer sb = new StringBuffer();
		for ( int ii =0; ii<done; ii++ ) {
			sb.append((char)inStream.read());
		}
		m_subject = sb.toString();
	}
}
