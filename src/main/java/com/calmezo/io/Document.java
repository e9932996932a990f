package com.calmezo.io;

import java.util.Enumeration;

/**
 * Generic interface to Document. A document consists of an input stream of
 * octets that store a data object. The type of object stored is specified
 * using the <code>getMimeType()</code> method and additional type data can be
 * returned through the <code>getProperties()</code> call.
 */
public interface Document {
	/**
	 * Get the document MIME type. This may be null if there is no specific
	 * mime type available.
	 */
	public String getMimeType();

	/**
	 * Get the document name. For some types of connections this can be null.
	 */
	public String getName();

	/**
	 * Get the number of octet in the DataBlock. If the number of octets is not
	 * known ahead of time -1 is returned.
	 * @return The number of outgoing octets of -1 is unknown
	 */
	public int getLength();

	/**
	 * Get the property names stored in the data block. The property names are
	 * folded to <b>lowercase</b> for storage purposes.
	 * @return The enumeration of the property names or null if there are no 
	 * property names.
	 */
	public Enumeration getPropertyNames();

	/**
	 * Gets all the property values associated with a given key that are stored
	 * in the Profile Data Block. If there is no
	 * property with the given name for a given Profile Data Block that value
	 * null is returned.
	 * @param key The key to retrieve, for X-vcard this may be VERSION
	 * @return The get properties string associated with a particular key or
	 * null if there is none.
	 */
	 public String[] getProperties(String key);

	/**
	 * Gets the first property value, if there are more than one values
	 * associated with a given key that are stored
	 * in the Profile Data Block. If there is no
	 * property with the given name for a given Profile Data Block that value
	 * null is returned.
	 * @param key The key to retrieve, for X-vcard this may be VERSION
	 * @return The get properties string associated with a particular key or
	 * null if there is none.
	 */
	public String getProperty(String key);
}
