package com.calmezo.io.datastore.impl.file;

import com.calmezo.io.datastore.DataElementOutputStream;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FileSystem based implementation of a DataElement.
 * <p>
 * Note that there is no Connection pooling of the
 * FileInputStream/FileOutputStream.
 */
public class BLOBDataElement extends AbstractDataElement {

    /** The outputstream of this element. */
    protected DataElementOutputStream outStream;
    /** The inputstream of this element. */
    private  InputStream inStream;
    /** The native (=system) file object that can be accessed. */
    private  File nativeFile;
    /** The (persistent) ID of this element (== filename). */
    private String id;
    /** This is (part of) the filename that will be suggested in case the
     *  element needs to be written to file. */
    private String suggestedId;
    /** Indication whether this element has not been stored yet. */
    private boolean isNew = true;
    /** The number in the last default file name given out. */
    private static long lastMillis;

    /**
     * Constructor.
     * 
     * @param connection The connection by which this Element is created.
     */
    public BLOBDataElement(FileDataFolderConnection connection) {
        super(connection);
        // The default file name is "SDSC" plus the current millis plus ".dat", for example
        // SDSC1000.dat; an element made in the same millisecond as the one before takes the next
        // number, so no two get the same name.
        synchronized (BLOBDataElement.class) {
            lastMillis = Math.max(lastMillis + 1, System.currentTimeMillis());
            suggestedId = new StringBuffer().append("SDSC").append(
                    lastMillis).append(".dat").toString();
        }
    }

    /**
     * Constructor.
     *
     * @param connection The connection by which this Element is created.
     * @param localId The suggested file name of this Element.
     */
    public BLOBDataElement(FileDataFolderConnection connection, String localId) {
        this(connection);
        suggestedId = localId;
    }

    /** Constructor for an element backed by an existing file. */
    protected BLOBDataElement(FileDataFolderConnection connection, File nativeFile) {
        // Elements backed by an existing file start with id and suggested name equal to the file
        // name and are not new.
        this(connection);
        this.nativeFile = nativeFile;
        id = nativeFile.getName();
        suggestedId = nativeFile.getName();
        isNew = false;
    }

    /**
     * Gets the ID of this object (<code>null</code> for new objects).
     *
     * @return The ID String if this is not a new object or <code>null</code>.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID of this object.
     *
     * @param id The ID of this object.
     */
    protected void setId(String id) {
        this.id = id;
    }

    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.DataElement#getRemoteId()
     */
    public String getRemoteId() throws IOException {
        // nativeFile is only set once an output stream was opened or the element was loaded from a
        // file.
        if (nativeFile == null) {
            throw new InvalidElementIDException("This DataElement does not" +
                    " have a local id yet.");
        }

        return ((FileDataFolderConnection) getDataFolderConnection())
                .getRemoteId(getId());
    }

    /**
     * Gets the contentlength of this element.
     * @see com.calmezo.io.datastore.DataElement#getContentLength()
     */
    public long getContentLength() {
        if (nativeFile == null) {
            return 0L;
        }

        return nativeFile.length();
    }

    /**
     * Sets the content of this element atomically.
     * @see com.calmezo.io.datastore.DataElement#setContent(byte[])
     */
    public void setContent(byte[] data) throws DataFolderException {
        // Closing the output stream in setData fires the set-content event.
        setData(data);
    }

    /** Writes the data to the file of this element. */
    private void setData(byte[] data) {
        try {
            // Write failures are swallowed, yet the stream is still closed and fires the event, so
            // listeners are told of content that may not be on disk. A null data array throws
            // before any stream opens.
            getOutputStream(data.length).write(data);
        } catch (IOException ioe) {
            // ignored
        } finally {
            if (outStream != null) {
                try {
                    // Closing, not cancelling, is what commits the written data; the field is
                    // cleared so the next write opens a new stream.
                    outStream.close();
                } catch (IOException ioe) {
                    // ignored
                } finally {
                    outStream = null;
                }
            }
        }
    }

