/*
 * Chooses the folder connection subclass for an Outlook folder by comparing its item type against
 * each supported type in turn, and rejects any type that matches none.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;

/**
 * This class is responsible to create the correct class implementation to be returned
 * by OutlookFolder.openDataFolderConnection().
 */
class OutlookFolderFactory {

	/**
	 * The folder must be an OutlookFolder or the cast throws ClassCastException; the remote URI
	 * passes through unchanged and is null from the open methods that take no URI.
	 */
	public static DataFolderConnection getFolderConnection(DataFolder dataFolder, String remoteDataStoreURI) throws DataStoreException {
		// Folder types: 2 contacts, 1 appointments, 3 tasks, 0 mail, 5 notes
		if (((OutlookFolder)dataFolder).getFolderType() == 2) {
			return new ContactsFolderConnection(dataFolder, remoteDataStoreURI);
		} else if (((OutlookFolder)dataFolder).getFolderType() == 1) {
			return new CalendarFolderConnection(dataFolder, remoteDataStoreURI);
		} else if (((OutlookFolder)dataFolder).getFolderType() == 3) {
			return new TasksFolderConnection(dataFolder, remoteDataStoreURI);
		} else if (((OutlookFolder)dataFolder).getFolderType() == 0) {
			return new InboxFolderConnection(dataFolder, remoteDataStoreURI);
		} else if (((OutlookFolder)dataFolder).getFolderType() == Outlook.OlItemType.olNoteItem) {
			return new NotesFolderConnection(dataFolder, remoteDataStoreURI);
		} else {
			// Any unmatched type makes openDataFolderConnection fail before it registers a
			// connection.
			throw new DataStoreException("Invalid folder type");
		}
	}
}
