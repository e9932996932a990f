/*
 * Gives a data element one shared, fully buffered input stream and one shared output stream at a
 * time, and leaves storage to subclasses through getContent and setContent. Each stream is created
 * lazily and recorded in a field, and the stream's own close or cancel hands it back through
 * unregister, which clears that field. Once cleared, the next getInputStream or getOutputStream
 * call builds a fresh stream. The element's close cancels any pending output and closes any open
 * input, so unsaved written bytes are discarded rather than stored.
 */
package com.calmezo.io.datastore.impl;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDataElement implements DataElement {
  /**
   * Output stream currently handed out; null when none is open, so the next getOutputStream
   * creates one.
   */
  private DataElementOutputStream dataElementOutputStream;
  /**
   * Input stream currently handed out; null when none is open.
   */
  private InputStream inputStream;
  private DataFolderConnection dataFolderConnection;
  
  protected static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};
  
  public AbstractDataElement(DataFolderConnection dataFolderConnection) {
    setDataFolderConnection(dataFolderConnection);
  }
  
  /**
   * Called back by the stream itself on cancel or close; a stream that is not the registered one
   * is rejected, so a stale or foreign stream cannot clear the slot of a newer one.
   */
  public synchronized void unregister(DataElementOutputStream dataElementOutputStream) throws IOException {
    if (dataElementOutputStream == null) {
      throw new NullPointerException();
    } else if (this.dataElementOutputStream != dataElementOutputStream) {
      throw new DataFolderException("Failed to unregister DataElementOutputStream. Stream was not "
          + "opened by this element or is on the wrong state (closed/canceled).");
    }
    this.dataElementOutputStream = null;
  }

  public synchronized void unregister(InputStream inputStream) throws IOException {
    if (inputStream == null) {
      throw new NullPointerException();
    } else if (this.inputStream != inputStream) {
      throw new DataFolderException("Failed to unregister InputStream. Stream was not "
          + "opened by this element or is on the wrong state (closed).");
    }
    this.inputStream = null;
  }
  
  /**
   * Repeated calls return the same stream, so callers share one read position; the content is
   * copied in when the stream is created, and later setContent calls do not change it.
   */
  public synchronized InputStream getInputStream() throws IOException {
    if (inputStream != null) {
      return inputStream;
    }
    inputStream = new FullyBufferedInputStream(getContent(), this);
    return inputStream;
  }

  /**
   * When a stream is already open it is returned as is and the new length is ignored; a length
   * above Integer.MAX_VALUE makes the stream constructor throw IllegalArgumentException.
   */
  public synchronized DataElementOutputStream getOutputStream(long length) throws DataFolderException {
    if (dataElementOutputStream != null) {
      return dataElementOutputStream;
    }
    dataElementOutputStream = new FullyBufferedOutputStream(this, length);
    return dataElementOutputStream;
  }

  /**
   * Cancelling and closing both call back into unregister, which clears the fields; failures are
   * only printed so that one stream's error does not keep the other from being closed.
   */
  public synchronized void close() {
    if (dataElementOutputStream != null) {
      try {
        dataElementOutputStream.cancel();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  public ContentType getContentType() {
    return getDataFolderConnection().getDataFolder().getContentType();
  }
  
  public abstract void archive() throws IOException;
  public abstract void remove(boolean isHardDelete) throws IOException;
  public abstract byte[] getContent() throws IOException;
  public abstract void setContent(byte[] data) throws IOException;
  public abstract long getContentLength() throws IOException;
  public abstract String getId();
  public abstract String getRemoteId() throws IOException;
  
  /**
   * Plain remove is a hard delete.
   */
  public void remove() throws IOException {
    remove(true);
  }

  public DataFolderConnection getDataFolderConnection() {
    return dataFolderConnection;
  }

  public void setDataFolderConnection(DataFolderConnection dataFolderConnection) {
    this.dataFolderConnection = dataFolderConnection;
  }

}
