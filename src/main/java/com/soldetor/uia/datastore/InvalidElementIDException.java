/*
 * A DataStoreException subtype for an invalid element identifier, with an optional message.
 */
package com.soldetor.uia.datastore;

public class InvalidElementIDException extends DataStoreException
{
    public InvalidElementIDException() {}

    public InvalidElementIDException(String theMessage)
    {
        super(theMessage);
    }
}
