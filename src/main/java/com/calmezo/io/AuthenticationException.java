package com.calmezo.io;

import java.io.IOException;

/**
 * Thrown when a connection or data store refuses the credentials given.
 */
public class AuthenticationException extends IOException {
	public AuthenticationException(String message) {
		super(message);
	}
}
