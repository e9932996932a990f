/*
 * Stand-in for JACOB's com.jacob.com.ComException (pre-1.10 API): a failed COM call.
 */
package com.jacob.com;

public class ComException extends RuntimeException
{
	public ComException(String description)
	{
		super(description);
	}
}
