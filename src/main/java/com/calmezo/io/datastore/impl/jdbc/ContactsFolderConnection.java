/*
 * Connects to the contacts folder of the JDBC store, creating ContactItem elements for new entries
 * and for result-set rows. Its one supported query, FindContactQuery, parses the vCard of a sample
 * element and turns each non-empty name, phone and e-mail value into an equality condition on the
 * matching contacts column. Values are escaped through the data-store connection before being
 * quoted, and phone numbers are normalized the same way ContactItem stores them.
 */
package com.calmezo.io.datastore.impl.jdbc;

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

public class ContactsFolderConnection extends JDBCDataFolderConnection
{
    private static final Log LOG = LogManager.getLog("JDBC-ContactsFolderConnection");

    public ContactsFolderConnection(final DataFolder dataFolder, final String dataStoreURI, final String username, final String password)
    {
        super(dataFolder, dataStoreURI, username, password);
    }

    /**
     * Each new item is registered with this connection before it is returned.
     */
    public DataElement createDataElement()
    {
        ContactItem contactItem = new ContactItem(this);
        this.register(contactItem);
        return contactItem;
    }

    /**
     * The local id is ignored, and the call gives the same fresh, registered item as the
     * no-argument form.
     */
    public DataElement createDataElement(final String localId)
    {
        return this.createDataElement();
    }

    /**
     * Builds an item from the current result-set row without registering it.
     * DataElementDataSetIterator.bind does the registering.
     */
    public JDBCDataElement createDataElementImpl(final ResultSet resultSet) throws SQLException
    {
        return new ContactItem(resultSet, this);
    }

    /**
     * Only the exact FindDataElementQuery class is accepted.
     */
    public DataSetQuery createDataSetQuery(final Class queryClass) throws IOException
    {
        // DataSetQuery itself or any supertype it can be assigned to is rejected with
        // IllegalArgumentException. Any other class except FindDataElementQuery gets
        // OperationNotSupportedException.
        if(queryClass.isAssignableFrom(DataSetQuery.class))
        {
            throw new IllegalArgumentException("");
        }
        else if(queryClass != FindDataElementQuery.class)
        {
            throw new OperationNotSupportedException("Illegal query class: " + queryClass.getName());
        }
        else
        {
            return new FindContactQuery(this, this);
        }
    }

    public String getTableName()
    {
        return DatabaseTables.TABLE_CONTACTS;
    }

    private static class FindContactQuery extends JDBCFindDataElementQuery implements FindDataElementQuery
    {
        private final ContactsFolderConnection contactsFolderConnection;

        public FindContactQuery(final ContactsFolderConnection contactsFolderConnection, final JDBCDataFolderConnection dataFolderConnection)
        {
            super(dataFolderConnection);
            this.contactsFolderConnection = contactsFolderConnection;
        }

        /**
         * Reports 2 as this query's minimum number of search criteria. The base
         * JDBCFindDataElementQuery decides how that number is applied.
         */
        public int getMinSearchCriteria()
        {
            return 2;
        }

        /**
         * Returns SQL fragments such as "LastName = 'Smith'", one for each non-empty value, in the
         * order last name, first name, mobile, home, work, email1, email2.
         */
        protected List getSearchCriteria(final Connection connection) throws IOException
        {
            try
            {
                final JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection)this.getDataFolderConnection().getDataFolder().getDataStoreConnection();

                DataElement dataElement = this.getDataElement();
                final String charset = dataElement.getContentType().getCharset();
                final String mime = dataElement.getContentType().getName();

                VCard vCard = null;
                InputStream inputStream = null;
                try
                {
                    inputStream = dataElement.getInputStream();
                    // The content type's charset is passed to the parser only when present.
                    // Otherwise only the MIME name is used.
                    if(charset == null)
                        vCard = VCardBuilderFactory.getInstance().parse(inputStream, mime);
                    else
                        vCard = VCardBuilderFactory.getInstance().parse(inputStream, charset, mime);
                }
                catch(PIMException e)
                {
                    throw new DataFolderException("Failed to parse VCard", e);
                }
                finally
                {
                    // The stream is always closed, and close errors are ignored so they cannot
                    // hide a parse result or error.
                    if(inputStream != null)
                        try
                        {
                            inputStream.close();
                        }
                        catch(IOException e)
                        {
                        }
                }
                List criteria = new ArrayList();
                Property nameProperty = vCard.getProperty("N");
                if(nameProperty != null)
                {
                    String lastName = nameProperty.getField(0);
                    // Empty name fields become null before escaping, so they add no criterion.
                    lastName = lastName != null && !"".equals(lastName) ? dataStoreConnection.escapeSQLString(connection, lastName) : null;
                    String firstName = nameProperty.getField(1);
                    firstName = firstName != null && !"".equals(firstName) ? dataStoreConnection.escapeSQLString(connection, firstName) : null;
                    if(lastName != null && lastName.length() > 0)
                        criteria.add(ContactItem.LastName + " = '" + lastName + "'");
                    if(firstName != null && firstName.length() > 0)
                        criteria.add(ContactItem.FirstName + " = '" + firstName + "'");
                }
                Property prop = vCard.getProperty("TEL", "CELL");
                if(prop != null)
                {
                    String mobileNumber = prop.getString();
                    if(mobileNumber != null && mobileNumber.length() > 0)
                        criteria.add(ContactItem.MobileTelephoneNumber + " = '" + dataStoreConnection.escapeSQLString(connection, ContactItem.normalizePhoneNumber(mobileNumber)) + "'");
                }
                prop = vCard.getProperty("TEL", "HOME");
                if(prop != null)
                {
                    String homeNumber = prop.getString();
                    if(homeNumber != null && homeNumber.length() > 0)
                        criteria.add(ContactItem.HomeTelephoneNumber + " = '" + dataStoreConnection.escapeSQLString(connection, ContactItem.normalizePhoneNumber(homeNumber)) + "'");
                }
                prop = vCard.getProperty("TEL", "WORK");
                if(prop != null)
                {
                    String workNumber = prop.getString();
                    if(workNumber != null && workNumber.length() > 0)
                        criteria.add(ContactItem.BusinessTelephoneNumber + " = '" + dataStoreConnection.escapeSQLString(connection, ContactItem.normalizePhoneNumber(workNumber)) + "'");
                }
                Property emails[] = vCard.getProperties("EMAIL");
                String email1Address = null;
                String email2Address = null;
                // As in ContactItem.parseVCard, the first two EMAIL properties map to
                // Email1Address and Email2Address.
                if(emails.length >= 2)
                {
                    email1Address = emails[0].getString();
                    email2Address = emails[1].getString();
                } else
                if(emails.length == 1)
                    email1Address = emails[0].getString();
                if(email1Address != null && email1Address.length() > 0)
                    criteria.add(ContactItem.Email1Address + " = '" + dataStoreConnection.escapeSQLString(connection, email1Address) + "'");
                if(email2Address != null && email2Address.length() > 0)
                    criteria.add(ContactItem.Email2Address + " = '" + dataStoreConnection.escapeSQLString(connection, email2Address) + "'");
                return criteria;
            }
            catch(SQLException sqle)
            {
                // Escaping failures are logged and then rethrown as DataFolderException, so
                // callers see a data-folder error.
                ContactsFolderConnection.LOG.error("Failed to escape query value", sqle);
                throw new DataFolderException("Failed to escape query value", sqle);
            }
        }

    }
}
