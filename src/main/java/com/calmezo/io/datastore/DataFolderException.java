package com.calmezo.io.datastore;

/**
 * The generic exception that is thrown when something goes wrong during an operation on
 *  the objects in a DataStore.
 * 
 *
 */
public class DataFolderException extends DataStoreException {
	
	/**
	 * Contructor for the DataStoreException, a general exception for errors occuring in any of the DataStore classes.
	 * 
	 */
	public DataFolderException() {
		super();
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 */
	public DataFolderException(String description) {
		super(description);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description
	 * @param error
	 */
	public DataFolderException(String description, int error) {
		// The error number is added to the message text by DataStoreException, so the message ends
		// with "[Error: n]".
		super(description, error);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public DataFolderException(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public DataFolderException(Throwable cause) {
		// The cause is kept in DataStoreException's own field, so getCause() returns it and
		// toString() prints it after the message.
		super(cause);
	}

}
