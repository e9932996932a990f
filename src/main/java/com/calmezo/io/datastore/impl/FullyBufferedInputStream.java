/*
 * Serves a data element's content from a byte array and, when closed, returns itself to that
 * element so the element can hand out a new stream.
 */
package com.calmezo.io.datastore.impl;

import com.calmezo.io.datastore.DataElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class FullyBufferedInputStream extends ByteArrayInputStream {
  private DataElement dataElement;

  public FullyBufferedInputStream(byte[] buf, DataElement dataElement) {
    super(buf);
    this.dataElement = dataElement;
  }
  
  /**
   * The element must be an AbstractDataElement, and this stream must be the one it registered, or
   * unregister throws.
   */
  public void close() throws IOException {
    super.close();
    ((AbstractDataElement) dataElement).unregister(this);
  }
  
}
