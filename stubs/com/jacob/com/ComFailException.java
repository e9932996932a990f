/*
 * Stand-in for JACOB's com.jacob.com.ComFailException (pre-1.10 API): a COM call that returned a
 * failure code, e.g. an unknown ProgID, name or object.
 */
package com.jacob.com;

public class ComFailException extends ComException
{
	public ComFailException(String description)
	{
		super(description);
	}
}
