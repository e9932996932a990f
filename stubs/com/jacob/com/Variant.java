/*
 * Stand-in for JACOB's com.jacob.com.Variant (pre-1.10 API): a COM VARIANT holding nothing, an int,
 * a double, a date (OLE automation days since 1899-12-30, local time), a boolean, a string or a
 * COM object. Conversions behave like VariantChangeType with US English settings, so a date reads
 * as text like "3/20/2006 2:22:00 PM".
 */
package com.jacob.com;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public class Variant
{
	static final int EMPTY = 0, INT = 3, DOUBLE = 5, DATE = 7, STRING = 8, DISPATCH = 9, BOOLEAN = 11;

	private static final LocalDateTime OLE_BASE = LocalDateTime.of(1899, 12, 30, 0, 0);
	private static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);
	private static final DateTimeFormatter[] DATE_INPUT = {
		DATE_TEXT, DateTimeFormatter.ofPattern("M/d/yyyy h:mm a", Locale.US), DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US) };

	final int vt;
	final Object value;

	Variant(int vt, Object value)
	{
		this.vt = value == null ? EMPTY : vt;
		this.value = value;
	}

	public Variant()
	{
		this(EMPTY, null);
	}

	public Variant(int i)
	{
		this(INT, Integer.valueOf(i));
	}

	public Variant(double d)
	{
		this(DOUBLE, Double.valueOf(d));
	}

	public Variant(boolean b)
	{
		this(BOOLEAN, Boolean.valueOf(b));
	}

	public Variant(Object o)
	{
		this(typeOf(o), o instanceof Dispatch ? ((Dispatch)o).target() : o instanceof Variant ? ((Variant)o).value : o);
	}

	private static int typeOf(Object o)
	{
		if (o instanceof Variant) return ((Variant)o).vt;
		if (o instanceof Integer || o instanceof Short || o instanceof Long) return INT;
		if (o instanceof Number) return DOUBLE;
		if (o instanceof Boolean) return BOOLEAN;
		if (o instanceof Dispatch || o instanceof ComObject) return DISPATCH;
		return STRING;
	}

	static Variant date(double oleDate)
	{
		return new Variant(DATE, Double.valueOf(oleDate));
	}

	/** VT_EMPTY, VT_NULL and a null object read as null. */
	public boolean isNull()
	{
		return vt == EMPTY;
	}

	public String toString()
	{
		switch (vt) {
			case EMPTY: return "";
			case DATE: return DATE_TEXT.format(toLocal(toDate()));
			case BOOLEAN: return ((Boolean)value).booleanValue() ? "True" : "False";
			case INT: return value.toString();
			case DOUBLE: {
				double d = ((Double)value).doubleValue();
				return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d) : Double.toString(d);
			}
			case DISPATCH: throw new ComFailException("Type mismatch: object to string");
			default: return (String)value;
		}
	}

	public int toInt()
	{
		return (int)Math.round(toDouble());
	}

	public double toDouble()
	{
		switch (vt) {
			case EMPTY: return 0;
			case BOOLEAN: return ((Boolean)value).booleanValue() ? -1 : 0;
			case STRING:
				try {
					return Double.parseDouble(((String)value).trim());
				}
				catch (NumberFormatException e) {
					throw new ComFailException("Type mismatch: \"" + value + "\"");
				}
			case DISPATCH: throw new ComFailException("Type mismatch: object to number");
			default: return ((Number)value).doubleValue();
		}
	}

	public double toDate()
	{
		if (vt == STRING)
			return parseDate((String)value);
		return toDouble();
	}

	public double getDate()
	{
		if (vt != DATE)
			throw new IllegalStateException("getDate() only legal on Variants of type VariantDate, not " + vt);
		return toDate();
	}

	public boolean toBoolean()
	{
		if (vt == STRING)
			return "true".equalsIgnoreCase((String)value) || (!"false".equalsIgnoreCase((String)value) && toDouble() != 0);
		return vt == BOOLEAN ? ((Boolean)value).booleanValue() : toDouble() != 0;
	}

	public Dispatch toDispatch()
	{
		if (vt == EMPTY)
			return null;
		if (vt != DISPATCH)
			throw new ComFailException("Type mismatch: not an object");
		return new Dispatch((ComObject)value);
	}

	/** A string comes back as its bytes in the platform charset. */
	public Object toByteArray()
	{
		return vt == EMPTY ? new byte[0] : toString().getBytes();
	}

	/**
	 * Does nothing here, since this Variant holds no native memory; JACOB's release frees the
	 * native VARIANT.
	 */
	public void release()
	{
	}

	static double toOleDate(LocalDateTime t)
	{
		return ChronoUnit.MILLIS.between(OLE_BASE, t) / 86400000d;
	}

	static LocalDateTime toLocal(double oleDate)
	{
		// Negative dates are split with floor here, so -1.25 gives 12/28/1899 6:00 PM. OLE
		// automation reads the fraction as a magnitude and gives 12/29/1899 6:00 AM.
		long days = (long)Math.floor(oleDate);
		long millis = Math.round((oleDate - days) * 86400000d);
		return OLE_BASE.plusDays(days).plus(millis, ChronoUnit.MILLIS);
	}

	static double parseDate(String text)
	{
		for (int i = 0; i < DATE_INPUT.length; i++) {
			try {
				if (i == DATE_INPUT.length - 1)
					return toOleDate(LocalDate.parse(text.trim(), DATE_INPUT[i]).atStartOfDay());
				return toOleDate(LocalDateTime.parse(text.trim(), DATE_INPUT[i]));
			}
			catch (DateTimeParseException e) {
			}
		}
		throw new ComFailException("Type mismatch: not a date \"" + text + "\"");
	}
}
