/*
 * Wraps each native COM item it receives as a JournalItem bound to this connection, and reports
 * the journal item type code from PocketOutlook.OlItemType as its item type.
 */
package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;

import java.io.IOException;

/**
 * NotesFolderConnection.
 * 
 */
class NotesFolderConnection extends AbstractFolderConnection {

    /**
     * Constructor.
     * @param dataFolder
     * @param remoteDataStoreURI
     */
    public NotesFolderConnection(DataFolder dataFolder, String remoteDataStoreURI) {
    	super(dataFolder, remoteDataStoreURI);
    }

    public DataElement createDataElementImpl(Object nativeItem) throws IOException
	{
		// The cast assumes the caller passes a Dispatch; any other object raises
		// ClassCastException.
		return new JournalItem(this, (Dispatch)nativeItem);
	}
    
    public int getItemType()
    {
        return PocketOutlook.OlItemType.olJournalItem;
    }
}
