package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *
 * Item for Journal items.
 *
 *
 */
class JournalItem extends AbstractItem {

    /**
     * Body property.
     */
    public static final String Body = "Body";

    /**
     * Color property.
     */
    public static final String Color = "Color";

    /**
     * Size property.
     */
    public static final String Size = "Size";

    /**
     * Subject property.
     */
    public static final String Subject = "Subject";

    /**
     * Constructor.
     * @param dataFolderConnection
     * @param nativeItem
     */
    public JournalItem(NotesFolderConnection dataFolderConnection, Dispatch nativeItem) throws IOException {
        // Native items are read eagerly, so content and its length are filled in here; when no
        // native item is passed, both stay unset until parse runs.
        super(dataFolderConnection, nativeItem);

        // This vector is only local, so it is dropped when the constructor returns.
        Vector supportedTypes = new Vector();
        supportedTypes.addElement(new ContentType("text/plain"));

        this.defaultContentType = new ContentType("text/plain");

        if (nativeItem != null) {
            this.content = getBytes();
            this.contentLength = this.content.length;
        }
    }

    public boolean parse(byte[] data) throws DataFolderException {

        boolean parsed = true;

        // If we are creating a new item, create it now.
        if (nativeItem == null) {
            // A new item is created through the application with the folder's type, so parse works
            // both for new items and for items being updated.
            nativeItem = Dispatch.call(this.outlookFolder.getApplication(), PocketOutlook.CreateItem,
                            new Variant(this.outlookFolder.getFolderType())
                        ).toDispatch();
        }

        // The data is decoded with the platform default charset, so the same bytes can give
        // different text on different hosts.
        Dispatch.put(nativeItem, Body, new Variant(new String(data)));

        return parsed;
    }

    /**
     * Gets the bytes of the item's body.
     * @return the body bytes, empty if there is no native item
     */
    public byte[] getBytes() throws DataFolderException, IOException
    {
        if (nativeItem == null) {
            return AbstractDataElement.EMPTY_BYTE_ARRAY;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Without this check, an item with no body would fail on toByteArray; with it, such an
        // item gives an empty array.
        if (Dispatch.get(nativeItem, Body) != null) {
            byte[] body = (byte[])Dispatch.get(nativeItem, Body).toByteArray();
            outStream.write(body);
        }

        return outStream.toByteArray();
    }
}
