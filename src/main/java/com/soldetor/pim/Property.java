package com.soldetor.pim;

import com.soldetor.pim.impl.DateTime;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;
import java.util.Vector;

/**
 * One content line: a name, parameters and a value. The value is kept as given; its fields are
 * the parts between unescaped ';' (N, ADR, ORG, AALARM...). toString() is the content line in
 * the format of the component that created the property (vCard 2.1 / vCalendar 1.0 or vCard 3.0 /
 * iCalendar 2.0), unfolded.
 */
public class Property
{
	private static final String QP = "QUOTED-PRINTABLE";

	private final String name;
	private final boolean legacy;
	/** String[] {NAME, value}, one entry per value. */
	private final Vector params = new Vector();
	/**
	 * Never null: setString turns null into "".
	 */
	private String value = "";

	Property(String name, boolean legacy)
	{
		// Kept in upper case, so a property made as "tel" is named TEL.
		this.name = name.toUpperCase();
		this.legacy = legacy;
	}

	public String getName()
	{
		return name;
	}

	public String getString()
	{
		return value;
	}

	public void setString(String value)
	{
		this.value = (value == null) ? "" : value;
	}

	/** The field at the index with "\;" read as ';', or null past the last field. */
	public String getField(int index)
	{
		Vector fields = fields();
		// Example: the value "a\;b;c" gives field 0 "a;b", field 1 "c" and null for field 2.
		return (index < fields.size()) ? ((String) fields.get(index)).replace("\\;", ";") : null;
	}

	/** Sets the field at the index, adding empty fields before it as needed; ';' is escaped. */
	public void setField(int index, String field)
	{
		Vector fields = fields();
		// Example: for the value "a", setField(2, "x") gives "a;;x".
		while (fields.size() <= index)
			fields.add("");
		fields.set(index, (field == null) ? "" : field.replace(";", "\\;"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0)
				sb.append(';');
			sb.append(fields.get(i));
		}
		value = sb.toString();
	}

