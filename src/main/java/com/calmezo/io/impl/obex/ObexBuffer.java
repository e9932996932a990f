package com.calmezo.io.impl.obex;

/**
 * This represents the buffer of data.
 */
class ObexBuffer {
    /**
     * Starts empty, so getSize returns 0 rather than failing before any data is set.
     */
    private byte[] buf = new byte[0];
    
    /** Construct an empty buffer. */
    public ObexBuffer() {
    }
    
    /**
     * Construct a buffer with the specified static data.
     *
     * @param data the static data to add to the buffer
     */
    public ObexBuffer(byte[] data) {
        // The array is kept by reference, not copied; later changes to it show through this
        // buffer.
        buf = data;
    }
    
    /**
     * Set the internal data of the Buffer to be precisely that of the specified
     * byte array.
     *
     * @param data the static bytes to set the buffer to be.
     */
    public void setData(byte[] data) {
        buf = data;
    }
    
    /**
     * Return the size of the Buffer, in bytes.
     */
    public int getSize() {
        return buf.length;
    }
    
    /** Return the full contents as a byte array */
    public byte[] toByteArray() {
        // Returns the internal array itself, so writes to the result change the buffer.
        return buf;
    }
}
