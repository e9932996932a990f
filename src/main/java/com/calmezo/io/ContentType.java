package com.calmezo.io;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A content type abstraction on which methods usually expect a content type
 * interface.
 * This type can contain one or more parameters each of which consists of a key
 * and a value according to RFC 1521.
 */
public class ContentType {

	/**
	 * A very basic lookup table for guessing document versions from the content
	 * type if no version is available.
	 */
	private static Hashtable versionTable = new Hashtable();
	
	private String lowerCaseName;
	private String name;
	private String version;
	/**
	 * Computed in the constructor and updated when parse adds a charset; other parameters do not
	 * change it, while equals does compare them.
	 */
	private int hashcode;
	private Hashtable parameters;
	private static final String KEY_CHARSET = "charset";
	
	/**
	 * Setup the basic version lookup table for version guessing
	 */
	static {
		versionTable.put("text/x-vcard", "2.1");
		versionTable.put("text/vcard", "3.0");
		versionTable.put("text/x-vcalendar", "1.0");
		versionTable.put("text/calendar", "2.0");
		versionTable.put("text/plain", "1.0");
		versionTable.put("text/x-vnote", "1.1");
	}

	/**
	 * Create a new content type with a given name.
	 * @param name The document name. For example <b>text/x-vcard</b> for a 
	 *	vCard file.
	 */
	public ContentType(String name) {
		this(name, null, null);
	}
	
	/**
	 * Create a new content type with a given name and version.
	 * @param name The document name. For example <b>text/x-vcard</b> for a 
	 *	vCard file.
	 * @param version the object version such as <b>2.1</b>
	 */
	public ContentType(String name, String version) {
		this(name, version, null);
	}
	
	/**
	 * Create a new content type with a given name, version and charset.
	 * @param name The document name. For example <b>text/x-vcard</b> for a 
	 *	vCard file.
	 * @param version the object version such as <b>2.1</b>
	 * @param charset the charset
	 */
	public ContentType(String name, String version, String charset) {
		if (name == null) {
			throw new NullPointerException();
		}
		parameters = new Hashtable();
		this.version = version;
		this.name    = name;
		setCharset(charset);
		// Names compare case-insensitively through this lowercase copy, while getName keeps the
		// original case.
		this.lowerCaseName = name.toLowerCase();

		if (version == null && getCharset() == null) {
			this.hashcode = lowerCaseName.hashCode();
		} else if (getCharset() == null) {
			// Version and charset are folded into the hash only when present, so equal objects
			// produce equal hashes.
			this.hashcode = lowerCaseName.hashCode() ^ version.hashCode();
		} else {
			this.hashcode = lowerCaseName.hashCode() ^ (version == null ? 0 : version.hashCode()) ^ getCharset().hashCode();
		}
	}

	public String getCharset() {
		return (String) parameters.get(KEY_CHARSET);
	}
	
	private void setCharset(String charset) {
		if (charset == null) {
			parameters.remove(KEY_CHARSET);
		} else {
			parameters.put(KEY_CHARSET, charset);
		}
	}
	
	/**
	 * Parse a string to create a new content type
	 * @param s The string to parse, for example <b>text/x-vcard; charset=UTF-8</b>
	 * @return A new ContentType based on the given string
	 */
	public static ContentType parse(String s) {
		// For "text/x-vcard; charset=UTF-8" the name is "text/x-vcard" and the parameter charset
		// maps to "UTF-8".
		int semiColon = s.indexOf(';');
		if (semiColon == -1) {
			return new ContentType(s);
		}
		String name = s.substring(0, semiColon).trim();
		ContentType contentType = new ContentType(name);
		s = s.substring(semiColon + 1);
		while ((semiColon = s.indexOf(';')) != -1) {
			String parameter = s.substring(0, semiColon);
			addParameter(contentType, parameter);
			s = s.substring(semiColon + 1);
		}
		// The text after the last semicolon is always parsed, so a trailing ";" passes an empty
		// parameter here.
		addParameter(contentType, s);
		return contentType;
	}
	
	/**
	 * Add a parameter to the content type from the string representation of
	 * the parameter,
	 */
	private static void addParameter(ContentType contentType, String parameter) {
		int equals = parameter.indexOf('=');
		// A parameter without '=' is skipped.
		if (equals == -1) {
			return;
		}
		String key = parameter.substring(0, equals).toLowerCase().trim();
		String value = parameter.substring(equals + 1).trim();
		// A repeated key keeps only its last value.
		contentType.parameters.put(key, value);
		if (KEY_CHARSET.equals(key)) {
			contentType.hashcode = contentType.lowerCaseName.hashCode() ^ (contentType.version == null ? 0 : contentType.version.hashCode()) ^ value.hashCode();
		}
	}
	
	/**
	 * Get the content version. This method can return null if the version is
	 * not known. 
	 * @return The document version such as <b>2.1</b>.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Get the document name
	 * @return The document name such as <b>text/x-vcard</b> for a VCF
	 */
	public String getName() {
		return name;
	}

	/**
	 * Calculate a hashcode for this content type
	 * @return The hashcode for the object
	 */
	public int hashCode() {
		return hashcode;
	}
	
	/**
	 * Test if another content type has the same name, ignoring the version
	 */
	public boolean equalsIgnoreVersion(ContentType contentType) {
		if (contentType == null) {
			return false;
		}
		return lowerCaseName.equals(contentType.lowerCaseName);
	}
	
	/**
	 * Check if two objects are equal, testing name, version and parameters
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ContentType)) {
			return false;
		}
		ContentType that = (ContentType) obj;
		if (!this.lowerCaseName.equals(that.lowerCaseName)) {
			return false;
		}
		if ((this.version != null) && !this.version.equals(that.version)) {
			return false;
		}
		// Null and non-null versions differ, but two null versions are equal.
		if ((this.version == null) && (that.version != null)) {
			return false;
		}
		if (this.parameters.size() > 0 || that.parameters.size() > 0) { 
			if (!this.parameters.equals(that.parameters)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the content type as a content type string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		// Hashtable order is unspecified, so parameter order in the output may differ from the
		// parsed input.
		Enumeration keys = parameters.keys();
		while (keys.hasMoreElements()) {
			sb.append("; ");
			String key = (String) keys.nextElement();
			sb.append(key);
			sb.append('=');
			sb.append(parameters.get(key));
		}
		return sb.toString();
	}
	
	/**
	 * Guess the version using the available information in a content type
	 */
	public static String guessVersion(ContentType contentType) {
		if (contentType.getVersion() != null) {
			return contentType.getVersion();
		}
		// Returns null when the type has no explicit version and is not in the lookup table.
		return (String) versionTable.get(contentType.getName().toLowerCase());
	}
}
