package com.calmezo.io.spi;

import com.calmezo.io.OutgoingDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * An OutgoingDocument that buffers all its content in memory. When the caller
 * closes the output stream the subclass gets the whole buffer through
 * closedStream(), once, and sends it.
 * <p>
 * Subclasses are usually anonymous classes inside a connection that call the
 * connection's own close() and read its closed field, so this class declares
 * neither.
 */
public abstract class AbstractBufferedOutgoingDocument implements OutgoingDocument
{
	private String name;
	private String mimeType;
	/**
	 * This is created on the first getOutputStream() call and then reused.
	 */
	private RequestOutputStream out;

	public AbstractBufferedOutgoingDocument( String name, String mimeType )
	{
		this.name = name;
		this.mimeType = mimeType;
	}

	/**
	 * Called once, when the stream returned by getOutputStream() is closed.
	 */
	public abstract void closedStream( RequestOutputStream out ) throws IOException;

	/**
	 * Every call returns the same stream.
	 */
	public synchronized OutputStream getOutputStream() throws IOException
	{
		if ( out == null )
		{
			out = new RequestOutputStream();
		}
		return out;
	}

	public String getName()
	{
		return name;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * The number of bytes written so far, or -1 before the stream is opened.
	 */
	public synchronized int getLength()
	{
		// -1 tells "not opened" apart from an opened but empty stream, which gives 0.
		return out == null ? -1 : out.size();
	}

	public Enumeration getPropertyNames()
	{
		// This returns null, not an empty enumeration, so callers must test for null.
		return null;
	}

	public String[] getProperties( String key )
	{
		return null;
	}

	public String getProperty( String key )
	{
		return null;
	}

	/**
	 * The buffer of the document's content.
	 */
	public class RequestOutputStream extends ByteArrayOutputStream
	{
		private boolean streamClosed;

		/**
		 * Writes the buffered bytes to the given stream (CLDC's ByteArrayOutputStream has no
		 * writeTo).
		 */
		public synchronized void writeTo( OutputStream target ) throws IOException
		{
			// buf and count are ByteArrayOutputStream's own fields. This writes every byte written
			// so far without a copy.
			target.write( buf, 0, count );
		}

		public void close() throws IOException
		{
			// The flag is set under the lock, so only the first close reaches closedStream, even
			// with concurrent callers. closedStream runs without holding the lock.
			synchronized ( this )
			{
				if ( streamClosed )
				{
					return;
				}
				streamClosed = true;
			}
			closedStream( this );
		}
	}
}
