/*
 * Provides the JDBC folder connection for contacts. It produces ContactItem elements either fresh
 * or from a result-set row, and names the contacts table as its storage. Its only supported query
 * is FindDataElementQuery, served by the nested FindContactQuery. That query reads the element's
 * content as a VCard and turns its name, its cell, home and work phones and its first two email
 * properties into column equality strings, each value escaped through the data store connection
 * before it is placed in quotes. Parse failures and escaping failures both surface as
 * DataFolderException.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactsFolderConnection extends JDBCDataFolderConnection {
    private static final Log LOG = LogManager.getLog("JDBC-ContactsFolderConnection");

    public ContactsFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, 
                                            String username, String password) {
        super(dataFolder, remoteDataStoreURI, username, password);
    }
    
    /**
     * A new, empty ContactItem is registered with this connection before it is returned, the same
     * step DataElementDataSetIterator.bind applies to items read from rows.
     */
    public DataElement createDataElement() {
        ContactItem result = new ContactItem(this);
        register(result);
        return result;
    }
    
    public DataElement createDataElement(String id) {
        return createDataElement();
    }
    
    /**
     * Builds the item from the current row only; registration is left to the caller, as
     * DataElementDataSetIterator.bind does right after calling this.
     */
    public JDBCDataElement createDataElementImpl(ResultSet rs) throws SQLException {
        return new ContactItem(rs, this);
    }

    public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
        // Any class that DataSetQuery is assignable to, DataSetQuery itself included, is refused.
        if (queryClass.isAssignableFrom(DataSetQuery.class)) {
            throw new IllegalArgumentException("");
        }
        else if (queryClass == FindDataElementQuery.class) {
            return new FindContactQuery(this, this);
        }
        else {
            throw new OperationNotSupportedException("Illegal query class: "+queryClass.getName());
        }
    }

    public String getTableName() {
        return DatabaseTables.TABLE_CONTACTS;
    }
    
    private static class FindContactQuery extends JDBCFindDataElementQuery implements FindDataElementQuery {
        private final ContactsFolderConnection contactsFolderConnection;
        
        public FindContactQuery(ContactsFolderConnection contactsFolderConnection, JDBCDataFolderConnection jdbcFolderConnection) {
            super(jdbcFolderConnection);
            this.contactsFolderConnection = contactsFolderConnection;
        }

        public int getMinSearchCriteria() {
            return 3;
        }

        protected List getSearchCriteria(Connection conn) throws IOException {
            try {
                // The data store connection is reached through the folder and cast to the JDBC
                // type; it is used only to escape each value against the given SQL connection.
                JDBCDataStoreConnection dsc = (JDBCDataStoreConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection();
        
                // Compute the searchCriteria:
                DataElement de = getDataElement();
        
                String charSet = de.getContentType().getCharset();
                String mimeType = de.getContentType().getName();
        
                VCard element = null;
                InputStream is = null;
                try {
                    is = de.getInputStream();
                    // Without a declared charset the parser is called with the MIME type alone;
                    // otherwise the charset is passed too.
                    if (charSet == null) {
                        element = VCardBuilderFactory.getInstance().parse(is, mimeType);
                    }
                    else {
                        element = VCardBuilderFactory.getInstance().parse(is, charSet, mimeType);
                    }
                }
                catch (PIMException pe) {
                    throw new DataFolderException("Failed to parse VCard", pe);
                }
                finally {
                    // The content stream is closed whether or not parsing succeeded, and an error
                    // while closing is swallowed so it cannot replace the parse result or the
                    // DataFolderException thrown from the catch.
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException ex) {}
                    }
                }
        
                List searchCriteria = new ArrayList();
                
                String lastName = null;
                String firstName = null;

                Property nameProp = element.getProperty("N");
                if (nameProp != null) {
                    // Field 0 of N is read as the last name and field 1 as the first name.
                    lastName = nameProp.getField(0);
                    firstName = nameProp.getField(1);
        
                    // Missing or empty parts become null and are skipped, and the others are
                    // escaped. For an N with last name Doe and an empty first name, only one
                    // LastName entry is added.
                    lastName = (lastName == null || "".equals(lastName)) ? null : dsc.escapeSQLString(conn, lastName);
                    firstName = (firstName == null || "".equals(firstName)) ? null : dsc.escapeSQLString(conn, firstName);
        
                    if (lastName != null && lastName.length() > 0) {
                        searchCriteria.add("LastName = '" + lastName + "'");
                    }
                    if (firstName != null && firstName.length() > 0) {
                        searchCriteria.add("FirstName = '" + firstName + "'");
                    }
                }
            
                // Each phone type is looked up separately and normalized with
                // ContactItem.normalizePhoneNumber before escaping; a missing property or an empty
                // value adds nothing.
                Property cellphoneProp = element.getProperty("TEL", "CELL");
                if (cellphoneProp != null) {
                    String cellphone = cellphoneProp.getString();
                    if (cellphone != null && cellphone.length() > 0) {
                        searchCriteria.add("MobileTelephoneNumber = '" + dsc.escapeSQLString(conn, ContactItem.normalizePhoneNumber(cellphone)) + "'");
                    }
                }
                Property homephoneProp = element.getProperty("TEL", "HOME");
                if (homephoneProp != null) {
                    String homephone = homephoneProp.getString();
                    if (homephone != null && homephone.length() > 0) {
                        searchCriteria.add("HomeTelephoneNumber = '" + dsc.escapeSQLString(conn, ContactItem.normalizePhoneNumber(homephone)) + "'");
                    }
                }
                Property workphoneProp = element.getProperty("TEL", "WORK");
                if (workphoneProp != null) {
                    String workphone = workphoneProp.getString();
                    if (workphone != null && workphone.length() > 0) {
                        searchCriteria.add("BusinessTelephoneNumber = '" + dsc.escapeSQLString(conn, ContactItem.normalizePhoneNumber(workphone)) + "'");
                    }
                }
            
                // Only the first two email addresses are used
                String email1Address = null;
                String email2Address = null;
                // For example, three EMAIL properties give entries for the first two only, one
                // gives just Email1Address, and none gives neither.
                Property[] emailProps = element.getProperties("EMAIL");
                if (emailProps.length >= 2) {
                    email1Address = emailProps[0].getString();
                    email2Address = emailProps[1].getString();
                }
                else if (emailProps.length == 1) {
                    email1Address = emailProps[0].getString();
                }
                if (email1Address != null && email1Address.length() > 0) {
                    searchCriteria.add("Email1Address = '" + dsc.escapeSQLString(conn, email1Address) + "'");
                }
                if (email2Address != null && email2Address.length() > 0) {
                    searchCriteria.add("Email2Address = '" + dsc.escapeSQLString(conn, email2Address) + "'");
                }
                // The list may be empty if the card has none of these properties; it holds between
                // zero and seven strings.
                return searchCriteria;
                }
                catch (SQLException sqle) {
                    // An escaping failure is logged and then rethrown as DataFolderException with
                    // the SQLException as its cause.
                    LOG.error("Failed to escape query value", sqle);
                    throw new DataFolderException("Failed to escape query value", sqle);
                }
        }
    }
}
