package com.calmezo.io;

/**
 * This interface should be implemented by the application or higher level
 * functionality if it supports authentication. When authentication is 
 * required the connection may ask for them.
 */
public interface AuthenticationCallbackHandler {
	/**
	 * The callback may be called when a username and password may be required
	 * to authenticate access to a particular synchronization target. This
	 * callback may prompt the user for a username and password credential,
	 * or may try and locate them in persistant storage.
	 * @return The username and password credential or may return null to
	 * indicate that the authentication process should be aborted and the 
	 * connection closed.
	 */
	public Credentials getCredentials(String authenticationRealm);
	
	/**
	 * The callback may be called with a set of credentials which should then
	 * be checked (or otherwise verified) by the application handler.
	 * @param credentials The credentials to check
	 * @return returns true if the credentials may be used to provide access
	 * to resources and false if they are incorrect or invalid.
	 */
	public boolean checkCredentials(Credentials credentials, String authenticationRealm);
}
