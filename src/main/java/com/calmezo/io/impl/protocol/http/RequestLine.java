package com.calmezo.io.impl.protocol.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * This class represents an HTTP request line.
 *
 *
 */
public class RequestLine
{
	public static final String C_HTTP_1_1 = "HTTP/1.1";
	private String uri;
	private String protocol;
	private String method;
	/**
	 * Tokens are stored back to back without separators; offset marks where the current one
	 * starts.
	 */
	private byte[] readbuf = new byte[ 1024 ];

	/**
	 * Create a new instance of RequestLine.
	 */
	public RequestLine()
	{
	}

	/**
	 * Create a new instance of RequestLine.
	 *
	 * @param requestLine the request line , as specfied in RFC 2616
	 *
	 * @exception HttpException if the Request Line cannot be parsed
	 */
	public RequestLine( String requestLine ) throws HttpException
	{
		this();
		read( requestLine );
	}


	/**
	 * Read a request line consisting of method, uri and protocol.
	 *
	 * @param requestLine the request line , as specfied in RFC 2616
	 *
	 * @exception HttpException if the Request Line cannot be parsed
	 */
	public void read( String requestLine ) throws HttpException
	{
		parseRequestLine( requestLine );
	}
	
	/**
	 * Read a request line . Only the POST method and HTTP/1.1 are supported.
	 * 
	 * This method will limit the maximum length of the request line (including all extra white space).
	 *
	 * @param inputStream the InputStream to get the request line out of
	 *
	 * @throws IOException
	 * if there is an underlying IO Problem
	 **/
	public void read( InputStream inputStream ) throws IOException, HttpException 
	{
		int c;

		protocol = null;
		method = null;
		uri = null;

		int size = 0;
		int offset = 0;
		int token = 0;

		while ( (c = inputStream.read()) != -1 )
		{
			switch (c)
			{
				// '\n' ends the line; ' ' and '\r' close the current token.
				case '\n' :
					break;

				case '\r' :
				case ' ' :
					{
						if ( token == 0 )
						{
							// method
							if ( readbuf[ 0 ] == 'P' && readbuf[ 1 ] == 'O' )
							{
								// Only the first two bytes are checked, so a method starting with
								// "PO" is recorded as POST. Anything else gets 405.
								method = "POST";
							}
							else
							{
								throw new HttpException( 405, "Method '" +
								new String( readbuf, 0, offset, size - offset ) + "' is not supported." );
							}
						}
						else if ( token == 1 )
						{
							// uri
							uri = new String( readbuf, 0, offset, size - offset );
						}
						else if ( token == 2 )
						{
							// protocol
							if ( readbuf[ size - 3 ] == '1' && readbuf[ size - 1 ] == '1' )
							{
								// Checks the third-last and last bytes: "HTTP/1.1" passes,
								// "HTTP/1.0" does not.
								protocol = C_HTTP_1_1;
							}
							else
							{
								throw new HttpException( 400, "Protocol '" +
								new String( readbuf, 0, offset, size - offset ) + "' is not supported." );
							}
						}
						token++;
						offset = size;
					}
					continue;

				default :
					{
						// just add to readbuffer
						readbuf[ size ] = (byte) c;
						// limit the length of requestline
						if ( ++size == 1024 )
						{
							// Only bytes other than space, CR and LF count, so at most 1023 of
							// them fit.
							throw new HttpException( 414 );
						}
					}
					continue;
			}
			break;
		}

		// The line held nothing but separators or end of stream, as when a kept-alive client
		// closes between requests.
		if ( size == 0 )
		{
			// throw EOF because of not receiving a "real" request
		    throw new EOFException( "The stream has been closed by the peer." );
		}
		// Each token must be closed by a separator. "POST /x HTTP/1.1\r\n" gives 3, but a line
		// ending in a bare "\n" leaves the protocol open and gives 2.
		if (token != 3)
		{
			// return a 400-bad syntax
			throw new HttpException( 400 );
		}
	}

	/**
	 * Write this requestline to the outputstream as ISO-8859-1
	 *
	 * @throws IOException if there is a stream problem
	 */
	public void write( OutputStream out ) throws IOException
	{
		// No CRLF is appended; unset parts are left out by toString.
		out.write( toString().getBytes( "ISO-8859-1" ) );
	}

	/**
	 * Get the request URI
	 * 
	 * @return String containing the request URI
	 **/
	public String getURI()
	{
		return uri;
	}
	
	/**
	 * Set the request URI
	 *
	 * @param aURI String containing the request URI
	 **/
	public void setURI( String aURI)
	{
		uri = aURI;
	}
	
	/**
	 * Get the requested protocol from default requestline
	 *
	 * @return String containing the requested protocol
	 **/
	public String getProtocol()
	{
		return protocol ;
	}

	/**
	 * Get the requested method
	 *
	 * @return String containing the requested method
	 **/
	public String getMethod()
	{
		return method;
	}

	/**
	 * Get the string representation for the request line
	 *
	 * @return the String containing the method, the uri and the protocol
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		if ( method != null )
		{
			sb.append( method );
			sb.append( ' ' );
		}
		if ( uri != null )
		{
			sb.append( uri );
			sb.append( ' ' );
		}
		if ( protocol != null )
		{
			sb.append( protocol );
		}

		return sb.toString();
	}

	private void parseRequestLine( String aRequestLine ) throws HttpException
	{
		// Unlike the stream form, any method and protocol are accepted; only the count of three
		// space-separated tokens is checked.
		StringTokenizer st = new StringTokenizer( aRequestLine, " " );

		int count = st.countTokens();
		
		if ( count == 3 ) 
		{
			method = st.nextToken();
			uri = st.nextToken();
			protocol = st.nextToken();
		}
		else 
		{
			throw new HttpException( 400 );
		}
	}
}
