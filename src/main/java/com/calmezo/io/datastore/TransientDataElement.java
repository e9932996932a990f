/*
 * Keeps an element's content in memory as a private byte array, handing out copies on read and
 * storing a copy on write. At most one input stream and one output stream are registered at a
 * time, and asking again returns the one already open. Closing or canceling a stream unregisters
 * it, so the next request creates a fresh one. Written bytes reach the content only when the
 * output stream is closed, and both remove variants and archive always throw
 * OperationNotSupportedException.
 */
package com.calmezo.io.datastore;

import com.calmezo.io.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TransientDataElement implements DataElement {
	/**
	 * Shared zero-length array that getContent returns while no content has been set, so no new
	 * empty array is built per call.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private ContentType contentType;
	private String id;
	private String remoteId;
	
	// buffering of the content
	private byte[] content;
	
	// tracking of open streams
	private InputStream inputStream;
	private DataElementOutputStream dataElementOutputStream;

	/**
	 * Clears the slot only for the stream currently registered; once the slot is empty, any later
	 * close or cancel of that stream lands here and throws DataFolderException.
	 */
	private synchronized void unregister(
			DataElementOutputStream closed) throws IOException {
		if (closed == null)
			throw new NullPointerException();
		if (dataElementOutputStream != closed)
			throw new DataFolderException(
					"Failed to unregister DataElementOutputStream. "
							+ "Stream was not opened by this element or is on the wrong state (closed/canceled).");
		dataElementOutputStream = null;
	}
	
	private synchronized void unregister(InputStream closed) throws IOException {
		if (closed == null)
			throw new NullPointerException();
		if (inputStream != closed)
			throw new DataFolderException(
					"Failed to unregister InputStream. "
							+ "Stream was not opened by this element or is on the wrong state (closed).");
		inputStream = null;
	}
	
	public synchronized InputStream getInputStream() throws IOException {
		if (inputStream != null)
			return inputStream;
		// The stream reads a snapshot copy, so a later setContent does not change what an already
		// open stream returns.
		inputStream = new FullyBufferedInputStream(this, getContent());
		return inputStream;
	}
	
	public synchronized DataElementOutputStream getOutputStream(long length) throws DataFolderException {
		if (dataElementOutputStream != null)
			return dataElementOutputStream;
		dataElementOutputStream = new FullyBufferedOutputStream(this, length);
		return dataElementOutputStream;
	}
	
	/**
	 * Cancels rather than closes the output stream, so partly written bytes are dropped and the
	 * content stays as it was. Failures are printed, not rethrown, so the input stream is still
	 * closed.
	 */
	public synchronized void close() {
		if (dataElementOutputStream != null) {
			try {
				dataElementOutputStream.cancel();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public ContentType getContentType() {
		return contentType;
	}
	
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public void remove() throws IOException {
		remove(true);
	}


	public DataFolderConnection getDataFolderConnection() {
		return null;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getRemoteId() throws IOException {
		return remoteId;
	}
	
	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}
	
	public long getContentLength() throws IOException {
		// Unset content reports 0, matching the empty array that getContent returns.
		return content == null ? 0 : content.length;
	}

	public void setContent(byte[] data) throws IOException {
		// Stores a copy, so later changes to the caller's array do not reach the element; a null
		// array throws NullPointerException.
		content = new byte[data.length];
		System.arraycopy(data, 0, content, 0, data.length);
	}
	
	public byte[] getContent() throws IOException {
		if (content == null)
			return EMPTY_BYTE_ARRAY;
		byte[] extContent = new byte[content.length];
		System.arraycopy(content, 0, extContent, 0, content.length);
		return extContent;
	}
	
	public void remove(boolean isHardDelete) throws IOException {
		throw new OperationNotSupportedException("Can't remove transient DataElement.");
	}

	public void archive() throws IOException {
		throw new OperationNotSupportedException("Can't remove transient DataElement.");
	}


	
	private static class FullyBufferedInputStream extends ByteArrayInputStream {
		private final TransientDataElement owner;
		
		public FullyBufferedInputStream(TransientDataElement owner, byte[] buf) {
			super(buf);
			this.owner = owner;
		}
		
		/**
		 * A second close throws, because the first close already emptied the owner's slot.
		 */
		public void close() throws IOException {
			super.close();
			owner.unregister(this);
		}
	}
	
	private static class FullyBufferedOutputStream extends DataElementOutputStream {
		private final TransientDataElement owner;
		private ByteArrayOutputStream byteArrayOutputStream;

		public FullyBufferedOutputStream(TransientDataElement owner, long length) {
			super(owner);
			this.owner = owner;
			if (length > Integer.MAX_VALUE)
				throw new IllegalArgumentException(
						"This implementation only supports binary large object up to a size of "
								+ Integer.MAX_VALUE + "bytes.");
			// an unknown length (negative) starts with an empty, growing buffer
			byteArrayOutputStream = new ByteArrayOutputStream(length < 0 ? 0 : (int) length);
		}
		
		/**
		 * Unregisters and marks the stream closed without calling setContent, so every written
		 * byte is discarded.
		 */
		public void cancel() throws IOException {
			owner.unregister(this);
			super.close();
		}

		public void write(int b) throws IOException {
			if (isClosed())
				throw new IOException("Stream already closed.");
			byteArrayOutputStream.write(b);
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			if (isClosed())
				throw new IOException("Stream already closed.");
			byteArrayOutputStream.write(b, off, len);
		}
		
		/**
		 * Marks the stream closed before storing, so no write can slip in after the snapshot. The
		 * buffer is then copied into the owner, which copies it again in setContent, and only then
		 * is the stream unregistered.
		 */
		public void close() throws IOException {
			if (isClosed())
				throw new IOException("Stream already closed.");
			super.close();
			owner.setContent(byteArrayOutputStream.toByteArray());
			owner.unregister(this);
		}
	}
}
