package com.soldetor.pim;

/**
 * Thrown when vCard or vCalendar content can't be parsed or a type isn't supported.
 */
public class PIMException extends Exception
{
	public PIMException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying cause for getCause().
	 */
	public PIMException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
