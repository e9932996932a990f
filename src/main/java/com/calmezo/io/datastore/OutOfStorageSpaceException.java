package com.calmezo.io.datastore;

/**
 * This method represents the exception that is thrown when
 * a datastore runs out of space to store data.
 *
 */
public class OutOfStorageSpaceException extends DataFolderException {

	/**
	 * Contructor for the DataStoreException, a general exception for errors occuring in any of the DataStore classes.
	 * 
	 */
	public OutOfStorageSpaceException() {
		super();
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 */
	public OutOfStorageSpaceException(String description) {
		super(description);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description
	 * @param error
	 */
	public OutOfStorageSpaceException(String description, int error) {
		// The message gets "[Error: n]" appended, and getErrorNumber() returns n.
		super(description, error);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public OutOfStorageSpaceException(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public OutOfStorageSpaceException(Throwable cause) {
		// With only a cause given, getMessage() is null and toString() shows the cause after
		// "caused by".
		super(cause);
	}

}
