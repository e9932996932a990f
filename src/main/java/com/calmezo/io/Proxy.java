package com.calmezo.io;

import java.util.Hashtable;

/**
 * Class representing proxy servers that can be set globally. This
 * implementation is a table driven implementation which is used to store the
 * proxy address for any given scheme or to use a single proxy address for
 * all schemes.
 * This class is thread safe but not process safe.
 */
public class Proxy {
	/**
	 * A hashtable of all the proxies
	 */
	private static Hashtable proxies = new Hashtable();

	/**
	 * A human readable name for this scheme
	 */
	private String scheme;

	/**
	 * Should we use the same proxy for all schemes.
	 */
	private static boolean sameProxyForAllSchemes;

	/**
	 * A single proxy object representing all protocols
	 */
	private static Proxy allSchemeProxy;

	/**
	 * The proxy address for the appropriate protocol
	 */
	private String address;

	/**
	 * The proxy port for the appropriate protocol
	 */
	private int port;

	/**
	 * A private constructor for this class
	 */
	private Proxy(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * Get the proxy for the appropriate scheme.
	 * @param scheme The scheme to return the proxy server for.
	 * @return The proxy server for this scheme or null if there is not one.
	 */
	public static synchronized Proxy get(String scheme) {
		// In single-proxy mode every scheme resolves to the shared proxy, which may still be null.
		if (sameProxyForAllSchemes || scheme == null) {
			// If we are using the same scheme for all connections
			// then just return the all scheme proxy.
			return allSchemeProxy;
		}
		// Schemes are stored lowercase, so lookups ignore case.
		return (Proxy) proxies.get(scheme.toLowerCase());
	}

	/**
	 * Remove the proxy for a scheme
	 */
	public static synchronized Proxy remove(String scheme) {
		if (sameProxyForAllSchemes || scheme == null) {
			// If we are using the same scheme for all connections
			// then just remove the all scheme proxy.
			Proxy oldProxy = allSchemeProxy;
			// In single-proxy mode this clears the shared proxy; per-scheme entries stay in the
			// table.
			allSchemeProxy = null;
			return oldProxy;
		}
		return (Proxy) proxies.remove(scheme.toLowerCase());
	}

	/**
	 * Create a proxy server for the appropriate protocol
	 */
	public static synchronized Proxy create(String scheme, String address, int port) {
		Proxy proxy = null;
		// A null scheme always creates or updates the shared proxy, even when single-proxy mode is
		// off.
		if (sameProxyForAllSchemes || scheme == null) {
			if (allSchemeProxy == null) {
				// There is no allScheme proxy yet
				allSchemeProxy = new Proxy("All Protocols");
				
			}
			proxy = allSchemeProxy;
		} else {
			scheme = scheme.toLowerCase();
			proxy = (Proxy) proxies.get(scheme);
			if (proxy == null) {
				proxy = new Proxy(scheme);
				proxies.put(scheme, proxy);				
			}
		}
		// An existing proxy is updated in place, so earlier references see the new port and
		// address. The port is set first, so an invalid address leaves the new port already
		// applied.
		proxy.setPort(port);
		proxy.setAddress(address);
		return proxy;
	}

	/**
	 * Test if the same proxy address and port is used for all schemes.
	 */
	public static synchronized boolean isSameProxyForAllSchemes() {
		return sameProxyForAllSchemes;
	}
	
	/**
	 * Set if the same proxy address and port is used for all schemes.
	 * @param sameProxyForAllSchemes true if the same proxy should be used for 
	 * all schemes and false if not.
	 */
	public static synchronized void setSameProxyForAllSchemes(boolean sameProxyForAllSchemes) {
		// Switching modes keeps both the shared and per-scheme entries, so switching back restores
		// the earlier per-scheme proxies.
		Proxy.sameProxyForAllSchemes = sameProxyForAllSchemes;
	}
	
	/**
	 * Get the address for this scheme proxy
	 * @return The address of the proxy server, this can be a domain name or
	 * an IP address.
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Set the address of the proxy server
	 * @param address The address of the proxy server, this can be a domain 
	 * name or an IP address.
	 */
	public void setAddress(String address) {
		// Setters are not synchronized, so updates here are not guarded by the class lock used by
		// create.
		if (address == null) {
			throw new IllegalArgumentException("Proxy address must not be null.");
		}
		this.address = address;
	}

	/**
	 * Get the port of the proxy server
	 * @return The port number
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Set the port to use on the proxy server
	 * @param port The port to set. Must be positive and less than 65536
	 */
	public void setPort(int port) {
		// Zero is accepted; the valid range is 0 to 65535.
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Port must be positive and less then 64k");
		}
		this.port = port;
	}
	
	/**
	 * Get the scheme that the proxy is used for
	 * @return The scheme this proxy applies to or "All Protocols"
	 * representing that there is only a single proxy for all protocols
	 */
	public String getScheme() {
		return scheme;
	}

	/**
	 * Get the scheme and proxy address pair in a human readable form
	 * @return a human readable version of the proxy address and scheme.
	 */
	public String toString() {
		return scheme+": "+address+":"+port;
	}
}
