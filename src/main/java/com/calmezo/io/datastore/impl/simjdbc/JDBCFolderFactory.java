/*
 * Chooses the folder connection subclass for a folder by comparing its table name with the
 * DatabaseTables constants, in a fixed order, and passes the remote URI and credentials unchanged
 * to the chosen constructor. Each call prints banner lines to standard output, and notes, vNotes
 * and email folders also print a line with the folder name.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataStoreException;

/**
 * Factory for creating the appropriate type of folder connection.
 *
 */
class JDBCFolderFactory {

	
	/**
	 * Function for returning the folder connection which is correct for the 
	 * type of folder passed to this function.
	 */
	public static JDBCDataFolderConnection getFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, String username, String password) throws DataStoreException {

		System.out.println("***********************************************************");
		System.out.println("JDBC FOLDER FACTORY");
		System.out.println("Remote datastore: " + remoteDataStoreURI);
		System.out.println("***********************************************************");
		// The folder must be a JDBCDataFolder, since every branch casts it to read the table name.
		// A table name matching none of the constants falls through to the DataStoreException at
		// the end, which includes that name.
		if(DatabaseTables.TABLE_CONTACTS.equals(((JDBCDataFolder)dataFolder).getTableName()))
			return new ContactsFolderConnection(dataFolder, remoteDataStoreURI, username, password);
		else if(DatabaseTables.TABLE_EVENTS.equals(((JDBCDataFolder)dataFolder).getTableName()))
			return new EventsFolderConnection(dataFolder, remoteDataStoreURI, username, password);
		else if(DatabaseTables.TABLE_TASKS.equals(((JDBCDataFolder)dataFolder).getTableName()))
			return new TasksFolderConnection(dataFolder, remoteDataStoreURI, username, password);
		else if(DatabaseTables.TABLE_NOTES.equals(((JDBCDataFolder)dataFolder).getTableName())) {			
			System.out.println("Returning Notes folder " + ((JDBCDataFolder)dataFolder).getName());
			return new NotesFolderConnection(dataFolder, remoteDataStoreURI, username, password);
		} else if(DatabaseTables.TABLE_VNOTES.equals(((JDBCDataFolder)dataFolder).getTableName())) {			
			System.out.println("Returning vNotes folder " + ((JDBCDataFolder)dataFolder).getName());
			return new VNotesFolderConnection(dataFolder, remoteDataStoreURI, username, password);
		} else if(DatabaseTables.TABLE_EMAIL.equals(((JDBCDataFolder)dataFolder).getTableName())) {			
			System.out.println("!!!!!!!!!!!!!!Returning email folder !!!!!!!!!!!!!!" + ((JDBCDataFolder)dataFolder).getName());
			return new EmailFolderConnection(dataFolder, remoteDataStoreURI, username, password);
		} 
		else throw new DataStoreException("Invalid folder name: " + ((JDBCDataFolder)dataFolder).getTableName());
	}
}
