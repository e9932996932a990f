package com.calmezo.io.datastore.impl.poom;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;

import java.io.IOException;

/**
 * This interface is used to define the methods specific to the PocketOutlook
 * {@link DataFolderConnection}.
 * 
 */
interface PocketOutlookFolderConnection extends DataFolderConnection {

    /**
     * Returns the native item type used by this connection.
     */
    public int getItemType();

    /**
     * Returns the username associated with this Data Connection
     * 
     * @return the username
     */
    public String getUsername();

    /**
     * Creates a {@link DataElement} from the given native item.
     * 
     * @param nativeItem
     * @return the created data element
     * @throws IOException
     */
    public DataElement createDataElement(Object nativeItem) throws IOException;
}