	private Vector fields()
	{
		Vector fields = new Vector();
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			// A ';' right after a backslash does not split.
			if (value.charAt(i) == ';' && (i == 0 || value.charAt(i - 1) != '\\')) {
				fields.add(value.substring(start, i));
				start = i + 1;
			}
		}
		// There is always at least one field; an empty value gives one empty field.
		fields.add(value.substring(start));
		return fields;
	}

	/**
	 * The value (field 0 of AALARM, DALARM...) as epoch ms: a trailing Z is UTC, else the zone of
	 * a known TZID parameter or the default zone. Throws IllegalArgumentException if it isn't a date.
	 */
	public long getDate()
	{
		// Alarm values have several fields, and the time is the first one.
		String text = name.endsWith("ALARM") ? getField(0) : value;
		String tzid = getParameterValue("TZID");
		TimeZone zone = TimeZone.getDefault();
		// An unknown TZID falls back to the default zone, not to the GMT that TimeZone.getTimeZone
		// would give.
		if (tzid != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(tzid))
			zone = TimeZone.getTimeZone(tzid);
		if ("DATE".equalsIgnoreCase(getParameterValue("VALUE")))
			return DateTime.parseDate(text, zone);
		return DateTime.parseDateTime(text, zone);
	}

	/** Sets the value to the time in UTC, yyyyMMdd'T'HHmmss'Z'. */
	public void setDate(long time)
	{
		setDate(time, "DATE-TIME");
	}

	/** valueType "DATE" sets the local date yyyyMMdd (and VALUE=DATE in 3.0/2.0), else as setDate(long). */
	public void setDate(long time, String valueType)
	{
		if ("DATE".equalsIgnoreCase(valueType)) {
			setString(DateTime.toDate(time));
			// Legacy formats don't write a VALUE parameter.
			if (!legacy)
				setParameter("VALUE", "DATE");
		} else {
			setString(DateTime.toDateTime(time));
			// Goes backwards so that a removal doesn't shift entries still to be checked.
			for (int i = params.size() - 1; i >= 0; i--) {
				String[] param = (String[]) params.get(i);
				if (param[0].equals("VALUE") && param[1].equalsIgnoreCase("DATE"))
					params.remove(i);
			}
		}
	}

	/** Sets the value to the local time of the calendar in its zone, without Z. */
	public void setDate(java.util.Calendar calendar)
	{
		setString(DateTime.toDateTime(calendar.getTimeInMillis(), calendar.getTimeZone()));
	}

	/** The decoded bytes of a BASE64 value, else the value in UTF-8. */
	public byte[] getBinary()
	{
		if (isBase64())
			return Base64.getMimeDecoder().decode(value);
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/** The DevInf data type: chr, int, bool, bin, datetime or phonenum. */
	public DataType getDataType()
	{
		String type = getParameterValue("VALUE");
		// A VALUE parameter takes the place of the property name, and both are looked up in the
		// same checks.
		String name = (type == null) ? this.name : type.toUpperCase();
		if (isBase64() || name.equals("BINARY"))
			return DataType.getInstance("bin");
		if (name.equals("TEL"))
			return DataType.getInstance("phonenum");
		if (name.equals("INTEGER") || name.equals("PRIORITY") || name.equals("SEQUENCE") || name.equals("PERCENT-COMPLETE"))
			return DataType.getInstance("int");
		if (name.equals("BOOLEAN"))
			return DataType.getInstance("bool");
		// This covers DTSTART, DTEND and the like, as well as AALARM, DALARM and the like.
		if (name.startsWith("DATE") || name.equals("TIME") || name.startsWith("DT") || name.endsWith("ALARM")
			|| Arrays.asList("BDAY", "REV", "DUE", "COMPLETED", "CREATED", "DCREATED", "LAST-MODIFIED", "EXDATE", "RDATE").contains(name))
			return DataType.getInstance("datetime");
		return DataType.getInstance("chr");
	}

	private boolean isBase64()
	{
		String encoding = getParameterValue("ENCODING");
		// "B" is the 3.0/2.0 name for base64.
		return "BASE64".equalsIgnoreCase(encoding) || "B".equalsIgnoreCase(encoding);
	}

	/** The first value of the parameter, or null. */
	public String getParameterValue(String name)
	{
		String[] values = getParameterValues(name);
		return (values.length > 0) ? values[0] : null;
	}

	public String[] getParameterValues(String name)
	{
		Vector values = new Vector();
		for (int i = 0; i < params.size(); i++) {
			String[] param = (String[]) params.get(i);
			if (param[0].equalsIgnoreCase(name))
				values.add(param[1]);
		}
		return (String[]) values.toArray(new String[values.size()]);
	}

	/** The names of the parameters, each once. */
	public String[] getParameterTypes()
	{
		Vector names = new Vector();
		for (int i = 0; i < params.size(); i++) {
			String paramName = ((String[]) params.get(i))[0];
			// Names are stored in upper case by addParameter, so exact matching is enough.
			if (!names.contains(paramName))
				names.add(paramName);
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/** Replaces all values of the parameter with this one. */
	public void setParameter(String name, String value)
	{
		for (int i = params.size() - 1; i >= 0; i--) {
			if (((String[]) params.get(i))[0].equalsIgnoreCase(name))
				params.remove(i);
		}
		addParameter(name, value);
	}

	public void addParameter(String name, String value)
	{
		// Appends; a duplicate name and value is kept.
		params.add(new String[] {name.toUpperCase(), value});
	}

	public boolean containsParameter(String name, String value)
	{
		String[] values = getParameterValues(name);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	public boolean isPreferred()
	{
		return containsParameter("TYPE", "PREF");
	}

	public void setPreferred(boolean preferred)
	{
		if (preferred) {
			// PREF is added only once.
			if (!isPreferred())
				addParameter("TYPE", "PREF");
			return;
		}
		for (int i = params.size() - 1; i >= 0; i--) {
			String[] param = (String[]) params.get(i);
			if (param[0].equals("TYPE") && param[1].equalsIgnoreCase("PREF"))
				params.remove(i);
		}
	}

	/** Whether the value is written quoted-printable: 2.1/1.0 only, when asked or needed. */
	private boolean isQuotedPrintable()
	{
		String encoding = getParameterValue("ENCODING");
		// In 2.1/1.0, a value that needs it is quoted-printable even without an ENCODING
		// parameter. In 3.0/2.0 it never is.
		return legacy && (QP.equalsIgnoreCase(encoding) || (encoding == null && Text.needsQuotedPrintable(value)));
	}

	/** The content line up to and including the ':'. */
	private String head()
	{
		StringBuffer line = new StringBuffer(name);
		Vector written = new Vector();
		for (int i = 0; i < params.size(); i++) {
			String[] param = (String[]) params.get(i);
			// Legacy format writes each value as its own parameter in stored order, with TYPE
			// values bare, as ";HOME".
			if (legacy) {
				line.append(';');
				if (!param[0].equals("TYPE"))
					line.append(param[0]).append('=');
				line.append(param[1]);
			} else if (!written.contains(param[0]) && !param[0].equals("CHARSET")
				&& !(param[0].equals("ENCODING") && QP.equalsIgnoreCase(param[1]))) {
				written.add(param[0]);
				String[] values = getParameterValues(param[0]);
				line.append(';').append(param[0]).append('=');
				for (int j = 0; j < values.length; j++) {
					if (j > 0)
						line.append(',');
					// Values containing ':', ';' or ',' are quoted so that parsing does not split
					// inside them.
					boolean quote = values[j].indexOf(':') >= 0 || values[j].indexOf(';') >= 0 || values[j].indexOf(',') >= 0;
					line.append(quote ? "\"" + values[j] + "\"" : values[j]);
				}
			}
		}
		if (isQuotedPrintable()) {
			// Adds the parameters a reader needs to decode a value that is quoted-printable
			// without being asked.
			if (getParameterValue("ENCODING") == null)
				line.append(";ENCODING=").append(QP);
			if (getParameterValue("CHARSET") == null && !Text.isAscii(value))
				line.append(";CHARSET=UTF-8");
		}
		return line.append(':').toString();
	}

	private String encodedValue()
	{
		if (isQuotedPrintable())
			return Text.encodeQuotedPrintable(value, getParameterValue("CHARSET"));
		// Legacy values are written as stored; 3.0/2.0 values are backslash-escaped.
		return legacy ? value : Text.escape(value);
	}

	/** Writes the folded content line (2.1/1.0 base64 values end with an empty line). */
	void write(StringBuffer out)
	{
		if (isQuotedPrintable()) {
			Text.foldQuotedPrintable(out, head(), encodedValue());
		} else {
			Text.fold(out, head() + encodedValue());
			// The empty line ends a 2.1/1.0 base64 value.
			if (legacy && isBase64())
				out.append("\r\n");
		}
	}

	public String toString()
	{
		// Unlike write(), this is not folded and has no line ending.
		return head() + encodedValue();
	}
}
