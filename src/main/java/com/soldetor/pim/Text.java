package com.soldetor.pim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Value encodings and line folding of the content format.
 */
final class Text
{
	/**
	 * Upper-case digits only; decoding upper-cases a digit before looking it up, so "=3d" reads as
	 * "=3D".
	 */
	private static final String HEX = "0123456789ABCDEF";

	private Text()
	{
	}

	static boolean isAscii(String value)
	{
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) > 127)
				return false;
		}
		return true;
	}

	/** Line breaks and non-ASCII need quoted-printable in 2.1/1.0. */
	static boolean needsQuotedPrintable(String value)
	{
		return !isAscii(value) || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
	}

	private static Charset charset(String name, String fallback)
	{
		return (name != null && Charset.isSupported(name)) ? Charset.forName(name) : Charset.forName(fallback);
	}

	/** Encodes the value's bytes in the charset (UTF-8 if null); line breaks become =0D=0A. */
	static String encodeQuotedPrintable(String value, String charset)
	{
		// CRLF and a lone CR become LF first, so every line break, whatever its form, is written
		// as exactly one =0D=0A.
		byte[] bytes = value.replace("\r\n", "\n").replace('\r', '\n').getBytes(charset(charset, "UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			// A space or tab at the end of the value or just before a break is escaped as =20 or
			// =09, since trailing white space of a line can be lost in transport.
			boolean lineEnd = (i + 1 == bytes.length) || (bytes[i + 1] == '\n');
			if (b == '\n')
				sb.append("=0D=0A");
			else if ((b > 32 && b < 127 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd))
				sb.append((char) b);
			else
				sb.append('=').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
		}
		return sb.toString();
	}

	/** Decodes =XX escapes (soft breaks are already joined) in the charset; CRLF becomes LF. */
	static String decodeQuotedPrintable(String value, String charset, String fallback)
	{
		Charset cs = charset(charset, fallback);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A "=" not followed by two hex digits is kept as a literal character.
			int hi = (c == '=' && i + 2 < value.length()) ? HEX.indexOf(Character.toUpperCase(value.charAt(i + 1))) : -1;
			int lo = (hi >= 0) ? HEX.indexOf(Character.toUpperCase(value.charAt(i + 2))) : -1;
			if (lo >= 0) {
				bytes.write(hi * 16 + lo);
				i += 2;
			} else {
				// Plain characters go in as their bytes in the same charset, so the whole value
				// decodes once and multi-byte escapes such as =C3=A9 join up.
				byte[] b = String.valueOf(c).getBytes(cs);
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), cs).replace("\r\n", "\n");
	}

	/** 3.0/2.0 text: a backslash (but the "\;" of a field) as "\\", line breaks as "\n". */
	static String escape(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// "\;" must reach the field splitter unchanged, so that backslash isn't doubled:
			// "a\;b" stays, "a\b" becomes "a\\b".
			if (c == '\\')
				sb.append((i + 1 < value.length() && value.charAt(i + 1) == ';') ? "\\" : "\\\\");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append((i + 1 < value.length() && value.charAt(i + 1) == '\n') ? "" : "\\n");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Reads \n, \N, \\ and \, of 3.0/2.0 text; "\;" stays for the fields. */
	static String unescape(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// 0 stands for no next character; a lone trailing backslash is copied as is.
			char next = (i + 1 < value.length()) ? value.charAt(i + 1) : 0;
			if (c == '\\' && (next == 'n' || next == 'N')) {
				sb.append('\n');
				i++;
			} else if (c == '\\' && (next == '\\' || next == ',')) {
				sb.append(next);
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Folds the line at 75 characters, continuation lines starting with a space. */
	static void fold(StringBuffer out, String line)
	{
		int start = 0;
		// The first line holds 75 characters and later ones 74 after the leading space, so no line
		// is longer than 75.
		int max = 75;
		while (line.length() - start > max) {
			int end = start + max;
			// A surrogate pair is never split; that line is one character shorter.
			if (Character.isHighSurrogate(line.charAt(end - 1)))
				end--;
			out.append(line, start, end).append("\r\n ");
			start = end;
			max = 74;
		}
		out.append(line.substring(start)).append("\r\n");
	}

	/** Folds a quoted-printable value with soft line breaks, never inside an =XX escape. */
	static void foldQuotedPrintable(StringBuffer out, String head, String value)
	{
		StringBuffer line = new StringBuffer(head);
		for (int i = 0; i < value.length(); ) {
			// '=' always starts a three-character escape here, since the encoder escapes a literal
			// '='.
			int n = (value.charAt(i) == '=') ? 3 : 1;
			// 75 characters plus the soft-break "=" keeps each line within 76.
			if (line.length() + n > 75) {
				out.append(line).append("=\r\n");
				line.setLength(0);
			}
			line.append(value, i, i + n);
			i += n;
		}
		out.append(line).append("\r\n");
	}
}
