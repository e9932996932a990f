/*
 * Collects written bytes in memory and stores them in the data element only when the stream is
 * closed. cancel discards the bytes and closes without storing anything. Both paths unregister the
 * stream from its element, which frees the element to open a new output stream.
 */
package com.calmezo.io.datastore.impl;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class FullyBufferedOutputStream extends DataElementOutputStream {
  private ByteArrayOutputStream byteArrayOutputStream;
  
  public FullyBufferedOutputStream(DataElement dataElement, long length) {
    super(dataElement);
    // The buffer is an int-sized array, so larger declared lengths are rejected up front.
    if (length > ((long) Integer.MAX_VALUE)) {
      throw new IllegalArgumentException("This implementation only supports binary large object "
          + "up to a size of " + Integer.MAX_VALUE + "bytes.");
    }
    // The length is only the initial capacity; writing more bytes lets the buffer grow, and a
    // negative length makes ByteArrayOutputStream throw.
    byteArrayOutputStream = new ByteArrayOutputStream((int) length);
  }

  /**
   * Unregisters before closing, and setContent is never called, so the buffered bytes are dropped.
   */
  public void cancel() throws IOException {
    ((AbstractDataElement) getDataElement()).unregister(this);
    super.close();
  }
  
  public void write(int b) throws IOException {
    if (isClosed()) throw new IOException("Stream already closed.");
    byteArrayOutputStream.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (isClosed()) throw new IOException("Stream already closed.");
    byteArrayOutputStream.write(b, off, len);
  }
  
  /**
   * A second close fails instead of storing the content twice; the full buffer is written through
   * setContent in one call.
   */
  public void close() throws IOException {
    if (isClosed()) throw new IOException("Stream already closed.");
    super.close();
    getDataElement().setContent(byteArrayOutputStream.toByteArray());
    ((AbstractDataElement) getDataElement()).unregister(this);
  }

}
