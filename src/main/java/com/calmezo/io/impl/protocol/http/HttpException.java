package com.calmezo.io.impl.protocol.http;

import java.io.IOException;

/** A class that represents an exception caught in HTTP */
public class
HttpException
 extends IOException
{
	/** The status code. */
	private int statusCode = -1;

	/** Create a HttpException with the given status code. */
	public
	HttpException( int aStatusCode )
	{
		// No message, so toString() shows only the code and its phrase.
		statusCode = aStatusCode;
	}

	/** Create a HttpException with the given status code and message. */
	public
	HttpException( int aStatusCode, String aMessage )
	{
		super( aMessage );
		statusCode = aStatusCode;
	}
	
	/** Create a HttpException with no or an unknown status code. */
	public
	HttpException( String aMessage )
	{
	  super( aMessage );
	}

	/** Returns the status code from the header, or <code>-1</code> if
	 * theres none.
	 */
	public int
	getStatusCode()
	{
		return statusCode;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// -1 means no code; otherwise the text starts with the code and its phrase from
		// StatusCodes, then the message.
		if ( statusCode != -1 )
		{
			sb.append( statusCode ).append( ' ' );
			sb.append( StatusCodes.get( statusCode ) ).append( ' ' );
		}
		
		if ( getMessage() != null )
		{
			sb.append( getMessage() );
		}
		
		return sb.toString();
	}
}
