package com.calmezo.io.datastore;

/**
 * The exception thrown when the client of the DataStore classes gives a wrong element id.
 * 
 *
 */
public class InvalidElementIDException extends DataStoreException {

	/**
	 * Contructor for the DataStoreException, a general exception for errors occurring in any of the DataStore classes.
	 * 
	 */
	public InvalidElementIDException() {
		super();
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 */
	public InvalidElementIDException(String description) {
		super(description);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description
	 * @param error
	 */
	public InvalidElementIDException(String description, int error) {
		// The error number becomes part of the message as "[Error: n]" and can also be read back
		// through getErrorNumber().
		super(description, error);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public InvalidElementIDException(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public InvalidElementIDException(Throwable cause) {
		// Without a description the message is null, and the cause can only be read through
		// getCause() or toString().
		super(cause);
	}

}
