package com.calmezo.io.datastore.impl.text;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Buffers all written bytes in memory and gives them to the data element only on close.
 */
public class TextOutputStream extends DataElementOutputStream {
   ByteArrayOutputStream outStream;

   public TextOutputStream(DataElement dataElement, long length) {
      super(dataElement);

      // The length is only an initial capacity; more can be written, and it is cut to an int.
      outStream = new ByteArrayOutputStream((int)length);
   }

   /**
    * Marks the stream closed without copying the buffer, so the element keeps its old content.
    */
   public void cancel() throws IOException {
      super.close();
   }

   public void write(int data) throws IOException {
      if (isClosed()) {
         throw new IOException("Stream already closed.");
      }

      outStream.write(data);
   }

   public void close() throws IOException {
      // Make sure we aren't already closed
      if (isClosed()) {
         throw new IOException("Stream already closed.");
      }

      // Tell the super class we are closed
      super.close();

      // Update the data element with the currently written data
      getDataElement().setContent(outStream.toByteArray());
      getDataElement().close();
   }
}
