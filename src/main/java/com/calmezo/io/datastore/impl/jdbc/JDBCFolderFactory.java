/*
 * Chooses the typed folder connection for a JDBC data folder by matching its table name against
 * the contacts, events and tasks table constants.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataStoreException;

class JDBCFolderFactory {

    public static JDBCDataFolderConnection getFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, String username, String password) throws DataStoreException {
        // The folder must be a JDBCDataFolder, or the cast fails. A table name matching none of
        // the three constants raises DataStoreException with that name.
        if (DatabaseTables.TABLE_CONTACTS.equals(((JDBCDataFolder) dataFolder).getTableName())) {
            return new ContactsFolderConnection(dataFolder, remoteDataStoreURI, username, password);
        } else if (DatabaseTables.TABLE_EVENTS.equals(((JDBCDataFolder) dataFolder).getTableName())) {
            return new EventsFolderConnection(dataFolder, remoteDataStoreURI, username, password);
        } else if (DatabaseTables.TABLE_TASKS.equals(((JDBCDataFolder) dataFolder).getTableName())) {
            return new TasksFolderConnection(dataFolder, remoteDataStoreURI, username, password);
        } else {
            throw new DataStoreException("Invalid folder name: " + ((JDBCDataFolder) dataFolder).getTableName());
        }
    }

}
