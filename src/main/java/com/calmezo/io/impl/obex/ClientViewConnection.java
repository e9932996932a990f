/*
 * Presents an OBEX connection as a request/reply document connection. The caller creates an
 * outgoing document and writes into it, and closing its stream sends the buffered bytes as a PUT
 * request; asking for the incoming document afterwards issues a GET request for the reply. Both
 * documents are shared state guarded by the instance lock, and getDocument returns null until a
 * document has been created.
 */
package com.calmezo.io.impl.obex;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.io.spi.IncomingDocumentImpl;

import java.io.IOException;

class ClientViewConnection implements DocumentConnection {
    ObexConnection obexConnection;
    
    private IncomingDocument incomingDocument;
    private OutgoingDocument outgoingDocument;
    
    ClientViewConnection(ObexConnection obexConnection) {
        this.obexConnection = obexConnection;
    }
    
    public synchronized IncomingDocument getDocument() throws IOException {
        // Its only valid to get an incoming document if we have send some 
        // request contents. ie outgoingDocument != null 
        if (incomingDocument == null && outgoingDocument != null) {
            // The reply is fetched once and cached until the next outgoing document's stream
            // closes and clears it.
            incomingDocument = obexConnection.sendGetRequest();
        }
        return incomingDocument;
    }
    
    public OutgoingDocument createDocument(String name, String mimeType, int length) throws IOException {
        // The length hint is ignored because the content is buffered and its size is taken from
        // the buffer on close.
        return createDocument(name, mimeType);
    }
    
    public synchronized OutgoingDocument createDocument(final String name, final String mimeType) throws IOException {
        outgoingDocument = new AbstractBufferedOutgoingDocument(name, mimeType) {
            
            public void closedStream(RequestOutputStream out) throws IOException {
                // Clearing the cached reply first makes the next getDocument send a fresh GET for
                // this request rather than returning the old reply.
                releaseIncomingDocument();
                registerOutgoingDocument(this);
                IncomingDocumentImpl doc = new IncomingDocumentImpl(name, mimeType, out.size());
                doc.setByteArray(out.toByteArray());
                obexConnection.sendPutRequest(doc);
            }
        };
        return outgoingDocument;
    }
    
    
    final synchronized void registerOutgoingDocument(OutgoingDocument outgoingDocument) {
        this.outgoingDocument = outgoingDocument;
    }    
    
    final synchronized void releaseIncomingDocument() {
        incomingDocument = null;
    }
    
    public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler) {
        System.err.println("OBEX not supporting setAuthenticationCallbackHandler()");
    }
    
    public void close() throws IOException {
        // The disconnect request is sent while the connection underneath is still open, before it
        // is closed.
        obexConnection.sendDisconnect();
            obexConnection.close();
    }
}
