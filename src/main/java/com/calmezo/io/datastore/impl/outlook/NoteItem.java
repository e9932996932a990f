/*
 * Presents an Outlook note as a plain-text data element whose whole content is the note's Body.
 * parse creates a note in the folder when none is attached and stores the data as the body.
 * getBytes reads the body back as bytes, and the constructor caches those bytes and their length.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class represents a note within the Outlook Notes folder.
 */
class NoteItem extends AbstractOutlookItem
{
    public static final String Body = "Body";
    public static final String Color = "Color";
    public static final String Size = "Size";
    public static final String Subject = "Subject";

    public NoteItem(NotesFolderConnection dataFolderConnection, Dispatch nativeItem) throws IOException
    {
        super(dataFolderConnection, nativeItem);
        Vector supportedTypes = new Vector();
        supportedTypes.addElement(new ContentType("text/plain"));
        defaultContentType = new ContentType("text/plain");
        if(nativeItem != null)
        {
            // Content is read from the native note once, at construction, so later changes to the
            // note are not reflected in content.
            content = getBytes();
            contentLength = content.length;
        }
    }

    /**
     * @see com.calmezo.io.datastore.DataElement#parse(byte[])
     */
    public boolean parse(byte[] data) throws DataFolderException
    {
        if(nativeItem == null)
        {
            Object itemList = Dispatch.get(outlookFolder.getNativeFolder(), "Items").toDispatch();
            // Adds a new item of the folder's type to the folder's Items collection; unlike
            // MailItem, the result is used unwrapped.
            nativeItem = Dispatch.call(itemList, "Add", new Variant(outlookFolder.getFolderType())).toDispatch();
        }

        // Bytes are decoded with the platform default charset, matching the default-charset
        // encoding in getBytes, so a round trip keeps the text on the same platform.
        Dispatch.put(nativeItem, Body, new Variant(new String(data)));
        return true;
    }

    /**
     * @see com.calmezo.io.datastore.DataElement#getBytes()
     */
    public byte[] getBytes() throws DataFolderException, IOException
    {
        // Returns the shared empty array when no native note is attached yet, for example before
        // parse has run.
        if(nativeItem == null)
        { return AbstractDataElement.EMPTY_BYTE_ARRAY; }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Create the body
        if(Dispatch.get(nativeItem, Body) != null)
        {
            byte[] body = Dispatch.get(nativeItem, Body).toString().getBytes();
            outStream.write(body);
        }

        return outStream.toByteArray();
    }
}
