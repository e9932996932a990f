package com.calmezo.io.datastore;

/**
 * This exception is thrown whenever the DataFolder where the data store is trying to connect to cannot be opened.
 * 
 */
public class DataFolderNotFoundException extends DataFolderException {
	
	/**
	 * Contructor for the DataStoreException, a general exception for errors occuring in any of the DataStore classes.
	 * 
	 */
	public DataFolderNotFoundException() {
		super();
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 */
	public DataFolderNotFoundException(String description) {
		super(description);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description
	 * @param error
	 */
	public DataFolderNotFoundException(String description, int error) {
		// The error number is appended to the message by DataStoreException, so getMessage()
		// returns "description [Error: n]".
		super(description, error);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public DataFolderNotFoundException(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public DataFolderNotFoundException(Throwable cause) {
		// With only a cause, the message stays null and toString() prints just the class name and
		// the cause.
		super(cause);
	}

}
