/*
 * Maps a vCard contact onto one row of the folder's contacts table. parseVCard fills the name,
 * e-mail and phone fields from vCard bytes, and getInsertStatement or getUpdateStatement re-parse
 * the content and bind those fields into a prepared statement. Both statements key the row on the
 * element id and the folder connection's username. Phone numbers are stored through
 * normalizePhoneNumber, which the contacts search query also applies, so stored and searched
 * values compare equal.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ContactItem extends JDBCDataElement
{
    /**
     * Column names shared by the SQL built here and by the search criteria built in
     * ContactsFolderConnection.
     */
    public static final String EntryID = "EntryID";
    public static final String LastName = "LastName";
    public static final String FirstName = "FirstName";
    public static final String Email1Address = "Email1Address";
    public static final String Email2Address = "Email2Address";
    public static final String HomeTelephoneNumber = "HomeTelephoneNumber";
    public static final String BusinessTelephoneNumber = "BusinessTelephoneNumber";
    public static final String MobileTelephoneNumber = "MobileTelephoneNumber";
    public static final String CreationTime = "CreationTime";
    public static final String LastModificationTime = "LastModificationTime";

    protected String m_lastName = null;
    protected String m_firstName = null;
    protected String m_email1Address = null;
    protected String m_email2Address = null;
    protected String m_businessTelephoneNumber = null;
    protected String m_homeTelephoneNumber = null;
    protected String m_mobileTelephoneNumber = null;

    private static final Log LOG = LogManager.getLog("JDBC-ContactItem");

    /**
     * Set by parseVCard on a parse or read error. The statement builders check it right after
     * parsing and throw IOException instead of binding stale fields.
     */
    private boolean m_vCardParseFailed = false;

    public ContactItem(final ResultSet resultSet, final JDBCDataFolderConnection dataFolderConnection) throws SQLException
    {
        super(resultSet, dataFolderConnection);
    }

    public ContactItem(final JDBCDataFolderConnection dataFolderConnection)
    {
        super(dataFolderConnection);
    }

    protected PreparedStatement getInsertStatement(final byte[] content) throws IOException, SQLException
    {
        PreparedStatement stmnt = null;
        String tablename = ((JDBCDataFolder)this.getDataFolderConnection().getDataFolder()).getTableName();
        Connection connection = ((JDBCDataFolderConnection)this.getDataFolderConnection()).getConnection();

        // Parsing must come before the SQL is built, because every bound value below comes from
        // the fields it sets.
        parseVCard(content);
        if(m_vCardParseFailed)
            throw new IOException("Content is not a valid vCard");

        StringBuffer sql = new StringBuffer("INSERT INTO ")
            .append(tablename)
            .append(" (")
            .append("ObjectID")
            .append(",")
            .append("LoginID")
            .append(",")
            .append(ContactItem.LastName)
            .append(",")
            .append(ContactItem.FirstName)
            .append(",")
            .append(ContactItem.Email1Address)
            .append(",")
            .append(ContactItem.Email2Address)
            .append(",")
            .append(ContactItem.BusinessTelephoneNumber)
            .append(",")
            .append(ContactItem.HomeTelephoneNumber)
            .append(",")
            .append(ContactItem.MobileTelephoneNumber)
            .append(" )")
            .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

        stmnt = connection.prepareStatement(sql.toString());

        // Parameter 1 is ObjectID (the element id) and parameter 2 is LoginID (the folder
        // connection's username). Parameters 3 to 9 follow the column order listed above.
        stmnt.setString(1, this.id);
        stmnt.setString(2, ((JDBCDataFolderConnection)this.getDataFolderConnection()).getUsername());
        // Null fields are bound with setNull as VARCHAR, so absent vCard values become SQL NULL
        // rather than empty strings.
        if(m_lastName == null)
            stmnt.setNull(3, java.sql.Types.VARCHAR);
        else
            stmnt.setString(3, m_lastName);
        if(m_firstName == null)
            stmnt.setNull(4, java.sql.Types.VARCHAR);
        else
            stmnt.setString(4, m_firstName);
        if(m_email1Address == null)
            stmnt.setNull(5, java.sql.Types.VARCHAR);
        else
            stmnt.setString(5, m_email1Address);
        if(m_email2Address == null)
            stmnt.setNull(6, java.sql.Types.VARCHAR);
        else
            stmnt.setString(6, m_email2Address);
        // Phone values are normalized before binding, so "+1 (555) 123-4567" is stored as
        // "+15551234567".
        if(m_businessTelephoneNumber == null)
            stmnt.setNull(7, java.sql.Types.VARCHAR);
        else
            stmnt.setString(7, normalizePhoneNumber(m_businessTelephoneNumber));
        if(m_homeTelephoneNumber == null)
            stmnt.setNull(8, java.sql.Types.VARCHAR);
        else
            stmnt.setString(8, normalizePhoneNumber(m_homeTelephoneNumber));
        if(m_mobileTelephoneNumber == null)
            stmnt.setNull(9, java.sql.Types.VARCHAR);
        else
            stmnt.setString(9, normalizePhoneNumber(m_mobileTelephoneNumber));

        return stmnt;
    }

    /**
     * Keeps only digits and '+' in their original order and drops everything else. Null returns
     * null, and a string with no digits or '+' returns "". For example, "(020) 7946-0018 ext.5"
     * becomes "02079460018" followed by "5".
     */
    public static String normalizePhoneNumber(final String phoneNumber)
    {
        if(phoneNumber == null)
            return null;

        final int phoneNumberLength = phoneNumber.length();
        final StringBuffer normalizedPhone = new StringBuffer(phoneNumberLength);
        for(int i = 0; i < phoneNumberLength; i++)
        {
            final char c = phoneNumber.charAt(i);
            if(Character.isDigit(c) || (c == '+'))
                normalizedPhone.append(c);
        }
        return normalizedPhone.toString();
    }

    protected PreparedStatement getUpdateStatement(final byte[] content) throws IOException, SQLException
    {
        PreparedStatement stmnt = null;
        String tablename = ((JDBCDataFolder)this.getDataFolderConnection().getDataFolder()).getTableName();
        Connection connection = ((JDBCDataFolderConnection)this.getDataFolderConnection()).getConnection();

        parseVCard(content);
        if(m_vCardParseFailed)
            throw new IOException("Content is not a valid vCard");

        // The SET columns match the insert order. The WHERE clause limits the update to the row
        // with this element's ObjectID that belongs to the current LoginID.
        StringBuffer sql = new StringBuffer("UPDATE ").append(tablename).append(" SET ")
            .append(ContactItem.LastName)
            .append(" = ?,")
            .append(ContactItem.FirstName)
            .append(" = ?,")
            .append(ContactItem.Email1Address)
            .append(" = ?,")
            .append(ContactItem.Email2Address)
            .append(" = ?,")
            .append(ContactItem.BusinessTelephoneNumber)
            .append(" = ?,")
            .append(ContactItem.HomeTelephoneNumber)
            .append(" = ?,")
            .append(ContactItem.MobileTelephoneNumber)
            .append(" = ?")
            .append(" WHERE ")
            .append("ObjectID")
            .append(" = ?")
            .append(" AND ")
            .append("LoginID")
            .append("= ?");

        stmnt = connection.prepareStatement(sql.toString());

        if(m_lastName == null)
            stmnt.setNull(1, java.sql.Types.VARCHAR);
        else
            stmnt.setString(1, m_lastName);
        if(m_firstName == null)
            stmnt.setNull(2, java.sql.Types.VARCHAR);
        else
            stmnt.setString(2, m_firstName);
        if(m_email1Address == null)
            stmnt.setNull(3, java.sql.Types.VARCHAR);
        else
            stmnt.setString(3, m_email1Address);
        if(m_email2Address == null)
            stmnt.setNull(4, java.sql.Types.VARCHAR);
        else
            stmnt.setString(4, m_email2Address);
        if(m_businessTelephoneNumber == null)
            stmnt.setNull(5, java.sql.Types.VARCHAR);
        else
            stmnt.setString(5, normalizePhoneNumber(m_businessTelephoneNumber));
        if(m_homeTelephoneNumber == null)
            stmnt.setNull(6, java.sql.Types.VARCHAR);
        else
            stmnt.setString(6, normalizePhoneNumber(m_homeTelephoneNumber));
        if(m_mobileTelephoneNumber == null)
            stmnt.setNull(7, java.sql.Types.VARCHAR);
        else
            stmnt.setString(7, normalizePhoneNumber(m_mobileTelephoneNumber));

        // Parameters 8 and 9 bind the WHERE keys and come after the seven SET values.
        stmnt.setString(8, this.id);
        stmnt.setString(9, ((JDBCDataFolderConnection)this.getDataFolderConnection()).getUsername());

        return stmnt;
    }

    /**
     * Parse or read failures are only printed, leaving the fields as they were; insert and update
     * then throw instead of building a statement.
     */
    public void parseVCard(final byte[] content)
    {
        try
        {
            // The flag is cleared on every call, so it reflects only the content passed this time.
            m_vCardParseFailed = false;
            final ByteArrayInputStream inStream = new ByteArrayInputStream(content);

            VCardBuilder vCardBuilder = VCardBuilderFactory.getInstance();
            VCard vCard = vCardBuilder.parse(inStream, "text/x-vCard");

            // Field 0 of the N property is taken as the last name and field 1 as the first name.
            // An empty field becomes null, and a card without N leaves both names at their earlier
            // values.
            Property prop = vCard.getProperty("N");
            if(prop != null)
            {
                m_lastName  = "".equals(prop.getField(0))?null:prop.getField(0);
                m_firstName = "".equals(prop.getField(1))?null:prop.getField(1);
            }

            // Only the first two EMAIL properties are kept, in card order, and any further ones
            // are ignored. With one address, email2 keeps its earlier value.
            Property[] emails = vCard.getProperties("EMAIL");
            if(emails.length >= 2)
            {
                m_email1Address = emails[0].getString();
                m_email2Address = emails[1].getString();
            }
            else if(emails.length == 1)
            {
                m_email1Address=emails[0].getString();
            }

            // One TEL property is read for each of the WORK, HOME and CELL types. A type missing
            // from the card leaves its field unchanged from any earlier parse.
            Property workphone = vCard.getProperty( "TEL", "WORK" );
            if(workphone != null)
                m_businessTelephoneNumber = workphone.getString();

            Property homephone = vCard.getProperty( "TEL", "HOME" );
            if(homephone != null)
                m_homeTelephoneNumber = homephone.getString();

            Property cellPhone = vCard.getProperty("TEL", "CELL");
            if(cellPhone != null)
                m_mobileTelephoneNumber = cellPhone.getString();

        }
        catch(PIMException pe)
        {
            m_vCardParseFailed = true;
            pe.printStackTrace();
        }
        catch(IOException ioe)
        {
            m_vCardParseFailed = true;
            ioe.printStackTrace();
        }
    }
}
