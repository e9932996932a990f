package com.calmezo.io.datastore;

/**
 * This method represents the exception that is thrown when the Protocol Engine calls a method not supported by
 * the implementation.
 * 
 *
 */
public class OperationNotSupportedException extends DataStoreException {
	
	/**
	 * Contructor for the DataStoreException, a general exception for errors occuring in any of the DataStore classes.
	 * 
	 */
	public OperationNotSupportedException() {
		super();
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 */
	public OperationNotSupportedException(String description) {
		super(description);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description
	 * @param error
	 */
	public OperationNotSupportedException(String description, int error) {
		// The message becomes "description [Error: n]" and getErrorNumber() returns n.
		super(description, error);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param description A description of the exeption.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public OperationNotSupportedException(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Constructor for the DataStoreException.
	 * @param cause The <code>Exception</code> that caused this exception.
	 */
	public OperationNotSupportedException(Throwable cause) {
		// The cause is kept by DataStoreException itself, and printStackTrace() prints its trace
		// after this one.
		super(cause);
	}

}
