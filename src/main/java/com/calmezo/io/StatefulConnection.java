package com.calmezo.io;

/**
 * An abstraction interface for connections that can maintain connection
 * state.
 */
public interface StatefulConnection extends Connection {
	/**
	 * Get the state in the current connection.
	 * @param create Indicate whether the state should be created if it does
	 *	not yet exist.
	 * @return The state or null if no state currently exists and create is
	 *	false or the protocol and/or implementation does not support state.
	 */
	public abstract State getState(boolean create);
}
