package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;

import java.io.IOException;

/**
 * This class represents the Outlook Notes folder.
 */
class NotesFolderConnection extends AbstractFolderConnection
{
    /**
     * Items are NoteItem objects, and every native item must be a Dispatch.
     */
    public NotesFolderConnection(DataFolder dataFolder, String remoteDataStoreURI)
    {
        super(dataFolder, remoteDataStoreURI);
    }

    /**
     * Creates a note item for the Outlook item specified.  See the docs for the
     * AbstractFolder for details.
     */
    public DataElement createDataElementImpl(Object nativeItem) throws IOException
    {
        // Any native object that is not a Dispatch throws ClassCastException here.
        return new NoteItem(this, (Dispatch) nativeItem);
    }

    /**
     * This returns this objects Outlook class id.  See the docs for
     * AbstractFolderConnection for details.
     */
    public int getObjectClass()
    { return Outlook.OlObjectClass.olNote; } // olNote
}
