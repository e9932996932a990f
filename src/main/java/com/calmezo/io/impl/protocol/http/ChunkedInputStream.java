package com.calmezo.io.impl.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A InputStream that allows to read HTTP Chunked Encoded Input
 * from input stream and provides it as one long byte stream.
 * <p>
 * The ChunkedInputStream provides access to the Trailer, if one is present.
 *
 */
public class
ChunkedInputStream extends InputStream
{
	
	/** underlying input stream */
	private InputStream in;
	
	/** size of the current chunk */
	private long chunkSize = 0;
	/**
	 * Bytes already returned from the current chunk; chunkSize -1 means the stream has ended (EOF
	 * or trailer read).
	 */
	private long pos = 0;
	
	/** The trailer, if it exists. null otherwise */
	private HttpHeader myTrailer = null;
	
	// Buffer for fast skipping
	private static byte[] skipBuffer;
	private static final int SKIP_BUFFER_SIZE = 2048;
	
	/**
	 * Wrap an existing InputStream with a Chunked Input Stream that
	 * understands HTTP Chunked Encoding and provides the unwrapped
	 * data stream as a sequential inputstream.
	 */
	public
	ChunkedInputStream( InputStream in ) throws IOException
	{
		this.in = in;
		// The first size line is read here, so construction blocks until it arrives and throws on
		// a malformed one.
		readChunksize();
	}
	
	
	/** read a chunk size from the input stream */
	private void
	readChunksize() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		int c = -1;
		int extension = -1;
		
		// The size line runs up to CR; EOF before CR ends the stream quietly through chunkSize -1.
		while ( (c = in.read() ) != '\r' )
		{
			if ( c == -1 )
			{
				chunkSize = -1;
				return;
			}
			
			if ( c == ';')
			{
				// The offset of ';' is where the hex size ends; the extension after it is parsed
				// no further.
				extension = sb.length();
			}
			
			// accept but don't remember chunk extension
			sb.append((char ) c );
			// Rejects a line over 255 chars or a size field longer than 5 chars before ';'.
			if ( sb.length() > 0xff || extension > 5)
			{
				throw new IOException( "Chunksize too big: "+ sb.toString() );
			}
		}
		
		if ( in.read() != '\n' )
		{
		 	throw new IOException("Format error. Couldn't read chunksize.");
		}
		
		String line = null;
		if ( extension > 0 )
		{
			line = sb.substring( 0, extension );
		} else {
			line = sb.toString();
		}
		try {
			// Hex size, e.g. "1a" gives 26; a size of 0 is the last chunk and triggers the trailer
			// read.
			chunkSize = Integer.parseInt( line.trim() , 16);
		} catch ( NumberFormatException nfe )
		{
			throw new IOException( "Could not parse chunk size: "+line );
		}
		
		// EOF marker
		if ( chunkSize == 0 ) { readTrailer(); }
	}
	
	
	public int
	read() throws IOException
	{
		if (chunkSize == -1 ) { return -1; }
		
		// Inside a chunk, pass the raw byte through; at the end, consume CRLF and the next size
		// line first.
		if ( pos < chunkSize )
		{
			pos++;
			return in.read();
		}
		
		// chunk end
		if ( in.read() != '\r' ){ throw new IOException( "Format Error. Expected \\r."); }
		if ( in.read() != '\n' ){ throw new IOException( "Format Error. Expected \\n."); }
		
		readChunksize();
		pos = 0;
		
		if ( chunkSize <= 0 )
		{
			return -1;
		}
		
		// The byte returned below is the first of the new chunk, so pos starts at 1, not 0.
		pos = 1;
		return in.read();
	}
	
	
	public int
	read( byte[] b, int off, int len ) throws IOException
	{
		if (chunkSize == -1 ) { return -1; }
		
		int justRead = 0;
		int bytesRead = 0;
		
		boolean eos = false;
		
		// Stops when the buffer is full, on a short read, or after the last chunk.
		while( bytesRead < len && !eos  && chunkSize > 0 )
		{
			int stillToRead = len-bytesRead;
			long available = chunkSize - pos;
			
			// read the remaining bytes in this chunk
			if ( available >= stillToRead )
			{
				// read the rest of the buffer
				justRead = in.read( b, off+bytesRead, stillToRead );
			} else {
				justRead = in.read( b, off+bytesRead, (int ) available );
			}
			
			pos += justRead;
			
			// Any short underlying read ends this call, so fewer than len bytes can come back
			// while more data follows.
			eos = justRead != stillToRead;
			
			if ( justRead > 0 )
			{
				bytesRead += justRead;
			}
			
			// -1 while the chunk still has bytes means the body was cut off.
			if ( justRead == -1 && available > 0 )
			{
				throw new IOException("Unexpected end of stream.");
			}
			
			// end of chunk
			if ( justRead == available )
			{
				// chunk end
				if ( in.read() != '\r' ){ throw new IOException( "Format Error. Expected \\r."); }
				if ( in.read() != '\n' ){ throw new IOException( "Format Error. Expected \\n."); }
				
				readChunksize();
				pos = 0;
				
				// Returns -1 only if nothing was copied in this call; otherwise the count is
				// returned and the next call gives -1.
				if ( chunkSize <= 0 && bytesRead == 0 )
				{
					bytesRead = -1;
				}
			}
		}
		
		return bytesRead;
	}
	
	
	private synchronized void
	readTrailer() throws IOException
	{
		myTrailer = new HttpHeader();
		myTrailer.init();
		
		try {
			myTrailer.read( in );
		} catch (HttpException he)
		{
			throw new IOException( "Error reading trailer: "+he.toString() );
		}
		
		chunkSize = -1;
	}
	
	
	public synchronized HttpHeader
	getTrailer()
	{
		return myTrailer;
	}
	
	
	/**
	 * Marks are ignored; reset() always throws.
	 */
	public void mark(int readlimit) {}
	
	public long
	skip( long n ) throws IOException
	{
		long remaining = n;
		
		// One static scratch buffer is shared by all instances; its contents are discarded, so
		// overlapping use only overwrites junk.
		if ( skipBuffer == null )
		{
			skipBuffer = new byte[SKIP_BUFFER_SIZE];
		}
		
		// keep local reference, in case skipBuffer is modified
		// concurrently
		byte[] localSkipBuffer = skipBuffer;
		
		if (n <= 0)
		{
			return 0;
		}
		
		while ( remaining > 0 )
		{
			// Skips through read() so that CRLFs and size lines are consumed rather than counted
			// as data.
			int nr = read( localSkipBuffer, 0, (int ) Math.min( SKIP_BUFFER_SIZE, remaining ));
			
			if ( nr < 0 ){ break; }
			
			remaining -= nr;
		}
		
		return n - remaining;
	}
	
	
	public int
	available() throws IOException
	{
		// Counts only what remains in the current chunk, not in later ones.
		return (int ) ( chunkSize - pos );
	}
	
	
	public void
	reset() throws IOException
	{
		throw new IOException("Mark not supported.");
	}
	
	
	public boolean
	markSupported()
	{
		// Mark is not supported.
		return false;
	}
	
}
