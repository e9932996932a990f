/*
 * Folder-level data store error, optionally carrying a message passed up to DataStoreException.
 */
package com.soldetor.uia.datastore;

public class DataFolderException extends DataStoreException
{
    public DataFolderException() {}

    public DataFolderException(String theMessage)
    {
        super(theMessage);
    }
}
