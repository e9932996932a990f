/*
 * A DataFolderException subtype for a folder that is not open, with an optional message.
 */
package com.soldetor.uia.datastore;

public class DataFolderNotOpenException extends DataFolderException
{
    public DataFolderNotOpenException() {}

    public DataFolderNotOpenException(String theMessage)
    {
        super(theMessage);
    }
}
