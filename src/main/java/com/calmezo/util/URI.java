package com.calmezo.util;

/**
 * A parsed URI reference.
 */
public class URI {
	private static final String PATH_CHARS = "-_.!~*'()/:@&=+$,;";
	private final java.net.URI uri;

	/**
	 * @throws IllegalArgumentException when the text is no URI.
	 */
	public URI(String uri) {
		try {
			this.uri = new java.net.URI(uri);
		} catch (java.net.URISyntaxException e) {
			// The checked syntax error becomes an unchecked one that keeps only the message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * @return the host, or null when the URI has none.
	 */
	public String getHost() {
		return uri.getHost();
	}

	/**
	 * Escapes the characters that may not stand in a URI path as %XX of their UTF-8 bytes.
	 */
	public static String encodePath(String path) {
		StringBuffer sb = new StringBuffer(path.length());
		byte[] bytes;
		try {
			bytes = path.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = path.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			// ASCII letters, digits and the listed path punctuation stay as they are.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| (b < 128 && PATH_CHARS.indexOf(b) >= 0)) {
				sb.append((char) b);
			} else {
				// Every other byte becomes %XX in upper-case hex: a space gives %20, and 'é'
				// (UTF-8 C3 A9) gives %C3%A9.
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
			}
		}
		return sb.toString();
	}
}
