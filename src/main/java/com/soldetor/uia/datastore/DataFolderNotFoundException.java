/*
 * A DataFolderException subtype for a folder that was not found, with an optional message.
 */
package com.soldetor.uia.datastore;

public class DataFolderNotFoundException extends DataFolderException
{
    public DataFolderNotFoundException() {}

    public DataFolderNotFoundException(String theMessage)
    {
        super(theMessage);
    }
}
