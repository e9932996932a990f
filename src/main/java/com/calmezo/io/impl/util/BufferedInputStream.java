package com.calmezo.io.impl.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffering input stream for runtimes without java.io.BufferedInputStream
 * (CLDC). Reads fill the buffer from the wrapped stream with one read call at
 * a time, so a read never blocks for more than the wrapped stream offers.
 */
public class BufferedInputStream extends InputStream
{
	private InputStream in;
	private byte[] buf;
	private int pos;
	private int count;

	public BufferedInputStream( InputStream in )
	{
		this( in, 2048 );
	}

	public BufferedInputStream( InputStream in, int size )
	{
		this.in = in;
		this.buf = new byte[ size ];
	}

	/**
	 * Refills the empty buffer; false at the end of the wrapped stream.
	 */
	private boolean fill() throws IOException
	{
		// The buffer is emptied first, so an end of stream or an exception leaves nothing stale to
		// read.
		pos = 0;
		count = 0;
		int n = in.read( buf, 0, buf.length );
		// A read of 0 bytes is treated as the end of the stream, the same as -1.
		if ( n <= 0 )
		{
			return false;
		}
		count = n;
		return true;
	}

	public synchronized int read() throws IOException
	{
		if ( pos >= count && !fill() )
		{
			return -1;
		}
		// The mask maps the byte to 0..255, so a 0xFF byte is not taken as -1 (end of stream).
		return buf[ pos++ ] & 0xff;
	}

	public synchronized int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 )
		{
			return 0;
		}
		if ( pos >= count )
		{
			// A request at least as large as the buffer goes straight to the wrapped stream.
			if ( len >= buf.length )
			{
				return in.read( b, off, len );
			}
			if ( !fill() )
			{
				return -1;
			}
		}
		// Returns only what the buffer holds. With 100 bytes buffered and len 500, the result is
		// 100.
		int n = Math.min( len, count - pos );
		System.arraycopy( buf, pos, b, off, n );
		pos += n;
		return n;
	}

	public synchronized int available() throws IOException
	{
		return ( count - pos ) + in.available();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
