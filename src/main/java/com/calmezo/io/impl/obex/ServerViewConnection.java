/*
 * Adapts an ObexConnection to the server side of DocumentConnection. getDocument waits for the
 * client's PUT through receivePutRequest. Each document from createDocument is buffered in memory
 * and sent as the answer to a GET only once its stream is closed. close closes the OBEX
 * connection.
 */
package com.calmezo.io.impl.obex;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.io.spi.IncomingDocumentImpl;

import java.io.IOException;

class ServerViewConnection implements DocumentConnection {

	ObexConnection obexConnection;

	ServerViewConnection(ObexConnection obexConnection) {
		this.obexConnection = obexConnection;
	}

	public IncomingDocument getDocument() throws IOException {
		return obexConnection.receivePutRequest();
	}

	public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler) {
		
	}
	
	/**
	 * The length argument is not used, because the buffered document takes its size from the bytes
	 * actually written.
	 */
	public OutgoingDocument createDocument(String name, String mimeType, int length) throws IOException {
		return createDocument(name, mimeType);
	}

	public OutgoingDocument createDocument(String name, String mimeType) throws IOException {
		return new AbstractBufferedOutgoingDocument(name, mimeType) {
			public void closedStream(RequestOutputStream out) throws IOException {
				// out.size() gives the document's length, so it always matches the array passed to
				// setByteArray.
				IncomingDocumentImpl doc = new IncomingDocumentImpl(name, mimeType, out.size());
				doc.setByteArray(out.toByteArray());
				obexConnection.sendGetResponse(doc);
			}
		};
	}

	public void close() throws IOException {
		obexConnection.close();
	}
}
