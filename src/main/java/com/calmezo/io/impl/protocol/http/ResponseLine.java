package com.calmezo.io.impl.protocol.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents an HTTP status line.
 * 
 */
public class ResponseLine
{
	private int statusCode;
	private final String protocol = "HTTP/1.1";
	private String reasonPhrase;

	/**
	 * Create a new instance of ResponseLine.
	 */
	public ResponseLine()
	{
		statusCode = 200;
		reasonPhrase = StatusCodes.get( 200 );
	}


	/**
	 * Write the statusline to the output stream. A crlf will be added to the end.
	 *
	 * @param out the outputstream
	 *
	 * @throws IOException if there is a stream problem
	 */
	public void write( OutputStream out ) throws IOException
	{
		String line = toString();
		int len = line.length();
		byte[] buf = new byte[ len ];
		// This deprecated overload keeps the low eight bits of each char.
		line.getBytes( 0, len, buf, 0 );
		out.write( buf );
		out.write( HttpHeader.C_CRLF_Bytes );
	}

	/**
	 * Get the status code
	 *
	 * @return int containing the status-code
	 **/
	public int getStatusCode()
	{
		return statusCode;
	}
	
	/**
	 * Set the status code
	 *
	 * @param aStatusCode the status code to be used
	 **/
	public void setStatusCode( int aStatusCode )
	{
		statusCode = aStatusCode;
		// The reason phrase follows the code unless set explicitly afterwards.
		reasonPhrase = StatusCodes.get( aStatusCode );
	}

	/**
	 * Set the status code
	 *
	 * @param aStatusCode the status code to be used
	 * @param aReasonPhrase the reason phrase for this status code
	 **/
	public void setStatusCode( int aStatusCode, String aReasonPhrase )
	{
		statusCode = aStatusCode;
		reasonPhrase = aReasonPhrase;
	}

	/**
	 * Get the reason phrase
	 *
	 * @return String containing the reason phrase
	 **/
	public String getReasonPhrase()
	{
		return reasonPhrase;
	}

	/**
	 * Set the reason phrase
	 *
	 * @param aReasonPhrase the Reason phrase to be used with this status code
	 **/
	public void setReasonPhrase( String aReasonPhrase )
	{
		reasonPhrase = aReasonPhrase;
	}

	/**
	 * Get String representation of the status-line
	 *
	 * @return String 3-byte status-code and reason phrase
	 **/
	public String toString()
	{
		int protocolLength = protocol.length();
		int reasonPhraseLength = 0;
		
		if ( reasonPhrase != null ) 
		{
			reasonPhraseLength = reasonPhrase.length();
		}
		
		// Five extra chars hold a space, three digits and a space. For 404 the digits are
		// 404/100=4, (404-400)/10=0 and 404-400=4.
		char[] buf = new char[ protocolLength + reasonPhraseLength + 5 ];
		
		protocol.getChars( 0, protocolLength, buf, 0 );
		buf[ protocolLength ] = ' ';
		
		// Only codes 100 to 999 print as three digits. A null reason phrase leaves the line ending
		// in a space.
		buf[ protocolLength + 1 ] = (char) ( ( statusCode / 100 ) + '0' );
		buf[ protocolLength + 2 ] = (char) ( ( ( statusCode - ( ( statusCode / 100 ) * 100 ) ) / 10 ) + '0' );
		buf[ protocolLength + 3 ] = (char) ( ( statusCode  - ( ( statusCode / 10 ) * 10 ) ) + '0' );
		
		buf[ protocolLength + 4 ] = ' ';

		if ( reasonPhrase != null ) 
		{
			reasonPhrase.getChars( 0, reasonPhraseLength, buf, protocolLength + 5 );
		}
		
		return new String( buf );
	}
}
