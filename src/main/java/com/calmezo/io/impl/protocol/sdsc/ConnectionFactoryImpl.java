/*
 * Dispatches URLs of the form sdsc:<sub-protocol>:... to a ConnectionFactory chosen by the
 * sub-protocol name and loaded by reflection. Loaded factories are kept in a static cache shared
 * by every instance, so each sub-protocol's factory is created on first use and reused afterwards.
 * The full original URL, with its sdsc: prefix, is passed on to that factory.
 */
package com.calmezo.io.impl.protocol.sdsc;

import com.calmezo.io.Connection;
import com.calmezo.io.ConnectionNotFoundException;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A Protocol handler ConnectionFactory implementation which redirects to
 * sub-protocols.
 *
 *
 */
public class ConnectionFactoryImpl implements  ConnectionFactory {
	private static final String CONNECTION_BASEPACKAGE = "com.calmezo.io.datastore.impl.";
	private static final String CONNECTION_FACTORY_CLASSNAME = ".ConnectionFactoryImpl";
	
	/**
	 * Maps a sub-protocol name to its factory instance; being static, it lives for the whole class
	 * lifetime.
	 */
	private static Hashtable connectionFactoryCache = new Hashtable();
	
	/**
	 * This method will create a connection to the specified URL
	 */
	public Connection open(String url) throws IOException {
		// sdsc:<sub-protocol>:...
		String subURL = url.substring("sdsc:".length());
		
		// For sdsc:foo:bar the sub-URL is foo:bar, the colon is at index 3 and the sub-protocol is
		// foo; a sub-URL with no colon is rejected.
		int colon = subURL.indexOf(':');
		if (colon == -1)
			throw new IllegalArgumentException("Expected colon in subprotocol: "+url);
		
		String subProtocol = subURL.substring(0, colon);		
		ConnectionFactory connectionFactory = (ConnectionFactory)connectionFactoryCache.get(subProtocol);
		
		if (connectionFactory != null)
			return connectionFactory.open(url);
		
		
		Class connectionFactoryClass = null;
		
		try {
			// The sub-protocol name becomes part of a class name, e.g. "foo" maps to
			// com.calmezo.io.datastore.impl.foo.ConnectionFactoryImpl.
			String classname = CONNECTION_BASEPACKAGE+subProtocol + CONNECTION_FACTORY_CLASSNAME;
			connectionFactoryClass = Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw new ConnectionNotFoundException("Failed to find connection factory class: "+e.getMessage());
		}
		try {
			// The cast sits inside the try, so a class that is not a ConnectionFactory fails here
			// like any other instantiation error.
			connectionFactory = (ConnectionFactory)connectionFactoryClass.newInstance();
		} catch (Exception e) {
			throw new ConnectionNotFoundException("Failed to instantiate ConnectionFactory "+connectionFactoryClass.getName()+". "+e.toString()); 
		}
		
		
        // A factory is cached only after it has been created, so a sub-protocol that failed to
        // load is looked up again on the next call.
        connectionFactoryCache.put(subProtocol, connectionFactory);
        
        return connectionFactory.open(url);
	}
}
