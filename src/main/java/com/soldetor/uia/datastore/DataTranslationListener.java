package com.soldetor.uia.datastore;

/**
 * Translates data elements passing into and out of a DataStore.
 */
public interface DataTranslationListener
{
    /**
     * The returned element replaces the input for the next listener in the chain.
     */
    DataElement translateIncoming(DataElement data);

    DataElement translateOutgoing(DataElement data);
}
