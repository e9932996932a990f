/*
 * Collects every byte written into an in-memory buffer. On close it hands the buffer to the data
 * element as its content and closes the element; cancel closes the stream without storing
 * anything.
 */
package com.calmezo.io.datastore.impl.legacy;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataElementOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class LegacyOutputStream extends DataElementOutputStream {

    // ===== instance data
    ByteArrayOutputStream   outStream;

    // ===== construction

    public LegacyOutputStream(DataElement dataElement, long length) {
        super(dataElement);
        // The length only sets the starting capacity: the buffer grows past it, and a cast that
        // turns negative makes this constructor throw.
        outStream = new ByteArrayOutputStream((int)length);
    }

    // ===== instance methods
    //
    // Public instance methods
    //

    public void cancel() throws IOException {
        super.close();
    }

    public void write(int data) throws IOException {
        if (isClosed()) throw new IOException("Stream already closed.");
        outStream.write(data);
    }

    public void close() throws IOException {
        if (isClosed()) throw new IOException("Stream already closed.");
        super.close();

        getDataElement().setContent(outStream.toByteArray());
        getDataElement().close();
    }

}
