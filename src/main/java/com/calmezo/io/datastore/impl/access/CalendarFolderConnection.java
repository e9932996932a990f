/*
 * Connects a calendar data folder by passing all its arguments unchanged to
 * AccessDataFolderConnection, adding no behaviour of its own.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolder;

public class CalendarFolderConnection extends AccessDataFolderConnection
{
	public CalendarFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, String username, String password)
	{
		super(dataFolder, remoteDataStoreURI, username, password);
	}
}
