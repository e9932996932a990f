/*
 * Connects the Outlook contacts folder to the datastore layer. Each native item becomes a
 * ContactItem, and the folder reports the contact object class. A find query can be created that
 * looks for existing contacts matching an incoming vCard. The query parses the data element's
 * content as a vCard using the charset and MIME name of its content type. It then turns the last
 * name, first name, cell, home and work phone numbers and e-mail address into Outlook restriction
 * clauses of the form [Field]="value".
 */
package com.calmezo.io.datastore.impl.outlook;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>ContactsFolderConnection</code> class represents the Outlook
 * Contacts folder.
 */
class ContactsFolderConnection extends AbstractFolderConnection implements DataFolderConnection
{
    public ContactsFolderConnection(DataFolder dataFolder, String remoteDataStoreURI)
    {
        super(dataFolder, remoteDataStoreURI);
    }

    /**
     * Creates a data element for the specified Outlook folder object.  See the
     * docs for AbstractFolder for details.
     */
    public DataElement createDataElementImpl(Object nativeItem) throws IOException
    {
        // The native item is handed over untyped; ContactItem receives it as given, unlike the
        // inbox and notes folders, which cast it to Dispatch first.
        return new ContactItem(this, nativeItem);
    }

    /**
     * This returns the item class.  See the docs for AbstractFolderConnection
     * for details.
     */
    public int getObjectClass()
    { return Outlook.OlObjectClass.olContact; } //olContact

    /**
     * @see com.calmezo.io.datastore.DataFolderConnection#createDataSetQuery(java.lang.Class)
     */
    public DataSetQuery createDataSetQuery(Class queryClass) throws IOException
    {
        if(queryClass.isAssignableFrom(DataSetQuery.class))
        { throw new IllegalArgumentException("Not a DataSetQuery class"); }

        // The comparison is by identity, so a subclass of FindDataElementQuery is not matched here
        // and falls through to the unsupported-class exception below.
        if(queryClass == FindDataElementQuery.class)
        { return new ContactsFindDataElementQuery(this, this); }

        throw new OperationNotSupportedException("Unsupported query class: " + queryClass.getName());
    }

    /**
     * This class is used to search for items matching a vcard.
     */
    private static class ContactsFindDataElementQuery extends OutlookFindDataElementQuery
    {
        private final ContactsFolderConnection contactsFolderConnection;

        /**
         * Creates a new <code>ContactsFindDataElementQuery</code> for the
         * specified data element.
         *
         * @param contactsFolderConnection The contacts folder connection that owns this query
         * @param connection The connection this query is scoped to
         */
        public ContactsFindDataElementQuery(ContactsFolderConnection contactsFolderConnection, AbstractFolderConnection connection)
        { 
            super(connection);
            this.contactsFolderConnection = contactsFolderConnection;
        }

        /**
         * @see com.calmezo.io.datastore.impl.outlook.OutlookFindDataElementQuery#getSearchCriteria()
         */
        protected List getSearchCriteria() throws IOException
        {
            DataElement dataElement = getDataElement();

            // The charset may be absent from the content type; in that case the two-argument parse
            // is used, so the vCard builder chooses its own decoding.
            String charset = dataElement.getContentType().getCharset();
            String mime = dataElement.getContentType().getName();

            VCard vCard = null;
            InputStream dataElementInputStream = null;
            try
            {
                dataElementInputStream = dataElement.getInputStream();

                if(charset == null)
                { vCard = VCardBuilderFactory.getInstance().parse(dataElementInputStream, mime); }
                else
                { vCard = VCardBuilderFactory.getInstance().parse(dataElementInputStream, charset, mime); }
            }
            catch(PIMException e)
            { throw new DataFolderException("Failed to parse VCard", e); }
            finally
            {
                // The stream is closed on every path, including after a parse failure, and a
                // failure while closing is ignored so it cannot mask the parse result or
                // exception.
                if(dataElementInputStream != null)
                {
                    try
                    { dataElementInputStream.close(); }
                    catch(IOException ignoreExc) {/*Ignore*/}
                }
            }
            // Each entry is one complete restriction clause string; the list is empty when the
            // vCard has none of the searched fields.
            List searchCriteria = new ArrayList();

            Property nameProperty = vCard.getProperty("N");
            // In the N property, field 0 is read as the last name and field 1 as the first name.
            // An empty string is normalised to null, so the length checks below drop it.
            String lastName = (nameProperty == null || "".equals(nameProperty.getField(0))) ? null : nameProperty.getField(0);
            String firstName = (nameProperty == null || "".equals(nameProperty.getField(1))) ? null : nameProperty.getField(1);

            if(lastName != null && lastName.length() > 0)
            { searchCriteria.add("[LastName]=\"" + lastName.replaceAll("\"", "\"\"") + "\""); }

            if(firstName != null && firstName.length() > 0)
            { searchCriteria.add("[FirstName]=\"" + firstName.replaceAll("\"", "\"\"") + "\""); }

            // Only a TEL property carrying the CELL parameter is used here; HOME and WORK numbers
            // are looked up separately below and map to different Outlook fields.
            Property cellphoneProperty = vCard.getProperty("TEL", "CELL");
            if(cellphoneProperty != null)
            {
                String cellphone = cellphoneProperty.getString();
                if(cellphone != null && cellphone.length() > 0)
                {
                   searchCriteria.add("[MobileTelephoneNumber]=\"" + cellphone.replaceAll("\"", "\"\"") + "\"");
                }
            }

            Property homephoneProperty = vCard.getProperty("TEL", "HOME");
            if(homephoneProperty != null)
            {
                String homephone = homephoneProperty.getString();
                if(homephone != null && homephone.length() > 0)
                {
                    searchCriteria.add("[HomeTelephoneNumber]=\"" + homephone.replaceAll("\"", "\"\"") + "\"");
                }
            }

            Property workphoneProperty = vCard.getProperty("TEL", "WORK");
            if(workphoneProperty != null)
            {
                String workphone = workphoneProperty.getString();
                if(workphone != null && workphone.length() > 0)
                {
                    searchCriteria.add("[BusinessTelephoneNumber]=\"" + workphone.replaceAll("\"", "\"\"") + "\"");
                }
            }

            // A single EMAIL property is read and mapped to Email1Address only; whether other
            // addresses are reached depends on what getProperty returns.
            Property emailProperty = vCard.getProperty("EMAIL");
            if(emailProperty != null)
            {
                String email = emailProperty.getString();
                if(email != null && email.length() > 0)
                {
                    searchCriteria.add("[Email1Address]=\"" + email.replaceAll("\"", "\"\"") + "\"");
                }
            }
            return searchCriteria;
        }
    }
}
