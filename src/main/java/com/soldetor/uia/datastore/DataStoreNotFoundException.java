/*
 * A DataStoreException subtype for a data store that was not found, with an optional message.
 */
package com.soldetor.uia.datastore;

public class DataStoreNotFoundException extends DataStoreException
{
    public DataStoreNotFoundException() {}

    public DataStoreNotFoundException(String theMessage)
    {
        super(theMessage);
    }
}
