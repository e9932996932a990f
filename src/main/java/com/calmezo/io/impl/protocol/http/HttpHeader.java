package com.calmezo.io.impl.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents an HTTP request or response header.
 *
 * Headers are represented as name value pairs. In this case the name of the header
 * is case-insensitive and stored in lower case.
 * 
 */
public class HttpHeader
{
	public final static String C_CRLF = "\r\n";
	public static byte[] C_CRLF_Bytes;
	public static byte[] C_COLON_Bytes;

	/**
	 * Charset lookup failure is rethrown unchecked, so the class fails to load instead of leaving
	 * the byte constants null.
	 */
	static
	{
		try
		{
			C_CRLF_Bytes = C_CRLF.getBytes( "ASCII" );
			C_COLON_Bytes = ": ".getBytes( "ASCII" );
		}
		catch ( UnsupportedEncodingException uee )
		{
			throw new RuntimeException( uee.toString() );
		}
	}

	private boolean modified;

	/**
	 * The String representation of the current headers.
	 */
	private String headerString;

	/**
	 * The hash containing the headers as name value pairs.
	 */
	private Hashtable headers;

	/**
	 * The ordered list of headers.
	 */
	private Vector headerList;


	/**
	 * Create a new instance of HTTP header.
	 */
	public HttpHeader()
	{
		setModified( true );
		headers = new Hashtable();
		headerList = new Vector();
	}

	/**
	 * Initialize this http header 
	 */
	public void init()
	{
		modified = true;
		headers.clear();
		headerList.removeAllElements();
	}

	/**
	 * Get HTTP header names
	 */
	public Enumeration getHeaderNames()
	{
		return headers.keys();
	}
 
	/**
	 * Get HTTP header name
	 */
	public String getHeaderName( int index )
	{
		if ( index >= headerList.size() )
		{
			return null;
		}

		return (String) headerList.elementAt( index );
	}

	/**
	 * Get HTTP header
	 */
	public String getHeader( int index )
	{
		if ( index >= headerList.size() )
		{
			return null;
		}

		String name = (String) headerList.elementAt( index );
		return getHeader( name );
	}

	/**
	 * Get HTTP header
	 */
	public String getHeader( String aKey )
	{
		// Keys are stored lower case. The exact key is tried first, then its lower-case form, so
		// "Content-Length" finds "content-length".
		String[] val = (String[]) headers.get( aKey );
		if (val == null) {
			val = (String[]) headers.get( aKey.toLowerCase() );
		}
		// An empty stored array counts as absent. Only the first of several values is returned.
		if ( val != null && val.length > 0 )
		{
			return val[0];
		}

		return null;
	}

	/**
	 * Get HTTP header
	 */
	public String[] getHeaders( int index )
	{
		if ( index >= headerList.size() )
		{
			return new String[ 0 ];
		}

		String name = (String) headerList.elementAt( index );
		return getHeaders( name );
	}

	/**
	 * Get HTTP headers
	 */
	public String[] getHeaders( String aKey )
	{
		String[] val = (String[]) headers.get( aKey );
		if (val == null) {
			val = (String[]) headers.get( aKey.toLowerCase() );
		}
		if ( val == null )
		{
			// Never returns null; an absent header yields an empty array.
			val = new String[ 0 ];
		}
		return val;
	}
 
	/**
	 * Set HTTP header
	 * 
	 * @param aKey string key of the header
	 * @param aValue single value of the header
	 */
	public void setHeader( String aKey, String aValue )
	{
		if ( aValue == null )
		{
			headers.remove( aKey.toLowerCase() );
		}
		else
		{
			String aValueArray[] = new String[ 1 ];
			aValueArray[ 0 ] = aValue;
			setHeaders( aKey, aValueArray );
		}
	}

	/**
	 * Set HTTP header
	 * 
	 * @param aKey string key of the header
	 * @param aValue values of the header
	 */
	public void setHeaders( String aKey, String[] aValue )
	{
		setModified( true );

		// Lower-casing the key makes later lookups case-insensitive.
		String lKey = aKey.toLowerCase();

		if ( aValue == null )
		{
			headers.remove( lKey );
		}
		else
		{
			for ( int i = 0; i < aValue.length; i++ ) 
			{
				aValue[ i ] = aValue[ i ];
			}
			// The caller's array is stored as is, so later changes to it show in this header.
			headers.put( lKey, aValue );
		}
	}

