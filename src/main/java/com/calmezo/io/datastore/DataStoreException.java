package com.calmezo.io.datastore;

import java.io.IOException;

/**
 * <p>The exception thrownby the DataStore client-side interfaces if something
 * goes wrong manipulating the DataStore.</p>
 * <p>In case of a connection being lost or dropped, DataStore clients
 * must expect to see any number of these being thrown. They all indicate
 * a problem that makes it impossible fo the client to continue execution
 * and they all indicate that all changes to the DataStore that have been
 * executed after the previous call to clearAdded/Changed/Removed() must be
 * rolled back.</p>
 */
public class DataStoreException extends IOException {

	/**
	 * Stays -1 unless the (String, int) constructor is used, and -1 means the error has no number
	 * in the specification.
	 */
	private int error = -1;

	/**
	 * This field holds the cause instead of passing it to the superclass constructor, so
	 * getCause(), printStackTrace() and toString() all read this field.
	 */
	private Throwable cause;

	/**
	 * Creates a new empty <code>DataStoreException</code>.
	 */
	public DataStoreException() {

	}

	/**
	 * Creates a new <code>DataStoreException</code> with the description.
	 * @param description
	 */
	public DataStoreException(String description) {
		super(description);
	}

	/**
	 * Creates a new <code>DataStoreException</code> with the description.
	 * @param description The description to the DataStoreException
	 * @param error a legal error number as defined in the SyncML DataStore specification.
	 */
	public DataStoreException(String description, int error) {
		// For example ("Busy", 503) gives the message "Busy [Error: 503]", so getMessage() always
		// contains the number as well.
		super(description + " [Error: " + error+ "]" );
		this.error = error;
	}

	/**
	 * Creates a new <code>DataStoreException</code> with the description and cause.
	 * @param description
	 * @param cause
	 */
	public DataStoreException(String description, Throwable cause){
		super(description);
		this.cause = cause;
	}

	/**
	 * Creates a new <code>DataStoreException</code> with the cause.
	 * @param cause
	 */
	public DataStoreException(Throwable cause) {
		this.cause = cause;
	}

	/**
	 * Return the cause of the DataStoreException as a <code>Throwable</code>.
	 * @return The cause.
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 * The local error number that corresponds to the thrown <code>Exception</code>.
	 * @return The error number or -1 if a local -- in the sense that it has no correspondence in the DataStore Specification.
	 */
	public int getErrorNumber() {
		return error;
	}

	/**
	 * Prints the stack trace to standard output for both this Exeption and the
	 * <code>Exception</code> that caused this Exception.
	 */
	public void printStackTrace() {
		// Prints this trace first and then the cause's trace as a separate block, because the
		// cause is not chained through the superclass.
		super.printStackTrace();
		if(cause != null)
			cause.printStackTrace();
	}

	/**
	 * Returns a string representation of this Exception and the
	 * <code>Exception</code> that caused this Exception.
	 * @return A string representation of this Exception
	 */
	public String toString() {
		if(cause != null){
			// This gives "<class>: <message>, caused by <cause>", so the cause shows up even in
			// plain log output.
			return new StringBuffer(super.toString()).append(", caused by ").append(cause.toString()).toString();
		}
		return super.toString();
	}

}
