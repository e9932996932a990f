package com.calmezo.io;

import java.util.Enumeration;

/**
 * The state is a common interface for all types of state held on the server
 * and the client. This provides a project common interface for session
 * or context state and also caters for various different implementations.
 */
public interface State {

	/**
	 * Return the object bound with the specified name in this state object.
	 * @param name A string specifying the name of the object
	 * @return An Object containing the state stored object or null if 
	 *  no object is bound under the name.
	 */
	public Object getAttribute(String name);

	/**
	 * Removes the object bound with the specified name from this state.
	 * @param name A string specifying the name of the object to remove
	 */
	public void removeAttribute(String name);

	/**
	 * Binds an object to a given attribute name in this state. If an object
	 * was already bound to this attribute name, the new object replaces that
	 * object.
	 * @param name A string specifying the name of the object to bind
	 * @param object An object representing the attribute to be bound
	 */
	public void setAttribute(String name, Object object);
	
	/**
	 * Returns an Enumeration containing the names of all the objects bound to
	 * this state object.
	 * @return an Enumeration of String objects
	 */
	public Enumeration getAttributeNames();
	
	/**
	 * Returns a boolean indicating whether the state is new to the client.
	 * @return True if the state is new to the client.
	 */
	public boolean isNew();

	/**
	 * Returns an encoded version of the session identifier as part of the 
	 * given URL, or if encoding is not needed, returns the URL unchanged.
	 * @param url The URL to be encoded.
	 */
	public String encodeURL(String url);

	/**
	 * Get the identifier for the current state.
	 */
	public String getId();
}
