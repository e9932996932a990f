package com.calmezo.io.datastore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The OutputStream which is returned when requesting to write data to a <code>DataElement</code>.
 * 
 *
 */
public abstract class DataElementOutputStream extends OutputStream {

	/**
	 * Set by close() and never reset, so once a stream is closed or cancelled it stays closed for
	 * good.
	 */
	private boolean closed;

	private DataElement dataElement;
	
	/**
	 * Constructor of the DataElementOutputStream.
	 * @param dataElement The dataelement connected to this stream.
	 */
	public DataElementOutputStream(DataElement dataElement) {
		this.dataElement = dataElement;
	}

	/**
	 * 
	 * @return data element connected to this stream.
	 */
	public DataElement getDataElement() {
		return dataElement;
	}
	
	/**
	 * Called to report that something went wrong while receiving the data.
	 * Must do cleanup and remove all indications that the operation was ever attempted.
	 */
	public abstract void cancel() throws IOException;

	public synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * Synchronized together with isClosed() so that a writer on another thread sees the flag once
	 * close has run.
	 */
	public synchronized void close() throws IOException {
		closed = true;
		super.close();
	}
}