	/**
	 * Add HTTP header
	 * 
	 * @param aKey string key of the header
	 * @param aValue single value of the header
	 */
	public void addHeader( String aKey, String aValue )
	{
		setModified( true );

		String lKey = aKey.toLowerCase();

		if ( aValue == null )
		{
			// A null value drops every value and every ordered-list entry for the name.
			headers.remove( lKey );
			while (headerList.removeElement(lKey));
		}
		else
		{
			// getHeaders never returns null, so this always appends: old ["gzip"] plus "br"
			// becomes ["gzip", "br"].
			String theOldValues[] = getHeaders( lKey );
			if ( theOldValues == null )
			{
				setHeader( lKey, aValue );
			}
			else
			{
				String theNewValues[] = new String[ theOldValues.length + 1 ];
				System.arraycopy( theOldValues, 0, theNewValues, 0, theOldValues.length );
				theNewValues[ theOldValues.length ] = aValue;
				headers.put( lKey, theNewValues );
				// The name is listed once per added value, so a repeated header appears at several
				// indexes, each giving all its values.
				headerList.addElement( lKey );
			}
		}
	}

	/**
	 * Read the http-headers. The headers have to be separated either by crlf or a single 0xa. The termination has to be
	 * either a single empty line separated by crlf or by &lt;lf&gt;
	 * 
	 * This method will limit the maximum number of headers (30), the length of the name (32)
	 * and the length of the value (4096).
	 *
	 * @throws IOException if there is an underlying IO problem or 
	 * if the resulting read violates the limit of the headers
	 */
	public void read( InputStream in ) throws IOException
	{
		setModified( true );

		// limit the maximum number of headers allowed
		int theNumberOfHeaders = 0;

		while ( parseNextLine( in ) )
		{
			// The empty line ending the block is not counted; the 31st header line is rejected
			// with 400.
			if ( ++theNumberOfHeaders > 30 )
			{
				throw new HttpException( 400, "Number of headers exceeds limit (30)." );
			}
		}

		// a content length that is no number is a bad request
		if ( getHeader( "content-length" ) != null && getIntHeader( "content-length" ) < 0 )
		{
			throw new HttpException( 400, "Bad Content-Length header." );
		}
	}

	/**
	 * Read header lines of the form key: value.
	 * 
	 * @param aHeader the String with the header information
	 * @throws IOException if there is an underlying IO problem or 
	 * if the resulting read violates the limit of the headers
	 * @throws HttpException
	 */
	public void read( String aHeader ) throws IOException, HttpException
	{
		// An empty string adds nothing and leaves the cached string untouched.
		if ( aHeader.length() == 0 )
		{
			return;
		}

		// The first CRLF ends a last line that lacks one, and the second forms the empty line that
		// stops parsing.
		aHeader += C_CRLF + C_CRLF;

		InputStream in = new ByteArrayInputStream( aHeader.getBytes( "ASCII" ) );
		read( in );
	}
	
