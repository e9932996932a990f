/*
 * Parses in three passes. unfold joins continuation lines into logical lines, a scan takes the
 * first VERSION line to override the type's version, and a stack walk pairs BEGIN with END. That
 * walk creates the root and the nested components and attaches every other line as a property of
 * the innermost known component. Parsing returns at the END that closes the root, so any later
 * lines are never examined.
 */
package com.soldetor.pim;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * Reads the first VCARD or VCALENDAR of a stream: unfolds lines and quoted-printable soft breaks,
 * splits each line into name, parameters and value, and decodes the value.
 */
final class ContentParser
{
	private ContentParser()
	{
	}

	/** The version a content type or version names, or null if it names none of these. */
	static String version(String type, boolean calendar)
	{
		// Only the text before the first ';' counts, so "Text/Calendar; charset=utf-8" gives
		// "2.0". A null type reads as empty and gives null.
		String t = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
		if (calendar) {
			if (t.equals("text/x-vcalendar") || t.equals("1.0"))
				return "1.0";
			if (t.equals("text/calendar") || t.equals("2.0"))
				return "2.0";
		} else {
			if (t.equals("text/x-vcard") || t.equals("2.1"))
				return "2.1";
			if (t.equals("text/vcard") || t.equals("3.0"))
				return "3.0";
		}
		return null;
	}

