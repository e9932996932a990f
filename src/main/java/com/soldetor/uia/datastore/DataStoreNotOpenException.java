/*
 * A DataStoreException subtype for a data store that is not open, with an optional message.
 */
package com.soldetor.uia.datastore;

public class DataStoreNotOpenException extends DataStoreException
{
    public DataStoreNotOpenException() {}

    public DataStoreNotOpenException(String theMessage)
    {
        super(theMessage);
    }
}
