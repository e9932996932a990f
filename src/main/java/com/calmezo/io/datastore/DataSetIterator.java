package com.calmezo.io.datastore;

import java.io.IOException;

/**
 * This interface exposes a java.util.Enumeration of objects returned from the DataStore and closes the query
 *  (or filter in a LDAP query) once the <code>Enumeration</code> is exhausted.
 *
 */
public interface DataSetIterator {
	
	/**
	 * Gets the next element in the set.
	 * @return An object if there are elements left, otherwise null.
	 * @exception IOException If the next element can't be retrieved.
	 */
	public Object next() throws IOException;
	
	/**
	 * Check if there are additional elements of the set.
	 * @return boolean stating if there are more elements.
	 * @exception IOException If the check can't be performed.
	 */
	public boolean hasNext() throws IOException;

	/**
	 * Closes the set and cleans up resources.
	 */
	public void close();
}
