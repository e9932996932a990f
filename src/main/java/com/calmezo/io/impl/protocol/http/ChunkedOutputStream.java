/*
 * Buffers written bytes and sends them in HTTP chunked encoding. Each full or flushed buffer
 * becomes a hex size, an optional extension, CRLF, the data and CRLF. finish writes the zero-size
 * last chunk and the trailer only once. close finishes and then closes the wrapped stream.
 */
package com.calmezo.io.impl.protocol.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A class that implements a OutputStream and outputs all the data written
 * using HTTP Chunked Encoding and optionally appends a Trailer.
 *
 */
public class
ChunkedOutputStream extends FilterOutputStream
{
	
	/**
	 * Number of bytes buffered in buf, from 0 up to chunkSize.
	 */
	private int pos;
	private int chunkSize;
	private byte[] buf;
	
	public final static byte[] C_CRLF = new byte[]{'\r', '\n'};
	/**
	 * Hex size of a full chunk, computed once in the constructor; for the default 8192 it is
	 * "2000".
	 */
	private byte[] chunkSizeBytes;
	
	private String chunkExtension;
	private byte[] chunkExtensionBytes;
	
	private HttpHeader trailer = new HttpHeader();
	
	private boolean finished;
	
	public
	ChunkedOutputStream( OutputStream out ) throws IOException
	{
		this( out, 8192 );
	}
	
	
	public
	ChunkedOutputStream( OutputStream out, int chunkSize ) throws IOException
	{
		super( out );
		if ( chunkSize <= 0 )
		{
			throw new IllegalArgumentException( "Chunk size <= 0" );
		}
		
		this.chunkSize = chunkSize;
		
		chunkSizeBytes = Integer.toHexString(chunkSize).getBytes( "ASCII" );
		buf = new byte[chunkSize];
	}
	
	
	public void
	write( int b ) throws IOException
	{
		if ( pos < buf.length )
		{
			buf[pos] = (byte ) b;
			pos++;
		} else {
			// The buffer is full, so it is sent as a chunk; the retry then succeeds because flush
			// resets pos to 0.
			flush();
			write( b );
		}
	}
	
	
	public boolean
	isFinished()
	{
		return finished;
	}
	
	
	/**
	 * Copies the bytes into the chunk buffer, writing out each chunk
	 * as the buffer fills up.
	 */
	public void
	write( byte[] b, int off, int len )
	throws IOException
	{
		if ( b == null )
		{
			throw new NullPointerException();
		} else if ( off < 0 || off > b.length || len < 0 ||
							( off + len ) > b.length || ( off + len) < 0 )
		{
			throw new IndexOutOfBoundsException();
		} else if ( len == 0 )
		{
			return;
		}
		
		int available = buf.length - pos;
		// Fills the buffer to its end, sends it, and recurses on the rest. With chunkSize 4, pos 1
		// and len 6, it copies 3 bytes, flushes, then writes the remaining 3.
		if ( len > available )
		{
			System.arraycopy( b, off, buf, pos, available );
			pos += available;
			flush();
			write( b, off+available, len-available );
		} else {
			System.arraycopy( b, off, buf, pos, len );
			pos += len;
		}
		
		return;
	}
	
	
	public void
	setChunkExtension( String chunkExtension )
	{
		this.chunkExtension = chunkExtension;
		if ( chunkExtension != null )
		{
			try {
				this.chunkExtensionBytes = chunkExtension.getBytes( "ASCII" );
			} catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
				this.chunkExtensionBytes = chunkExtension.getBytes();
			}
		} else {
			this.chunkExtensionBytes = null;
		}
	}
	
	
	public int
	getChunkSize()
	{
		return chunkSize;
	}
	
	
	public String
	getChunkExtension()
	{
		return chunkExtension;
	}
	
	
	public HttpHeader
	getTrailer()
	{
		return trailer;
	}
	
	
	public void
	setTrailer( HttpHeader trailer )
	{
		this.trailer = trailer;
	}
	
	
	public void
	flush() throws IOException
	{
		if ( pos == 0 )
		{
			return;
		}
		
		// A partial chunk needs its own hex size; pos 10 gives "a".
		if ( pos == chunkSize )
		{
			out.write( chunkSizeBytes );
		} else {
			out.write( Integer.toHexString(pos).getBytes("ASCII") );
		}
		
		// The extension bytes go straight after the size with nothing inserted, so any separator
		// must be part of the extension string.
		if ( chunkExtension != null )
		{
			out.write( chunkExtensionBytes );
		}
		
		out.write( C_CRLF );
		out.write( buf, 0, pos );
		out.write( C_CRLF );
		
		pos = 0;
	}
	
	
	public void
	finish() throws IOException
	{
		if ( finished )
		{
			return;
		}
		
		// Set before writing, so a second call, including one from close, emits no second last
		// chunk.
		finished = true;
		
		flush();
		// The zero-size chunk marks the end of the body; the trailer follows it.
		out.write( (byte ) '0' );
		if ( chunkExtension != null )
		{
			out.write( chunkExtensionBytes );
		}
		out.write( C_CRLF );
		trailer.write( out );
		out.write( C_CRLF );
	}
	
	
	public void
	close() throws IOException
	{
		finish();
		out.close();
	}
	
}
