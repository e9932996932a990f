package com.calmezo.io.impl.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from the wrapped stream, so a request
 * body ends at its Content-Length and the connection stays open for the next
 * request. A limit of -1 (no Content-Length) reads to the end of the wrapped
 * stream. Closing does not close the wrapped stream.
 */
public class LimitedInputStream extends InputStream
{
	private InputStream in;
	/**
	 * This counts down to 0. A negative value means there is no limit, and it is never changed.
	 */
	private int remaining;

	public LimitedInputStream( InputStream in, int limit )
	{
		this.in = in;
		this.remaining = limit;
	}

	public int read() throws IOException
	{
		if ( remaining == 0 )
		{
			return -1;
		}
		int c = in.read();
		// An end of stream is not counted. If the wrapped stream ends early, -1 is returned even
		// though remaining is still above 0.
		if ( c != -1 && remaining > 0 )
		{
			remaining--;
		}
		return c;
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if ( remaining == 0 )
		{
			return -1;
		}
		// With remaining 10 and len 4096, at most 10 bytes are read.
		if ( remaining > 0 && len > remaining )
		{
			len = remaining;
		}
		int n = in.read( b, off, len );
		if ( n > 0 && remaining > 0 )
		{
			remaining -= n;
		}
		return n;
	}

	public int available() throws IOException
	{
		int n = in.available();
		// Capped at remaining, so the caller never sees bytes that belong to the next request.
		return remaining >= 0 && n > remaining ? remaining : n;
	}
}