    /**
     * Gets the content of this element atomically.
     * @see com.calmezo.io.datastore.DataElement#getContent()
     */
    public byte[] getContent() throws IOException {
        if (nativeFile == null) {
            return AbstractDataElement.EMPTY_BYTE_ARRAY;
        }

        // Reads in chunks of whatever available() reports, and stops as soon as it reports 0. A
        // separate input stream is opened for each call and closed afterwards.
        InputStream fileIn = new FileInputStream(nativeFile);
        try {
            ByteArrayOutputStream byteBuf =
                    new ByteArrayOutputStream((int) nativeFile.length());
            int in = 0;
            while ((in = fileIn.available()) > 0) {
            	byte[] tmpBuf = new byte[in];
            	fileIn.read(tmpBuf);
            	byteBuf.write(tmpBuf);
            }
            return byteBuf.toByteArray(); 
        } finally {
            fileIn.close();
        }
    }

    /**
     * Gets an InputStream.
     * @see com.calmezo.io.datastore.DataElement#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        if (nativeFile == null) {
            throw new IOException(); 
        }

        // One input stream is reused for the element's lifetime, until close() drops it.
        if (inStream == null) {
            inStream = new FileInputStream(nativeFile);
        }

        return inStream;
    }

    /**
     * Gets an OutputStream.
     * @see com.calmezo.io.datastore.DataElement#getOutputStream(long)
     */
    public DataElementOutputStream getOutputStream(long length)
            throws DataFolderException {
        if (outStream == null) {
            try {
                // Every new output stream targets folder plus suggested name, replacing nativeFile
                // even for an element loaded from a different file.
                nativeFile = new File(((FileDataFolder)
                        getDataFolderConnection().getDataFolder()).getFile(),
                        suggestedId);
                outStream = new FileOutputStream(this);
            } catch (IOException ioe) {
                throw new DataFolderException(ioe.getMessage()); 
            }
        }
        return outStream;
    }

    /**
     * Removes this element from the database (soft/hard is not supported
     * yet).
     * 
     * @see com.calmezo.io.datastore.DataElement#remove()
     */
    public void remove() throws IOException {
        if (getId() == null) {
            throw new InvalidElementIDException(
                    "DataElement does not have an Id.");
        }
        // close() also unregisters the element from its connection before removal is announced.
        close();
        ((FileDataFolderConnection) getDataFolderConnection())
                .fireRemoveDataElement(getId());

        // The delete result is not checked; the id, names and file are cleared so the element can
        // no longer be removed or read.
        nativeFile.delete();
        id = null;
        suggestedId = null;
        nativeFile = null;
    }

    /**
     * Removes this element from the database (soft delete: don't!).
     * 
     * @see com.calmezo.io.datastore.DataElement#remove()
     */
    public void remove(boolean isHardDelete) throws IOException {
        // Only hard deletes are allowed, matching supportsSoftDelete being false on the folder.
        if (isHardDelete == false) {
            throw new DataFolderException(
                "Operation not supported. See DataFolder.supportsSoftDelete()");
        }
        remove();
    }

    /**
     * Archives this element from the database.
     * @see com.calmezo.io.datastore.DataElement#archive()
     */
    public void archive() throws DataFolderException {
        throw new UnsupportedOperationException(
                "Method archive() not yet implemented.");
    }

    /**
     * Closes this element.
     * 
     * @see com.calmezo.io.datastore.DataElement#close()
     */
    public void close() {
        if (outStream != null) {
            try {
                // An open output stream is cancelled rather than closed, so unfinished writes are
                // discarded.
                outStream.cancel();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                outStream = null;
            }
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ioe) {
                // Ignore error on close
            } finally {
                inStream = null;
            }
        }

        super.close();
        ((FileDataFolderConnection) getDataFolderConnection())
                .unregister(this);
    }

    /** Notifies the connection that this element was added or changed. */
    protected void fireSetContent() throws DataFolderException {
        // The first store takes the suggested name as the id and reports an add; later stores
        // report a change.
        if (isNew) {
            setId(suggestedId);
            ((FileDataFolderConnection) getDataFolderConnection())
                .fireAddDataElement(this);
        } else {
            ((FileDataFolderConnection) getDataFolderConnection())
                .fireSetDataElement(this);
        }

        isNew = false;
    }

    /** Gets the native file of this element. */
    protected File getFile() {
        return nativeFile;
    }
}
