package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads notes straight from the notes tables over JDBC and writes them through the "notes" or
 * "vnotes" data folders, encoding vNote bodies as Quoted-Printable.
 */
public class NoteAccess {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
			'B', 'C', 'D', 'E', 'F' };

	private static final String CRLF = "\r\n"; //$NON-NLS-1$

	private static final String QP_CRLF = "=0D=0A"; //$NON-NLS-1$

	private static final String QP_LINE_BREAK = "="; //$NON-NLS-1$

	private static final int QP_LOL = 76; // Quoted-Printable max line length

	private static final char WS = ' ';

	public static final char TAB = '\t';

	private static final String QP_CR = "=0D"; //$NON-NLS-1$
	
	public static final String ObjectID = "ObjectID";
	
	public static final String Subject = "Subject";

	private Connection connection = null;

	private JDBCDataStoreConnection ds = null;

	 DataFolderConnection dataFolderConnection = null;

	public NoteAccess(JDBCDataStoreConnection conn) {

		this.ds = conn;

	}

	/**
	 * Delete an note from the back end store.
	 * 
	 * @param noteId
	 *            The local id of the note to delete
	 */
	public void deleteNote(String noteId) {
		// A null id is ignored; errors are printed and not rethrown, so callers cannot tell
		// whether the delete happened.
		if (noteId != null) {
			try {
				DataFolder dataFolder = ds.getFolder("notes");
				dataFolderConnection = dataFolder.openDataFolderConnection();
				if (dataFolderConnection != null) {
					dataFolderConnection.remove(noteId, true);
				}
			} catch (DataStoreException dse) {
				dse.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (dataFolderConnection != null) {
					dataFolderConnection.close();
				}
			}
		}

	}

	/**
	 * Returns one Hashtable per non-deleted note of the current user; a failed query throws
	 * a RuntimeException, as UserAccess.getUsers does.
	 */
	public Vector getnotes(String sortType, String orderDirection, String noteEncoding) {
		Vector notes = new Vector();
		try {
			connection = ds.getConnection();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			String notesTable = null;
			// Only "text/plain" reads the plain notes table; any other encoding reads the vNote
			// table, and a null encoding throws NullPointerException.
			if (noteEncoding.equals("text/plain")) {
				notesTable = DatabaseTables.TABLE_NOTES;
			} else {
				notesTable = DatabaseTables.TABLE_VNOTES;
			}
			String sqlStatement = new StringBuffer().append("SELECT * FROM ")
					.append(notesTable).append(",")
					.append(DatabaseTables.TABLE_OBJECTS).append(" WHERE ")
					.append(notesTable)
					.append(".").append(
							"LoginID")
					.append("= '").append(
							ds.escapeSQLString(connection,
									ds.getUsername())).append("'")
					.append(" AND ").append(
							DatabaseTables.TABLE_OBJECTS).append(".")
					.append(
							"DateDeleted")
					.append(" IS NULL").append(" AND ")
					.append(
							DatabaseTables.TABLE_OBJECTS).append(".")
					.append(
							"ObjectID").append(
							"=").append(notesTable).append(".").append(
							"ObjectID").toString();

			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(sqlStatement);
			while (resultSet.next()) {
				Hashtable noteT = new Hashtable();

				// Hashtable rejects null values, so a null column leaves its key absent instead of
				// being stored.
				if (resultSet.getString(ObjectID) != null) {
					noteT.put(ObjectID, resultSet.getString(ObjectID));
				}
				if (resultSet.getString(Subject) != null) {
					noteT.put(Subject, resultSet.getString(Subject));

				}
				
				notes.add(noteT);
			}

			connection.close();
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}

		return notes;
	}

	public void closenote() {
	}

	public Hashtable getnoteItem(String entryID, String noteEncoding) {

		Hashtable<String, String> noteT = new Hashtable();

		String notesTable = null;
		if (noteEncoding.equals("text/plain")) {
			notesTable = DatabaseTables.TABLE_NOTES;
		} else {
			notesTable = DatabaseTables.TABLE_VNOTES;
		}

		try {
			connection = ds.getConnection();
		} catch (Exception e) {

		}
		try {

			String sqlStatement = new StringBuffer().append("SELECT * FROM ")
					.append(notesTable).append(" WHERE ").append("ObjectID").append("= ?")
						.toString();

			PreparedStatement statement = connection.prepareStatement(sqlStatement);
			statement.setString(1, entryID);
			ResultSet resultSet = statement.executeQuery();

			// If several rows share the id, later rows overwrite the values from earlier ones;
			// with no row an empty table is returned.
			while (resultSet.next()) {

				if (resultSet.getString(ObjectID) != null) {
					noteT.put(ObjectID, resultSet.getString(ObjectID));
				}
				if (resultSet.getString(Subject) != null) {
					noteT.put(Subject, resultSet.getString(Subject));

				}

			}

			connection.close();

		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}

		return noteT;
	}

	public boolean updatenote(Hashtable noteT) {
		return noteToNote(noteT);
	}

	private boolean noteToNote(Hashtable noteItem) {
		try {
			DataFolder dataFolder = ds.getFolder("notes");
			dataFolderConnection = dataFolder.openDataFolderConnection();
			if (dataFolderConnection != null) {
				DataElement noteD = null;
				String noteId = null;
				String noteSubject = null;
				noteId = (String) noteItem.get(ObjectID);
				// A missing ObjectID creates a new element; otherwise the existing note with that
				// id is overwritten.
				if (noteId == null) {
					noteD = dataFolderConnection.createDataElement();
				} else {
					noteD = dataFolderConnection.get(noteId);
				}

				noteSubject = (String) noteItem.get(Subject);
	
				// The subject is stored as UTF-8 bytes; a missing Subject throws
				// NullPointerException, which is not caught here.
				noteD.setContent(noteSubject.getBytes("UTF-8"));
		
				noteD.close();
			}
		} catch (DataStoreException dse) {
			dse.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} finally {
			if (dataFolderConnection != null) {
				dataFolderConnection.close();
			}
		}
		// Returns false when an error was caught and printed, true otherwise.
		return true;
	}

	public boolean updatevNote(Hashtable noteT) {
		return noteTovNote(noteT);
	}

	private boolean noteTovNote(Hashtable noteItem) {
		StringBuffer vNote = new StringBuffer();
		// The body is written as a vNote 1.1 with a Quoted-Printable UTF-8 BODY property, closed
		// by END:VNOTE below.
		vNote.append("BEGIN:VNOTE" + CRLF + "VERSION:1.1" + CRLF + "BODY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
		try {
			DataFolder dataFolder = ds.getFolder("vnotes");
			dataFolderConnection = dataFolder.openDataFolderConnection();
			if (dataFolderConnection != null) {
				DataElement noteD = null;
				String noteId = null;
				String noteSubject = null;
				noteId = (String) noteItem.get(ObjectID);
				if (noteId == null) {
					noteD = dataFolderConnection.createDataElement();
				} else {
					noteD = dataFolderConnection.get(noteId);
				}

				noteSubject = encodeQuotedPrintable((String) noteItem.get(Subject),"UTF-8");
				vNote.append(noteSubject);
				
				vNote.append(CRLF+"END:VNOTE"+CRLF);
				noteD.setContent(vNote.toString().getBytes("UTF-8"));
		 
				noteD.close();
			}
		} catch (DataStoreException dse) {
			dse.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} finally {
			if (dataFolderConnection != null) {
				dataFolderConnection.close();
			}
		}
		return true;
	}

	public static String encodeQuotedPrintable (String string, String charset) throws UnsupportedEncodingException {
    	String encodedString;
            // A null charset encodes with the platform default charset.
            if (charset == null) {
            	encodedString = encodeQuotedPrintable(string.getBytes());
            }
            else {
            	encodedString = encodeQuotedPrintable(string.getBytes(charset));
            }
           
            return encodedString;
    }

    /**
     * Encodes a String using the MIME Quoted-Printable scheme, 
     * converting data bytes to printable form.
     * <p>
     * See RFC 2045 6.7 &amp; Appendix B for Quoted-Printable details.
     * 
     * @param buf data to encode to Quoted-Printable
     * @return data encoded to Quoted-Printable
     */
    public static String encodeQuotedPrintable (byte[] buf) {
        // Capacity allows about ten percent growth, e.g. 100 bytes reserve 110 characters.
        StringBuffer stringBuffer = new StringBuffer(buf.length + buf.length/10);
        boolean CR = false;
        for (int ix = 0; ix <= buf.length-1; ix++) {
            // Bytes are signed, so a UTF-8 byte 0xC3 arrives as -61; it is below 32, gets encoded,
            // and byte2hex masks it back to "C3".
            int c = buf[ix];
            // Every line feed becomes "=0D=0A", so "\r\n" yields "=0D=0A" rather than "=0D=0D=0A".
            if (c == '\n') {
                stringBuffer.append(QP_CRLF);
                CR = false;
            } else {
            	// A carriage return is held back and written as "=0D" only if a byte other than a
            	// line feed follows, e.g. "a\rb" gives "a=0Db"; a trailing carriage return is
            	// dropped.
            	if (c == '\r') { // \r by itself will not be written
            		CR = true;
            	} else if (needsQuotedPrintableEncoding((char)c)) {
            		if (CR) {
            			stringBuffer.append(QP_CR);
            			CR = false;
            		}
                    stringBuffer.append('=').append(byte2hex(c));
                }
               	else {
            		if (CR) {
            			stringBuffer.append(QP_CR);
            			CR = false;
            		}
                	stringBuffer.append( (char) c);
                }
            }
        }
        return stringBuffer.toString();
    }
    
    
    /**
     * Returns true if the string supplied should be encoded in Quoted-Printable,
     * which occurs in the following circumstances:
     * 
     * Contains any characters < ASCII 32 or > ASCII 126
     * Contains the '=' character (combining Quoted-Printable characters)
     * 
     * @param s - string to examine for any characters that need encoding
     * @return boolean of true if any of the above conditions exist
     */
    public static boolean needsQuotedPrintableEncoding (String s) {
    	int max = s.length();
    	for (int i=0; i<max;i++) {
    		if (needsQuotedPrintableEncoding(s.charAt(i))) {
    			return true;	// needs encoding
    		};
    	}
   		return false;
    }
    
    /**
     * Returns true if the character supplied requires Quoted-Printable encoding,
     * which occurs in the following circumstances:
     * 
     * Is any character < ASCII 32 or > ASCII 126
     * 
     * Is the '=' character (combining Quoted-Printable characters)
     * 
     * @param c - character to be examined
     * @return boolean of true if character needs Quoted-Printable encoding
     */
    private static boolean needsQuotedPrintableEncoding (char c) {
    	// Space and tab: space (32) passes through, tab (9) is encoded as "=09".
    	return 	(c<32 || c > 126 || c == '=');
    }
    

    
    /**
     * Returns true if supplied <b>string</b> contains characters > ASCII 126
     * and would therefore be problematic for email packaging without some
     * Content Transfer encoding, such as 7bit, Quoted-Printable or Base64
     * 
     * @param s must be a string (not an byte[])
     * @return boolean of true if string contains characters > ascii 126
     */
    public static boolean containsNonASCIIChars (String s) {
		int max = s.length();
		for (int i=0; i<max; i++) {
			// Control characters below 32 are not counted; only characters above 126 return true.
			if ( (s.charAt(i) > 126) )
			{
				return true;
			}
		}
		return false;
    }

    /**
     * Convert an unsigned byte to its hexadecimal value string representation.
     * 
     * @param b - byte of data to convert to hexadecimal
     * @return - hexadecimal string representation of the supplied byte
     */
    static String byte2hex(int b) {
         // Masks keep only the low eight bits, so both 195 and -61 give "C3".
         return new String(new char[] {
        	HEX_DIGITS[(b & 0xF0) >> 4],
            HEX_DIGITS[b & 0x0F] });
    }

}
