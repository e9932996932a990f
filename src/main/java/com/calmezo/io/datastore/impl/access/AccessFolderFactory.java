/*
 * Chooses the folder connection class from the folder's table name: the contacts and calendar
 * tables get their own subclasses, and any other table gets the generic
 * AccessDataFolderConnection. The folder must be an AccessDataFolder, or the cast throws
 * ClassCastException.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataStoreException;

class AccessFolderFactory {

	public static AccessDataFolderConnection getFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, String userName, String password) throws DataStoreException {
		if(DatabaseTables.TABLE_CONTACTS.equals(((AccessDataFolder) dataFolder).getTableName())) {
			return new ContactsFolderConnection(dataFolder, remoteDataStoreURI, userName, password);
		} else if(DatabaseTables.TABLE_CALENDAR.equals(((AccessDataFolder) dataFolder).getTableName())) {
			return new CalendarFolderConnection(dataFolder, remoteDataStoreURI, userName, password);
		} else {
			return new AccessDataFolderConnection(dataFolder, remoteDataStoreURI, userName, password);
		}
	}
}
