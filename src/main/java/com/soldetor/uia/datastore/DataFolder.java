package com.soldetor.uia.datastore;

import com.calmezo.io.ContentType;

/**
 * A named folder of data held by a data store.
 */
public interface DataFolder
{
    /**
     * Access mode constants; values 1 and 2 are distinct and not combined as bits.
     */
    public final static int READ_ONLY = 1;
    public final static int READ_WRITE = 2;

    /**
     * Returns the data folder's name.
     * @return the data folder's name.
     */
    public String getName();

    /**
     * Returns the URL associated with this
     * folder.
     * @return if null is returned then the folder is not
     * accessible using a URL
     */
    public String getURLName();

    /**
     * Returns the content type of the data contained by this folder.
     * @return a <b>ContentType</b> representing the default data type
     * supported by this folder.
     */
    public ContentType getContentType();
}
