package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;

import java.io.IOException;

/**
 * This class represents the Outlook Inbox folder.
 */
class InboxFolderConnection extends AbstractFolderConnection
{
    /**
     * Items are MailItem objects, and every native item must be a Dispatch.
     */
    public InboxFolderConnection(DataFolder dataFolder, String remoteDataStoreURI)
    {
        super(dataFolder, remoteDataStoreURI);
    }

    /**
     * Returns DataElement object for the specified Outlook folder object.  See
     * the docs for AbstractFolder for details.
     */
    public DataElement createDataElementImpl(Object nativeItem) throws IOException
    {
        // Any native object that is not a Dispatch throws ClassCastException here.
        return new MailItem(this, (Dispatch) nativeItem);
    }

    /**
     * This returns the item class.  See the docs for AbstractFolder for
     * details.
     */
    public int getObjectClass()
    { return Outlook.OlObjectClass.olMail; } // olMail
}