	static PIMComponent parse(InputStream in, String charset, String type, boolean calendar) throws PIMException, IOException
	{
		if (charset == null)
			charset = "UTF-8";
		// The whole stream is read into memory and decoded with the charset before any parsing.
		Vector lines = unfold(new String(in.readAllBytes(), charset));
		String version = version(type, calendar);
		// The type's version is only a fallback. The first line starting with "VERSION:", in any
		// case and even inside a nested component, wins; "VERSION;..." does not match.
		if (version == null)
			version = calendar ? "1.0" : "2.1";
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.toUpperCase().startsWith("VERSION:")) {
				version = line.substring(8).trim();
				break;
			}
		}
		String rootName = calendar ? "VCALENDAR" : "VCARD";
		PIMComponent root = null;
		// components and names move in step. components holds null for a nested block its parent
		// doesn't know, so that block's lines are skipped while names still checks its END.
		Stack components = new Stack();
		Stack names = new Stack();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			Vector head = split(line);
			String name = (String) head.get(0);
			String value = (String) head.remove(head.size() - 1);
			if (name.equals("BEGIN")) {
				value = value.trim().toUpperCase();
				if (components.isEmpty()) {
					if (!value.equals(rootName))
						throw new PIMException("Expected BEGIN:" + rootName + ": " + line);
					root = calendar ? (PIMComponent) new Calendar(version) : new VCard(version);
					components.push(root);
				} else {
					PIMComponent parent = (PIMComponent) components.peek();
					// parent is null inside an unknown block, so everything nested within it stays
					// unknown too.
					PIMComponent child = (parent == null) ? null : parent.createComponent(value);
					if (child != null)
						parent.addComponent(child);
					components.push(child);
				}
				names.push(value);
			} else if (name.equals("END")) {
				// END must match the innermost open BEGIN name, ignoring case. A stray or
				// mismatched END throws.
				if (names.isEmpty() || !names.peek().equals(value.trim().toUpperCase()))
					throw new PIMException("Unexpected line: " + line);
				components.pop();
				names.pop();
				if (components.isEmpty())
					return root;
			} else if (components.isEmpty()) {
				throw new PIMException("Expected BEGIN:" + rootName + ": " + line);
			} else if (components.peek() != null && !(name.equals("VERSION") && components.peek() == root)) {
				PIMComponent component = (PIMComponent) components.peek();
				component.addProperty(property(component, head, value, charset));
			}
		}
		// Reached when the input ends before the root closes; names.peek() is then the innermost
		// block still open.
		throw new PIMException((root == null) ? "No BEGIN:" + rootName : "Missing END:" + names.peek());
	}

	private static Property property(PIMComponent component, Vector head, String value, String charset)
	{
		Property property = component.createProperty((String) head.get(0));
		for (int i = 1; i < head.size(); i++) {
			String param = (String) head.get(i);
			int eq = param.indexOf('=');
			String name = (eq < 0) ? null : param.substring(0, eq).trim();
			// A bare parameter has eq -1, so its whole text is the value. "QUOTED-PRINTABLE" then
			// becomes ENCODING, and anything else, such as "HOME", becomes TYPE.
			String values = param.substring(eq + 1).trim();
			if (name == null)
				name = values.matches("(?i)QUOTED-PRINTABLE|BASE64|8BIT|7BIT") ? "ENCODING" : "TYPE";
			// Splits only at commas with an even number of quotes after them, which are the commas
			// outside quotes. For "a,b",c the first comma has one quote after it and is kept,
			// giving a,b and c once quotes are removed.
			String[] each = values.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			for (int j = 0; j < each.length; j++)
				property.addParameter(name, each[j].replace("\"", ""));
		}
		String encoding = property.getParameterValue("ENCODING");
		// Quoted-printable values are decoded. Base64 values only lose the white space left by
		// unfolding. Other values are unescaped unless component.isLegacy().
		if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
			value = Text.decodeQuotedPrintable(value, property.getParameterValue("CHARSET"), charset);
		else if ("BASE64".equalsIgnoreCase(encoding) || "B".equalsIgnoreCase(encoding))
			value = value.replaceAll("\\s", "");
		else if (!component.isLegacy())
			value = Text.unescape(value);
		property.setString(value);
		return property;
	}

	/**
	 * Splits a line into the name (upper case, without a group), the parameters and, last, the
	 * value. ';' and ':' in quoted parameter values don't count.
	 */
	private static Vector split(String line) throws PIMException
	{
		Vector parts = new Vector();
		boolean quoted = false;
		int start = 0;
		// For item1.TEL;TYPE="a:b":555, the ';' gives "item1.TEL". The quoted ':' is skipped, and
		// the next ':' yields TYPE="a:b" and the value "555". The group prefix is then cut,
		// leaving the name TEL.
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == ';' || c == ':')) {
				parts.add(line.substring(start, i));
				start = i + 1;
				if (c == ':') {
					parts.add(line.substring(start));
					String name = (String) parts.get(0);
					name = name.substring(name.lastIndexOf('.') + 1).trim().toUpperCase();
					// A name with any character other than letters, digits or '-' leaves the loop
					// for the malformed-line exception. So does a line that has no unquoted ':'.
					if (!name.matches("[A-Z0-9-]+"))
						break;
					parts.set(0, name);
					return parts;
				}
			}
		}
		throw new PIMException("Malformed line: " + line);
	}

	/** Joins folded lines and quoted-printable soft breaks; drops empty lines. */
	private static Vector unfold(String text)
	{
		Vector lines = new Vector();
		StringBuffer line = null;
		String[] physical = text.split("\r\n|\r|\n");
		for (int i = 0; i < physical.length; i++) {
			String next = physical[i];
			// A soft break needs a trailing '=' and QUOTED-PRINTABLE before the first ':' of the
			// line so far. The '=' is removed and the next physical line is appended unchanged.
			if (line != null && line.length() > 0 && line.charAt(line.length() - 1) == '=' && isQuotedPrintable(line.toString())) {
				line.setLength(line.length() - 1);
				line.append(next);
			} else if (line != null && next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
				// A leading space or tab marks a fold, and exactly that one character is removed.
				line.append(next.substring(1));
			} else {
				if (line != null)
					lines.add(line.toString());
				// A blank line closes the current line and opens none, so an indented line after
				// it starts a new logical line.
				line = (next.trim().length() == 0) ? null : new StringBuffer(next);
			}
		}
		if (line != null)
			lines.add(line.toString());
		return lines;
	}

	private static boolean isQuotedPrintable(String line)
	{
		// colon > 0, so a line that starts with ':' or has no ':' never counts.
		int colon = line.indexOf(':');
		return colon > 0 && line.substring(0, colon).toUpperCase().indexOf("QUOTED-PRINTABLE") >= 0;
	}
}
