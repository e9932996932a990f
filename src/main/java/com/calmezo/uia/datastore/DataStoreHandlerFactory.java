package com.calmezo.uia.datastore;

import com.soldetor.uia.datastore.DataStoreException;
import com.soldetor.uia.datastore.DataStoreHandler;

/**
 * Creates the DataStoreHandler named by its class name.
 */
public class DataStoreHandlerFactory
{
    /**
     * @param className the handler class; it needs a public no-argument constructor.
     * @exception DataStoreException if the class cannot be loaded, created or is no DataStoreHandler.
     */
    public static DataStoreHandler getInstance(String className) throws DataStoreException
    {
        try
        {
            // Makes a new instance on every call. A class that is no DataStoreHandler fails the
            // cast and is reported like a load failure.
            return (DataStoreHandler)Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            // Wraps every failure, including exceptions from the constructor, and keeps the cause.
            throw new DataStoreException("Failed to create DataStoreHandler " + className + ": " + e, e);
        }
    }
}
