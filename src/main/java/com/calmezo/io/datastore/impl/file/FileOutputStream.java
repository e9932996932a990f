/*
 * Streams a BLOB element's bytes straight into its file. close closes the file, then the parent
 * stream, then calls fireSetContent on the element. cancel closes both without that call, and
 * writing or closing after close throws IOException.
 */
package com.calmezo.io.datastore.impl.file;

import com.calmezo.io.datastore.DataElementOutputStream;

import java.io.IOException;

class FileOutputStream
extends DataElementOutputStream
{
	public FileOutputStream(BLOBDataElement dataElement)
   	throws IOException
	{
		super( dataElement );
		// Opening truncates any existing file, so its old content is gone even if the write is
		// later cancelled.
		outStream = new java.io.FileOutputStream(dataElement.getFile());
	}

	public void cancel()
   	throws IOException
	{
		super.close();
		if (outStream != null) {
			try {
				outStream.close();
			}
			finally {
				outStream = null;
			}
		}
	}

	public void write(int data)
	throws IOException
	{
		if ( isClosed() )
		{
			throw( new IOException("Stream already closed.") );
		}
		outStream.write( data );
	}

	public void close()
		throws IOException
	{
		if ( isClosed() )
    	{
			throw( new IOException("Stream already closed.") );
    	}

    	if (outStream != null) {
			try {
				outStream.close();
				outStream = null;
			}
			catch (IOException ioe) {
				throw ioe;
			}
		}
		super.close();
		((BLOBDataElement)getDataElement()).fireSetContent();
	}

	private java.io.FileOutputStream outStream;
}
