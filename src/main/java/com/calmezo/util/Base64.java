/*
 * Encodes three bytes at a time into four characters, padding with '='. Decoding runs the other
 * way: it accumulates six bits per character and emits a byte whenever eight bits are available.
 */
package com.calmezo.util;

/**
 * Base64 (RFC 2045 alphabet) without line breaks.
 */
public class Base64 {
	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64() {}

	public static char[] encode(byte[] data) {
		// Every group of up to three bytes yields four chars, so 5 bytes give (5+2)/3*4 = 8.
		char[] out = new char[(data.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xff;
			out[o++] = ALPHABET[(n >> 18) & 63];
			out[o++] = ALPHABET[(n >> 12) & 63];
			// When a final group has one byte, the last two chars are '='; when it has two bytes,
			// only the last char is.
			out[o++] = i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=';
			out[o++] = i + 2 < data.length ? ALPHABET[n & 63] : '=';
		}
		return out;
	}

	/**
	 * Decodes the Base64 characters in data; white space and padding are skipped.
	 * @throws IllegalArgumentException on a character outside the alphabet.
	 */
	public static byte[] decode(char[] data) {
		// An upper bound on the output size. Skipped padding and white space only shrink the
		// result, which is trimmed to o bytes at the end.
		byte[] out = new byte[data.length * 3 / 4];
		int o = 0, bits = 0, n = 0;
		for (int i = 0; i < data.length; i++) {
			char c = data[i];
			if (c == '=' || c == ' ' || c == '\r' || c == '\n' || c == '\t') {
				continue;
			}
			int v = indexOf(c);
			if (v < 0) {
				throw new IllegalArgumentException("Not a Base64 character: " + c);
			}
			// n only grows; the cast to byte keeps the 8 bits just above the remaining bit count,
			// so higher bits shifted out don't matter. Fewer than 8 leftover bits at the end are
			// dropped.
			n = (n << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out[o++] = (byte) (n >> bits);
			}
		}
		byte[] result = new byte[o];
		System.arraycopy(out, 0, result, 0, o);
		return result;
	}

	private static int indexOf(char c) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 52;
		if (c == '+') return 62;
		if (c == '/') return 63;
		return -1;
	}
}
