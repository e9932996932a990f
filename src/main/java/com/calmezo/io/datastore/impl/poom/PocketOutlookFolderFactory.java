/*
 * Chooses the connection class for a PocketOutlookFolder from the integer folder type that the
 * folder read from its native DefaultItemType property.
 */
package com.calmezo.io.datastore.impl.poom;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;

/**
 * Create a {@link DataFolderConnection} implementation appropriate for the
 * given folder.
 * 
 */
class PocketOutlookFolderFactory {

    /**
     * The argument must be a PocketOutlookFolder, or each cast below throws ClassCastException;
     * remoteDataStoreURI may be null and is passed on unchanged.
     */
    public static DataFolderConnection getFolderConnection(
            DataFolder dataFolder, String remoteDataStoreURI)
            throws DataStoreException {
        // Folder types: 2 = contacts, 1 = calendar, 3 = tasks, 4 = notes
        if (((PocketOutlookFolder) dataFolder).getFolderType() == 2) {
            return new ContactsFolderConnection(dataFolder, remoteDataStoreURI);
        }
        if (((PocketOutlookFolder) dataFolder).getFolderType() == 1) {
            return new CalendarFolderConnection(dataFolder, remoteDataStoreURI);
        }
        if (((PocketOutlookFolder) dataFolder).getFolderType() == 3) {
            return new TasksFolderConnection(dataFolder, remoteDataStoreURI);
        }
        if (((PocketOutlookFolder) dataFolder).getFolderType() == 4) {
            return new NotesFolderConnection(dataFolder, remoteDataStoreURI);
        }
        // Any other type, such as 0 or 5, fails here, so openDataFolderConnection throws before
        // registering a connection.
        throw new DataStoreException("Invalid folder type");
    }
}