	/**
	 * Read a single header line
	 *
	 * @return false if the end of the headers has been reached
	 */
	protected final boolean parseNextLine( InputStream aInputStream ) throws IOException, HttpException
	{
		int c;
		byte[] keyBuf = new byte[ 32 ];
		int keyLength = 0;

		// The name ends at ':'. A '\n' before any colon ends the header block and discards what
		// was read of that line, so "\r\n" and "\n" both work as terminator.
		while( ( c = aInputStream.read() ) != -1 )
		{
			switch (c)
			{
				case '\n' :
					{
						// an empty line ends the headers
						return false;
					}

				case ':' :
					break;

				default :
					{
						// convert to lower case ASCII
						if ( ( c < 91 ) && ( c > 64 ) )
						{
							c += 32;
						}
						keyBuf[ keyLength ] = (byte) c;
						// The name buffer holds 32 bytes, so names are at most 31 bytes long.
						if ( ++keyLength == 32 )
						{
							throw new HttpException( 400, "Size of " + "request headername exceeds server limit." );
						}
					}
					continue;
			}
			break;
		}

		// the name has to be followed by ": "
		if ( aInputStream.read() != ' ' )
		{
			// Exactly one space must follow the colon: "Name:value" is rejected and extra spaces
			// become part of the value. End of stream before the empty line also lands here.
			throw new HttpException( 400, "Bad header " + "line." );
		}

		byte[] valueBuf = new byte[ 4096 ];
		int valueLength = 0;

		// '\r' is dropped anywhere in the value, and '\n' or end of stream ends it. At most 4095
		// bytes fit.
		while ( ( c = aInputStream.read() ) != -1 )
		{
			switch ( c )
			{
				case '\n' :
					break;

				case '\r' :
					continue;

				default :
					{
						valueBuf[ valueLength ] = (byte) c;
						if ( ++valueLength == 4096 )
						{
							throw new HttpException( 400, "Size of " +
							"request headerfield exceeds server limit." );
						}
					}
					continue;
			}
			break;
		}

		// With high byte 0 this constructor maps each byte to the char of the same code, as
		// ISO-8859-1.
		String keyString = new String( keyBuf, 0, 0, keyLength );
		String valueString = new String( valueBuf, 0, 0, valueLength );

		// Repeated names accumulate rather than replace.
		addHeader( keyString, valueString );

		return true;
	}


	
	/**
	 * Write the headers to the output stream. An extra CRLF will be added to end.
	 *
	 * @throws IOException if there is an underlying IO problem
	 */
	public void write( OutputStream outStream ) throws IOException
	{
		OutputStreamWriter writer = new OutputStreamWriter( outStream, "ASCII" );

		// Order follows the hash table, not the order headers were read or set. Each value gets
		// its own line.
		for ( Iterator i = headers.entrySet().iterator(); i.hasNext(); ) 
		{
			Map.Entry entry = ( Map.Entry ) i.next();
			String key = ( String ) entry.getKey();
			String values[] = ( String[] ) entry.getValue();
			for ( int j = 0; j < values.length; j++ ) 
			{
				String value = values[ j ];
				writer.write( key );
				writer.write( ": " );
				writer.write( value );
				writer.write( C_CRLF );
			}
		}

		// The writer is flushed first so its buffered text precedes the raw empty line that ends
		// the block.
		writer.flush();

		outStream.write( C_CRLF_Bytes );
	}

	/**
	 * Get the String representation of this header.
	 *
	 * @return the lineend-terminated header lines
	 */
	public String toString()
	{
		// Cached text is reused until a setter or read marks the header modified.
		if ( !modified )
		{
			return headerString;
		}

		Iterator i = headers.entrySet().iterator();
		StringBuffer sb = new StringBuffer( 1024 );

		while ( i.hasNext() )
		{
			Map.Entry entry = ( Map.Entry ) i.next();
			String key = ( String ) entry.getKey();
			String values[] = ( String[] ) entry.getValue();
			for ( int j = 0; j < values.length; j++ )
			{
				String value = values[ j ];
				int keyLength = key.length();
				int valueLength = value.length();
				// Four extra chars hold ": " and CRLF: key "a" with value "b" gives "a: b\r\n",
				// six chars. Unlike write, no empty line is appended.
				char[] buf = new char[ keyLength + valueLength + 4 ];
				key.getChars( 0, keyLength, buf, 0 );
				buf[ keyLength ] = ':';
				buf[ keyLength + 1 ] = ' ';
				value.getChars( 0, valueLength, buf, keyLength + 2 );
				buf[ valueLength + keyLength + 2 ] = '\r';
				buf[ valueLength + keyLength + 3 ] = '\n';
				sb.append( buf );
			}
		}

		headerString = sb.toString();
		setModified( false );

		return headerString;
	}

	/**
	 * Get an integer header
	 */
	public int getIntHeader( String aName )
	{
		String theHeader = getHeader( aName );
		if ( theHeader != null )
		{
			// Parameters after ';' are ignored, so "10;x" gives 10. Absent or non-numeric gives
			// -1, as does the literal "-1".
			int idx = theHeader.indexOf( ';' );
			if ( idx != -1 )
			{
				theHeader = theHeader.substring( 0, idx );
			}

			try
			{
				return Integer.parseInt( theHeader.trim() );
			}
			catch ( NumberFormatException nfe )
			{
				return -1;
			}
		}

		return -1;
	}

	/**
	 * Set an integer header
	 */
	public void setIntHeader( String aName, int aValue )
	{
		setHeader( aName, Integer.toString( aValue ) );
	}

	/**
	 * Add an integer header
	 */
	public void addIntHeader( String aName, int aValue )
	{
		addHeader( aName, Integer.toString( aValue ) );
	}

	private void setModified( boolean value ) 
	{
		modified = value;
	}
}
