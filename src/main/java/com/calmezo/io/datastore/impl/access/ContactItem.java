/*
 * Holds one contact as raw vCard bytes and writes it to the folder's table in the Access database.
 * One constructor loads the id and the content from a result-set row; the other makes an empty
 * item for the folder connection to fill. setContent parses the vCard to extract the last name and
 * up to two e-mail addresses, and stores them in separate columns next to the raw bytes. It then
 * updates the row of an existing id, or inserts a row under a new id, and updates the item's own
 * fields only after the write succeeds.
 */
package com.calmezo.io.datastore.impl.access;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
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
import java.sql.Timestamp;
import java.sql.Types;

public class ContactItem extends AccessDataElement
{
    /**
     * Contact column names; the SQL in setContent spells its column names as literals rather than
     * using these constants.
     */
    public static final String EntryID = "EntryID";
    public static final String LastName = "LastName";
    public static final String FirstName = "FirstName";
    public static final String Email1Address = "Email1Address";
    public static final String Email2Address = "Email2Address";
    public static final String CreationTime = "CreationTime";
    public static final String LastModificationTime = "LastModificationTime";
    private static final Log LOG = LogManager.getLog("Access-ContactItem");
    
    /**
     * Reads the id and the content of a contact from the current row
     * of the given result-set.
     * @param result the database result-set.
     */
    public ContactItem(ResultSet result, AccessDataFolderConnection dataFolderConnection) throws SQLException
    {
        // The id comes from column 1 and the content from column 3, matching the id, username,
        // content order that the insert in setContent uses.
        super(dataFolderConnection);
        
        this.id = result.getString(1);


        // Read the content column as a binary stream.
        final InputStream blob = result.getBinaryStream(3);
        // A null stream (SQL NULL content) leaves content and contentLength unset.
        if (blob != null) {
    
            try {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                int readCount = 0;
                int totalBytes = 0;
                // Copies in 255-byte chunks until read returns -1; for example, a 600-byte vCard
                // takes reads of 255, 255 and 90 bytes.
                byte[] tmpBuf = new byte[255];
                while ((readCount = blob.read(tmpBuf)) != -1) {
                    outStream.write(tmpBuf, 0, readCount);
                    totalBytes += readCount;
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuffer().append("Read ").append(totalBytes).append(" bytes").toString());
                }

                this.content = outStream.toByteArray();
                this.contentLength = this.content.length;

            }
            catch (IOException e) {
                e.printStackTrace();
                // The constructor declares only SQLException, so a read failure is passed on as
                // one that carries just the message.
                throw new SQLException(e.getMessage());
            }
        }
    }
    
    public ContactItem(AccessDataFolderConnection dataFolderConnection)
    {
        // Leaves id null, so the first call to setContent takes the insert branch.
        super(dataFolderConnection);
    }
    
    /**
     * Sets the content of this item to the given vCard data and stores it,
     * inserting a new row when the item has no id yet.
     * 
     */
    public void setContent(byte[] content) throws IOException
    {
        final String tablename;
        try {
            // The table name comes from the data folder; a failing cast here is passed on
            // unchanged by the outer catch.
            tablename = ((AccessDataFolder) this.getDataFolderConnection().getDataFolder()).getTableName();
            
            Connection connection;
            try {
                ByteArrayInputStream stream = null;
                // The same stream is read by the vCard parser and later bound to the statement, so
                // it has to be rewound between the two.
                stream = new ByteArrayInputStream(content);

                VCard vcv = null;

                // These stay null when the vCard lacks the value, and null is written as SQL NULL
                // below.
                String sNameLast = null;
                String sEmail1 = null;
                String sEmail2 = null;

                try {
                    VCardBuilder vcb = VCardBuilderFactory.getInstance();
                    vcv = vcb.parse(stream, "text/x-vCard");

                    // Field 0 of the N property is the family name and is the only field kept; if
                    // getField throws IndexOutOfBoundsException, the name just stays null.
                    if (vcv.getProperty("N") != null) {
                        Property name = vcv.getProperty("N");
                        try {
                            if (name.getField(0) != null) {
                                sNameLast = name.getField(0);
                            } //end if

                            if (name.getField(1) != null) {
                            } //end if

                            if (name.getField(2) != null) {
                            }

                            if (name.getField(3) != null) {
                            }

                            if (name.getField(4) != null) {
                            } //end if
                        } catch (IndexOutOfBoundsException e) {
                        }
                    } //end if

                    // With two or more EMAIL properties, the first two fill the two columns and
                    // the rest are dropped; with one, only the first column is set.
                    Property[] email = vcv.getProperties("EMAIL");
                    if (email.length >= 2) {
                        sEmail1 = email[0].getString();
                        sEmail2 = email[1].getString();
                    } else if (email.length == 1) {
                        sEmail1 = email[0].getString();
                    } //end else if
                } catch (PIMException e) {
                    // Parse errors are ignored; the content is stored anyway.
                    e.printStackTrace();
                }

                // Taken after parsing; the finally of the next try closes it whichever branch
                // runs.
                connection = ((AccessDataFolderConnection) this.getDataFolderConnection()).getConnection();
                
                try {
                    PreparedStatement pstmt = null;
                    
                    // Keeps the current id for an update; it is replaced by a freshly created id
                    // on insert.
                    String newId = this.id;
                    // One timestamp serves the whole write, so a new row gets identical created
                    // and lastModified values.
                    final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    
                	// A non-null id means the row already exists, so only the content,
                	// lastModified and the extracted columns change, matched on the id and this
                	// connection's username.
                	if (this.id != null) {

                        pstmt = connection.prepareStatement(new StringBuffer()
                                .append("UPDATE ")
                                .append(tablename)
                                .append(" SET ")
                                .append("content")
                                .append(" = ?,")
                                .append("lastModified")
                                .append(" = ?,")
                                .append("LastName")
                                .append(" = ?,")
                                .append("Email1Address")
                                .append(" = ?,")
                                .append("Email2Address")
                                .append(" = ?")
                                .append(" WHERE ")
                                .append("id")
                                .append(" = ?")
                                .append(" AND ")
                                .append("username")
                                .append("= ?").toString());

                        // Rewinds to position 0, undoing what the parser consumed, so the whole
                        // content is sent.
                        stream.reset();

                        // Update the item.
                        pstmt.setBinaryStream(1, stream, content.length);
                        pstmt.setTimestamp(2, timestamp);

                        if (sNameLast == null) {
                            pstmt.setNull(3, Types.VARCHAR);
                        } else {
                            pstmt.setString(3, sNameLast);
                        } //end else

                        if (sEmail1 == null) {
                            pstmt.setNull(4, Types.VARCHAR);
                        } else {
                            pstmt.setString(4, sEmail1);
                        } //end else

                        if (sEmail2 == null) {
                            pstmt.setNull(5, Types.VARCHAR);
                        } else {
                            pstmt.setString(5, sEmail2);
                        } //end else

                        pstmt.setString(6, newId);
                        pstmt.setString(7, ((AccessDataFolderConnection) this.getDataFolderConnection()).getUsername()); 
                        
                	}
                	else {
                        // VALUES is positional, so the nine parameters must follow the table's
                        // column order: id, username, content, created, lastModified, deleted,
                        // LastName, Email1Address, Email2Address.
                        pstmt = connection.prepareStatement(new StringBuffer()
                            .append("INSERT INTO ")
                            .append(tablename)
                            .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")
                        .toString());

                        // The new id is created on the same connection before any parameter is
                        // bound.
                        newId = createNewId(connection);
                        pstmt.setString(1, newId);
                        
                        // Store the username.
                        pstmt.setString(2, ((AccessDataFolderConnection) this.getDataFolderConnection()).getUsername());

                        stream.reset();
                        pstmt.setBinaryStream(3, stream, content.length);
                        pstmt.setTimestamp(4, timestamp);
                        pstmt.setTimestamp(5, timestamp);
                        // deleted starts as NULL, which is the condition the folder's select uses
                        // to treat a row as live.
                        pstmt.setNull(6, Types.TIMESTAMP);
                       
                        // Contact specific fields.
                        if (sNameLast == null) {
                            pstmt.setNull(7, Types.VARCHAR);
                        } else {
                            pstmt.setString(7, sNameLast);
                        } //end else

                        if (sEmail1 == null) {
                            pstmt.setNull(8, Types.VARCHAR);
                        } else {
                            pstmt.setString(8, sEmail1);
                        } //end else

                        if (sEmail2 == null) {
                            pstmt.setNull(9, Types.VARCHAR);
                        } else {
                            pstmt.setString(9, sEmail2);
                        } //end else
                	}
                	
                    pstmt.executeUpdate();

                    this.contentLength = content.length;
                    // The content is cloned, so later changes to the caller's array do not alter
                    // this item; the id and content change only when executeUpdate did not throw.
                    this.content = (byte[]) content.clone();
                    
                    this.id = newId;
                    
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new AccessDataFolderException(e.getMessage(), e);
                } finally {
                    // Closes the connection on success and on failure; a close failure is caught
                    // by the catch below.
                    connection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new AccessDataFolderException(e.getMessage(), e);
            }
        }
        catch (Throwable throwable) {
            // Every throwable leaves unchanged through rethrow, including the
            // AccessDataFolderException wrappers above and runtime errors.
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows the given throwable without wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown as it is, even a checked one missing from the throws list. The RuntimeException
        // return type lets callers write throw rethrow(...) so flow analysis accepts the method's
        // end.
        throw (T) thrown;
    }
}
