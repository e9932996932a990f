package com.calmezo.io;

import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The connector is a static factory class that allocates connections for
 * a particular protocol URL.
 * <p>
 * The scheme of the URL (the part before the first colon) selects the
 * connection factory. It must map to a class implementing ConnectionFactory
 * in the package <code>com.calmezo.io.impl.protocol.&lt;scheme&gt;</code>.
 * <p>
 * During connection initiation the connector will attempt to locate the best
 * matching class for the available platform. This is done using the following
 * class names, in order:
 * <PRE>
 *		com.calmezo.io.impl.protocol.<code>SCHEME</code><code>JAVA_EDITION</code>.<code>OS_NAME</code>.<code>OS_ARCH</code>.ConnectionFactoryImpl
 *		com.calmezo.io.impl.protocol.<code>SCHEME</code><code>JAVA_EDITION</code>.<code>OS_NAME</code>.ConnectionFactoryImpl
 *		com.calmezo.io.impl.protocol.<code>SCHEME</code><code>JAVA_EDITION</code>.ConnectionFactoryImpl
 *		com.calmezo.io.impl.protocol.<code>SCHEME</code>.ConnectionFactoryImpl
 * </PRE>
 * where <code>JAVA_EDITION</code> is <code>.j2me</code> on J2ME systems and
 * empty otherwise.
 * <p>
 * <b>Examples:</b><br>
 * 	<OL>
 * 	<LI><code>http://www.host.example/example.html</code>
 * 	<LI><code>http://pda:8005</code>
 * 	<LI><code>file:///some/path<br>
 * 		com.calmezo.io.impl.protocol.file.ConnectionFactoryImpl
 * 		</code>
 * 	</OL> 
 */
public class Connector {
	/**
	 * The base location of implementing packages
	 */
	private static final String CONNECTION_BASEPACKAGE = "com.calmezo.io.impl.protocol.";

	/**
	 * The postfix for connection framework classes
	 */
	private static final String CONNECTION_FACTORY_CLASSNAME = ".ConnectionFactoryImpl";

	/**
	 * Detect if the current toolkit is a J2ME implementation.
	 */
	private static final boolean j2me = isJ2ME();

	/**
	 * Detect if the current toolkit is a J2SE implementation.
	 */
	private static final boolean j2se = !isJ2ME();
	
	/**
	 * A cache of open connection factories
	 */
	private static Hashtable connectionFactoryCache = new Hashtable();
	
	/**
	 * Connectors should not be instantiated
	 */	
	private Connector() {}
	

	/**
	 * Maps raw system property values to short package name segments; values not listed here go
	 * through the generic normalization.
	 */
	private static Hashtable propertyMap = new Hashtable();
	static {
		// Create a set of tables to map from builtin JVM property
		// values to our own standard values.

		// Build the os.name map
		Hashtable osNameMap = new Hashtable();
		propertyMap.put("os.name", osNameMap);
		osNameMap.put("Windows XP", "win32");		
		osNameMap.put("Windows 2000", "win32");		
		osNameMap.put("Windows 98", "win32");		
		osNameMap.put("Windows 95", "win32");		
		// Both os.name and os.arch lookups must be registered before OS_NAME and OS_ARCH are
		// initialized below, since static initializers run in textual order.
		osNameMap.put("Palm OS", "palm");		

		// Build the os.arch map
		Hashtable osArchMap = new Hashtable();
		propertyMap.put("os.arch", osArchMap);
	}
	
	/**
	 * These values are fixed at class load time and become package segments, for example ".win32".
	 */
	private final static String OS_NAME = "." +
		getNormalizedProperty("os.name");
	private final static String OS_ARCH = "." +
		getNormalizedProperty("os.arch");
	private final static String JAVA_EDITION = j2me?
		".j2me" :
		"";
		

