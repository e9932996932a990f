package com.calmezo.io;

/**
 * A credential object holding a set of authentication credentials about a 
 * user.
 */
public class Credentials {
	/**
	 * A special set of credentials representing an abort request.
	 */
	public static final Credentials ABORT_AUTHENTICATION = new Credentials(null, null);
	
	/**
	 * Both fields may be null, as in ABORT_AUTHENTICATION.
	 */
	private String username;
	private String passphrase;
	
	/**
	 * Create a new set of credentials
	 */
	public Credentials(String username, String passphrase) {
		this.username = username;
		this.passphrase = passphrase;
	}
	
	/**
	 * Get the username associated with this set of credentials
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Get the password associated with this set of credentials
	 */
	public String getPassphrase() {
		return passphrase;
	}

	/**
	 * Test if this is an abort credentials request.
	 * @return True if the passed credentials are an abort request instance.
	 */
	public boolean isAbort() {
		// Identity is compared, so new Credentials(null, null) is not an abort request even though
		// it equals ABORT_AUTHENTICATION.
		return (this == ABORT_AUTHENTICATION);
	}
	
	/**
	 * Test if two credential objects are equal
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Credentials)) {
			return false;
		};
		if (obj == null) {
			return false;
		};
		Credentials that = (Credentials) obj;
		// Null fields match only null fields; non-null fields compare with String.equals.
		if (!(
			(this.username == null && that.username == null) ||
			(this.username != null && this.username.equals(that.username))
		)) {
			return false;
		}
		if (!(
			(this.passphrase == null && that.passphrase == null) ||
			(this.passphrase != null && this.passphrase.equals(that.passphrase))
		)) {
			return false;
		}
		return true;
	}
}
