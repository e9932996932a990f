package com.soldetor.uia.datastore;

import java.io.ByteArrayOutputStream;

/**
 * A <code> DataElement</code> represents an
 * element of data held by a <code>DataStore</code>.
 * This is a wrapper to the actual data which also holds
 * additional information like the luid and content-type,
 * related to the actual unit of data: a record, message, ...
 *
 */
public class DataElement
{
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private Object content;         // Usually a byte stream or a StringBuffer
    private String contentType;     // The type of the data
    private int size;               // The size of the data
    private String luid;            // The local unique identifier

    /**
     * Public Constructor
     */
    public DataElement()
    {
        // An empty luid and null content; size stays 0 and toString() throws NullPointerException
        // until content is set.
        this("", null);  // Called the twin constructor
    }

    /**
     * Public Constructor
     * @param data The data associated with this data element
     */
    public DataElement(Object data)
    {
        // Only a luid of "" is set; the overload taking Object is chosen even for a String or
        // byte[] argument, and it passes such data on to the matching typed overload.
        this("", data);  // Called the twin constructor
    }

    /**
     * Public Constructor
     * @param luid The luid to assign for this data element
     * @param data The data associated with this data element
     */
    public DataElement(String luid, Object data)
    {
        // Dispatches on the static type Object; a String or byte[] is then passed on to the
        // matching typed overload, which also sets size.
        setContent(data);
        setId(luid);
    }

    /**
     * Returns the content type of this <code>DataElement</code>.
     * @return the content type of this <code>DataElement</code>
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * Sets the content type of this <code>DataElement</code>.
     * @param type the content type of this <code>DataElement</code>
     */
    public void setContentType(String type)
    {
        contentType = type;
    }

    /**
     * Sets the content of thie <code>DataElement</code>.
     * @param data the data for this <code>DataElement</code>
     */
    public void setContent(String data)
    {
        // A null data throws NullPointerException here before any field changes.
        content = new StringBuffer(data);
        size = data.length();
    }

    /**
     * Sets the content of thie <code>DataElement</code>.
     * @param data the data for this <code>DataElement</code>
     */
    public void setContent(Object data)
    {
        // A String or byte[] passed as Object is handed to the matching typed overload; any
        // other object is stored as it is.
        if(data instanceof String)
        {
            setContent((String)data);
        }
        else if(data instanceof byte[])
        {
            setContent((byte[])data);
        }
        else
        {
            // The size field keeps its previous value on this path.
            content  = data;
        }
    }

    /**
     * Sets the content of thie <code>DataElement</code>.
     * @param data the data for this <code>DataElement</code>
     */
    public void setContent(byte[] data)
    {
        // The bytes are copied into the stream, so later changes to data do not reach this
        // element. A null array throws before anything is assigned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length);
        bytes.write(data,0,data.length);
        size = data.length;
        content = bytes;
    }

    /**
     * Sets the content of thie <code>DataElement</code>.
     * @param data the data for this <code>DataElement</code>
     * @param offset the offset into the data that a value of interest
     * starts at
     * @param length the length of the data that is of interest
     */
    public void setContent(byte[] data, int offset, int length)
    {
        // offset and length must lie within data, or write throws IndexOutOfBoundsException and
        // the old content stays. Example: data of 10 bytes, offset 2, length 4 keeps bytes 2 to 5
        // and size 4.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        bytes.write(data,offset,length);
        size = length;
        content = bytes;
    }

    /**
     * Returns the data for this <code>DataElement</code>.
     * @return the data for this <code>DataElement</code>
     */
    public Object getContent()
    {
        return content;
    }

    /**
     * Returns the data in a byte array representation
     * or an empty array if none exists.
     * @return the data in a byte array representation
     * or an empty array if none exists.
     */
    public byte[] toByteArray()
    {
        if(isByteArray())
        {
            // Each call returns a fresh copy of the stream's bytes.
            return ((ByteArrayOutputStream)content).toByteArray();
        }
        // The shared empty array is returned for string or null content; callers get the same
        // instance every time.
        return EMPTY_BYTE_ARRAY;
    }

    /**
     * Returns a string representation of this
     * <code>DataElement</code>
     * @return a string representation of this
     * <code>DataElement</code>
     */
    public String toString()
    {
        // Throws NullPointerException when content is null, as after the no-argument constructor.
        return content.toString();
    }

    /**
     * Returns a string representation of this
     * <code>DataElement</code>
     * @return a string representation of this
     * <code>DataElement</code>
     */
    public String getText()
    {
        return toString();
    }

    /**
     * Sets the local unique identifier of this <code>DataElement</code>.
     * @param theId is the local unique identifier of this <code>DataElement</code>.
     */
    public void setId(String theId)
    {
        luid = theId;
    }

    /**
     * Returns the local unique identfier of this
     * <code>DataElement</code>.
     * @return the local unique identfier of this
     * <code>DataElement</code>.
     */
    public String getId()
    {
        return luid;
    }

    /**
     * Returns the size of the data.
     * @return the size of the data.
     */
    public int size()
    {
        return size;
    }

    /**
     * Returns true if data is stored in string format.
     * @return true if data is stored in string format.
     */
    public boolean isString()
    {
        // A String given to setContent is held as a StringBuffer, so this is the test for string
        // data.
        return (content instanceof StringBuffer);
    }

    /**
     * Returns true if data is stored in byte array format.
     * @return true if data is stored in byte array format.
     */
    public boolean isByteArray()
    {
        return (content instanceof ByteArrayOutputStream);
    }
}
