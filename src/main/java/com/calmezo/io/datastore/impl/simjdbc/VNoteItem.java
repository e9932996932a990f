package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VNoteItem extends JDBCDataElement {
	// Hex digits used for encoding single bytes
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final String CRLF = "\r\n";
	
	// Quoted printable constants
	private static final String QP_CRLF = "=0D=0A";
	private static final String QP_LINE_BREAK = "=";
	private static final int QP_LOL = 76; // Quoted printable spec. line limit
	private static final char WS = ' ';
	public static final char TAB = 9; 
	private static final String QP_CR = "=0D";
	
	private static final Log LOG = LogManager.getLog("VNoteItem");

	public static final String Subject = "Subject";
	String m_subject = null;
	
	public VNoteItem(ResultSet resultset, JDBCDataFolderConnection getPrivateDataFolder) throws SQLException
	{
		super(resultset,getPrivateDataFolder);
	}
	public VNoteItem(DataFolderConnection connection)
	{
		super(connection);
	}
	protected PreparedStatement getInsertStatement(byte[] data)
	throws IOException, SQLException
	{
		PreparedStatement statement = null;
		java.io.InputStream stream = new java.io.ByteArrayInputStream(data);

		// This is the name of the table to be inserted into.
		String tablename = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();

		// Get the database connection
		Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();

		// Parse the vnote content.
		VNoteItem.this.parseVNote(data, null, "text/x-vnote");
		
		// Create the statement
		statement = connection.prepareStatement("INSERT INTO " + tablename + 
				" (" + "ObjectID" + "," + "LoginID" + "," + VNoteItem.Subject + " )"
 		+ " VALUES (?, ?, ?)");
		
		
		// id comes from the element and must be set before the statement is built.
		statement.setString(1,id);
		statement.setString(2, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());
		
		// A null subject means parsing failed on the charset; the column is then written as SQL
		// NULL.
		if (m_subject == null)
			statement.setNull(3,java.sql.Types.VARCHAR);
		else
			statement.setString(3,m_subject);
		
	
		return statement;
	}

	protected PreparedStatement getUpdateStatement(byte[] data)
	throws IOException, SQLException
	{
		// Much the same as getInsertStatement but we have to construct update statement with field names and have a WHERE clause

		PreparedStatement statement = null;
		java.io.InputStream stream = new java.io.ByteArrayInputStream(data);

		// This is the name of the table to be inserted into.
		String tablename = ((JDBCDataFolder)getDataFolderConnection().getDataFolder()).getTableName();

		// Get the database connection
		Connection connection = ((JDBCDataFolderConnection)getDataFolderConnection()).getConnection();
		
		// Parse the vnote content.
		VNoteItem.this.parseVNote(data, null, "text/x-vnote");
		
		// Create the statement
		statement = connection.prepareStatement("UPDATE " + tablename + " SET " + VNoteItem.Subject +" = ?"
		+ " WHERE " + "ObjectID" + " = ?" + " AND " + "LoginID" + "= ?");	
		
		if (m_subject == null)
			statement.setNull(1,java.sql.Types.VARCHAR);
		else
			statement.setString(1,m_subject);
			
		statement.setString(2, id);
		statement.setString(3, ((JDBCDataFolderConnection)getDataFolderConnection()).getUsername());
	
		return statement;
		
	}
	void parseVNote(byte[] data, String charset, String mimeType)
	{
		
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		StringBuffer strBuf = new StringBuffer();
		int length = inStream.available();		
		
		String _value = null;
		
		for (int i = 0; i < length; i++) {
			// Each byte is widened to a char on its own, so multi-byte text is only rebuilt by the
			// UTF-8 decode of the quoted printable result below.
			strBuf.append((char)inStream.read());
		}
	
		int bodyIndex = 0;
		int endIndex = 0;
		String sBody = null;
		
		// A BODY match at index 0 falls to the else branch, so the whole content becomes the
		// subject.
		bodyIndex = strBuf.indexOf("BODY");
		if (bodyIndex > 0) {
			// find the first ":" after BODY
			bodyIndex = strBuf.indexOf(":", bodyIndex);
			// find the first "\n" after BODY, following lines folded with a soft line break
			endIndex = strBuf.indexOf("\n", bodyIndex);
			while (endIndex >= 0 && strBuf.substring(bodyIndex, endIndex).trim().endsWith(QP_LINE_BREAK))
				endIndex = strBuf.indexOf("\n", endIndex + 1);
			// a BODY on the last line runs to the end of the content
			if (endIndex < 0) endIndex = strBuf.length();
			// a CRLF line end leaves its "\r" out of the body too
			if (endIndex > 0 && strBuf.charAt(endIndex - 1) == '\r') endIndex--;
			// sBody will be the string between those index, but remember to escape out the leading ":" and trailing "\n"
			sBody = strBuf.substring((bodyIndex + 1), endIndex).replaceAll("=\r?\n", "");			
		} else {
			sBody = strBuf.toString();
		}
		try {
			// The BODY value is stored as the subject column; insert and update both read
			// m_subject after this parse.
			m_subject = decodeQuotedPrintable(sBody, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Fail in decoding VNOTE");
		}
	
	}
	/**
	 * Decode bytes from a quoted printable string.
	 * @param s String
	 */		
    public static byte[] decodeQuotedPrintable(String s) {
    	// Decodes with a three-state machine: 0 copies chars, 1 holds the high hex digit after
    	// '=', 2 emits the byte. Example: "A=3D" yields bytes 'A', 0x3D.
    	ByteArrayOutputStream sb = new ByteArrayOutputStream( s.length());
    	int state = 0;
    	char[] hx = new char[2];
    	int max = s.length();
    	for (int i = 0; i < max; i++) {
    	    char c = s.charAt(i);
    	    switch (state) {
    	    	case 0:
	   			if (c == '=')
	   			    state = 1;
	   			else 
	   			    sb.write(c);
	   			break;
    	    	case 1:
	   			hx[0] = c;
	   			state = 2;
	   			break;
    	    	case 2:
	   			hx[1] = c;
	   			sb.write(hex2byte(hx[0], hx[1]));
	   			state = 0;
	   			break;
    	    	default:
    	    		throw new RuntimeException("Failed to decode QuotedPrintable. Wrong state.");
    	    }
	    }
    	// A trailing "=" or "=X" leaves state 1 or 2 at the end and is silently dropped.
    	return sb.toByteArray();
    }

	 /**
	 * Decode a quoted printable string into a String using the given charset,
	 * or the platform default charset if none is given.
	 *
	 * @param value String
	 * @param charset String
	 */
	public static String decodeQuotedPrintable(String value, String charset) throws UnsupportedEncodingException{
		if (charset == null)
			value = new String (decodeQuotedPrintable(value));
		else
			value = new String (decodeQuotedPrintable(value), charset);
		return value;
	}
    /**
     * Encode a single byte as hex.
     * @param b int
     * @return String
     */
    static String byte2hex(int b){
    	// Only the low 8 bits of b are used; 0x1AB gives "AB".
    	return new String (new char[] { HEX_DIGITS[(b & 0x0F0) >> 4], HEX_DIGITS[b & 0x0F] });
    }

    /**
     * Decode a single hex character.
     * @param highChar char
     * @param lowChar char
     * @return byte
     */
    static byte hex2byte(char highChar, char lowChar){
    	int k;

    	if (highChar >= '0' && highChar <= '9') k = highChar-'0';
    	else if (highChar >= 'A' && highChar <= 'F') k = highChar-'A'+10;
    	else if (highChar >= 'a' && highChar <= 'f') k = highChar-'a'+10;
    	else k = 0;
    	k = k << 4;

    	if (lowChar >= '0' && lowChar <= '9') k = k + (lowChar-'0');
    	else if (lowChar >= 'A' && lowChar <= 'F') k = k + (lowChar-'A'+10);
    	else if (lowChar >= 'a' && lowChar <= 'f') k = k + (lowChar-'a'+10);

    	// Masking keeps the result in 0..255 before narrowing; values above 127 become negative
    	// bytes.
    	return (byte)(k & 0x0FF);
    }
}
