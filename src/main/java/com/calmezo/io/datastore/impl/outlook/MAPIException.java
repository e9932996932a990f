/*
 * Datastore exception type used here to report MAPI logon failures, including a cancelled logon
 * dialog.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.calmezo.io.datastore.DataStoreException;

public class MAPIException extends DataStoreException
{
    public MAPIException(String description, Throwable cause)
    { super(description, cause); }

    public MAPIException(Throwable cause)
    { super(cause); }
}