	/**
	 * Open a connection for the specified URL
	 * @param url The URL of the resource to connect to
	 * @return The opened connection or throws a ConnectionNotFoundException.
	 * @throws IOException if an error occurs.
	 */
	public synchronized static Connection open(String url)
		throws IOException {
		// Get the connection scheme from the connection URL
		String scheme = getScheme(url);
		// Factories are cached per lowercase scheme, so the class search below runs once per
		// scheme.
		ConnectionFactory connectionFactory = (ConnectionFactory) connectionFactoryCache.get(scheme);
		if (connectionFactory != null) {
			return connectionFactory.open(url);
		}
		// If we couldn't find a connection factory cached open then
		// we must find and load the connection factory class.
		Class connectionFactoryClass = null;
		try {
			// Tries the most platform specific class first, e.g.
			// com.calmezo.io.impl.protocol.http.j2me.palm.unknown.ConnectionFactoryImpl, and falls
			// back to broader names.
			String classname = CONNECTION_BASEPACKAGE + scheme +
				JAVA_EDITION + OS_NAME + OS_ARCH + CONNECTION_FACTORY_CLASSNAME;
			connectionFactoryClass = Class.forName(classname);
		} catch (ClassNotFoundException e) {
			try {
				String classname =
					CONNECTION_BASEPACKAGE + scheme + JAVA_EDITION + OS_NAME + CONNECTION_FACTORY_CLASSNAME;
				connectionFactoryClass = Class.forName(classname);
			} catch (ClassNotFoundException e2) {
				try {
					String classname =
						CONNECTION_BASEPACKAGE + scheme + JAVA_EDITION + CONNECTION_FACTORY_CLASSNAME;
					connectionFactoryClass = Class.forName(classname);
				} catch (ClassNotFoundException cnfe) {
					try {
						String classname =
							CONNECTION_BASEPACKAGE + scheme + CONNECTION_FACTORY_CLASSNAME;
						connectionFactoryClass = Class.forName(classname);
					} catch (ClassNotFoundException cnfe2) {
						throw new ConnectionNotFoundException(
							"Failed to find connection factory class for URL: " + url
						);
					}
				}
			}
		}

		// Instantiate the ConnectionFactory for later use
		try {
			// The factory class needs a public no-argument constructor.
			connectionFactory = (ConnectionFactory) connectionFactoryClass.newInstance();
		} catch (Exception e) {
			throw new ConnectionNotFoundException(
				"Failed to instantiate ConnectionFactory "+connectionFactoryClass.getName()+" for  "+url+" Reason: "+ e.toString()
			);
		}
		
		// Cache the connection factory object
		connectionFactoryCache.put(scheme, connectionFactory);
		
		// Open the connection for the URL
		return connectionFactory.open(url);
	}
	
	/**
	 * Determine the scheme in a URL
	 */
	private static String getScheme(String url) {
		int colon = url.indexOf(':');
		if (colon == -1) {
			throw new IllegalArgumentException("Malformed URL. Colon missing: "+url);
		}
		// The scheme is lowercased so "HTTP:" and "http:" share one factory.
		return url.substring(0, colon).toLowerCase();
	}

	/**
	 * Get a system property from the system, but normalize and format the
	 * property returned as a package name compatible string.
	 */
	private static String getNormalizedProperty(String property) {
		String normalizedProperty = System.getProperty(property);
		if (normalizedProperty == null) {
			// A missing property becomes the segment "unknown" rather than being omitted.
			return "unknown";
		}

		// Get the mapping for the property
		Hashtable pMap = (Hashtable) propertyMap.get(property);
		if (pMap != null) {
			String lookup = (String) pMap.get(normalizedProperty);
			if (lookup != null) {
				return lookup;
			}
		}

		// Just basic normalization
		normalizedProperty = normalizedProperty.
			toLowerCase().
			replace(' ', '_');
			
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < normalizedProperty.length(); i++) {
			char c = normalizedProperty.charAt(i);
			// A character that may not start a package name becomes "_%" plus its hex code, e.g.
			// "9" becomes "_%39".
			if (i == 0) {
				// Package names can not start with digits.
				if (isAsciiLetterOrUnderscore(c)) {
					sb.append(c);
				} else {
					sb.append("_%");
					sb.append(Integer.toHexString(c));
				}
			} else {
				if (isAsciiLetterOrUnderscore(c) || Character.isDigit(c)) {
					sb.append(c);
				} else {
					// Other characters become "%" plus hex, e.g. "." becomes "%2e" and "-" becomes
					// "%2d".
					sb.append('%');
					sb.append(Integer.toHexString(c));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Determine if a character is a lower case ascii letter or underscore.
	 */
	private static boolean isAsciiLetterOrUnderscore(char c) {
		// Accepts only 'a' to 'z' (97 to 122) and '_' (95); input is already lowercased.
		return (
			(c > 96 && c < 123)
			||  (c == 95)
		);
	}
	
	/**
	 * Guess if this is an j2me system
	 */
	private static boolean isJ2ME() {
		try {
			// The presence of the J2ME connector class is taken as the sign of a J2ME runtime.
			Class.forName("javax.microedition.io.Connector");
			return true;
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
	}

	/**
	 * Guess if this is an j2se system
	 */
	private static boolean isJ2SE() {
		try {
			Class.forName("java.net.Socket");
			return true;
		} catch (ClassNotFoundException cnfe) {
			return false;
		}
	}
}
