package com.calmezo.io.spi;

import com.calmezo.io.Connection;

import java.io.IOException;

/**
 * Opens connections for the URLs of one scheme. Connector finds the
 * implementation by the URL's scheme; it needs a public no-argument constructor.
 */
public interface ConnectionFactory {
	/**
	 * Opens a connection for a URL of this factory's scheme; failures are thrown as IOException.
	 */
	Connection open(String url) throws IOException;
}
