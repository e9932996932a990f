/*
 * Runs an OBEX session over a StreamConnection. The constructor either sends a CONNECT as client
 * or waits for one as server, and settles maxPacketLen. Outgoing document bytes are queued in
 * dataToSend, merged by createSendBuffer, split into body headers by fillOutgoingPacket and
 * written by sendObject, which may need several calls for one packet while sendTransaction or
 * sendGetResponse loop on the peer's replies. Every read goes through receiveObject on one shared
 * buffered stream, and receiveTransaction answers each packet until a final one arrives.
 * lastCommandSent and lastCommandRecv decide whether CONNECT or SETPATH metadata is read or
 * written, so calls must follow protocol order.
 */
package com.calmezo.io.impl.obex;

import com.calmezo.io.Document;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.ProtocolException;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.impl.util.BufferedInputStream;
import com.calmezo.io.spi.IncomingDocumentImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ObexConnection
{
    /**
     * Version byte placed in the CONNECT response metadata that receiveTransaction builds.
     */
    public static final byte OBEX_VERSION = 0x10;

    /**
     * Value of the CREATORID header added to PUT packets, GET responses and GET requests.
     */
    public static final int DEFAULT_CREATORID = 0x53594d4c; //SYML

    /**
     * Limit used before CONNECT: the server side only lowers it, while the client side replaces it
     * with the peer's value.
     */
    public static final int DEFAULT_PACKET_LENGTH = 0x1000;

    /**
     * Floor applied by toPacketLength, so a peer announcing 0 or 100 still gets 255-byte packets.
     */
    public static final int MINIMUM_PACKET_LENGTH = 0x00FF;

    /**
     * Compared either as RSP_CONTINUE | FINAL or against a command with FINAL masked off.
     */
    public static final byte RSP_CONTINUE = 0x10;

    public static final byte RSP_SUCCESS = 0x20;

    /**
     * Target header value of the client's CONNECT request; getBytes() uses the platform default
     * charset.
     */
    private static final byte[] DEFAULT_UUID = "SYNCML-SYNC".getBytes();

    private StreamConnection streamConnection;

    /**
     * Read each time a packet object is built, so a change mid-transfer only affects packets
     * created afterwards.
     */
    private int maxPacketLen = DEFAULT_PACKET_LENGTH;

    /**
     * receiveObject checks this for CONNECT to know that the incoming reply carries connect
     * metadata.
     */
    private int lastCommandSent;

    /**
     * sendObject and getPrefixSize check this for CONNECT so that the reply to a received CONNECT
     * includes its metadata.
     */
    private int lastCommandRecv;

    private DataInputStream bufferedDataIn;

    private Vector dataToSend;

    /**
     * Client side: taken from the CONNECT response and null if the peer sent none. Server side:
     * built in receiveTransaction. When set, it is placed in GET requests and GET responses.
     */
    private ObexHeader connectionIdHeader;

    /**
     * Set by sendPutRequest and reused as the TYPE header in sendGetFinalRequest; it stays null
     * until a PUT has been sent.
     */
    private String mimeType;

    /**
     * Taken from instanceCounter; used as the log prefix and, on the server side, as the
     * Connection Id value.
     */
    private int connectionId;

    private String instance;

    /**
     * Shared by all instances and numbered from 0 in creation order.
     */
    private static volatile int instanceCounter = 0;

    private final boolean debug = false;

    public final boolean isDebug() {
       return false;
    }

    /**
     * Does the handshake with blocking I/O. A client throws ProtocolException unless the peer
     * answers SUCCESS | FINAL. A server reads and answers packets until a final one arrives.
     */
    public ObexConnection(StreamConnection streamConnection, boolean client)
        throws IOException
    {
        // Has to be set before receiveConnectRequest, because the server sends this number in its
        // Connection Id header.
        connectionId = instanceCounter++;
        instance = "[" + Integer.toString(connectionId) + "] ";
        this.streamConnection = streamConnection;

        // Allocate the list of outgoing data.
        dataToSend = new Vector();

        if (!client)
        {
            receiveConnectRequest();
        }
        else
        {
            sendConnectRequest();
        }
    }

    /**
     * Client-side form: the CONNECT request is sent immediately.
     */
    public ObexConnection(StreamConnection streamConnection) throws IOException
    {
        this(streamConnection, true);
    }

    public DocumentConnection createServerView()
    {
        return new ServerViewConnection(this);
    }

    public DocumentConnection createClientView()
    {
        return new ClientViewConnection(this);
    }

    /**
     * Closes only the stream and does not call sendDisconnect.
     */
    public void close() throws IOException
    {
        streamConnection.close();
    }

    /**
     * sendTransaction replaces maxPacketLen with the limit found in the CONNECT response metadata,
     * so later packets use the peer's size.
     */
    private void sendConnectRequest()
        throws IOException
    {
        ObexPacket request = new ObexPacket(ObexCommand.CONNECT, maxPacketLen);
        ObexHeader target = new ObexHeader(ObexHeader.TARGET);

        target.setValue(DEFAULT_UUID);

        request.addHeader(target);

        ObexPacket response =
            new ObexPacket(0, maxPacketLen);

        sendTransaction(request, response);

        // Stored before the status check and left null when the response has no Connection Id
        // header.
        connectionIdHeader = response.getHeader(ObexHeader.CONNECTION_ID);

        if (response.getCmd() != (RSP_SUCCESS |
            ObexCommand.FINAL))
        {
            //Something went wrong.
            throw new ProtocolException("Obex Connect failed. Expected " +
                "Command " + Integer.toHexString(RSP_SUCCESS | ObexCommand.FINAL) +
                ", but got " + Integer.toHexString(response.getCmd()));
        }
    }

    /**
     * receiveTransaction recognizes the CONNECT, lowers maxPacketLen if needed and replies with
     * Connection Id, WHO and connect metadata.
     */
    private void receiveConnectRequest()
        throws IOException
    {
        receiveTransaction();
    }

    public void sendDisconnect()
        throws IOException
    {
        ObexPacket request = new ObexPacket(ObexCommand.DISCONNECT, maxPacketLen);
        // The reply is read into response, but its code is not examined here.
        ObexPacket response = new ObexPacket(0, maxPacketLen);

        sendTransaction(request, response);
    }

    /**
     * The length field counts the whole packet, including the 3 prefix bytes. For example, a PUT
     * with length 0x0010 leaves 13 bytes of headers for addHeaders.
     */
    private void receiveObject(ObexPacket packet)
        throws IOException
    {
        int length;
        DataInputStream dataIn = getBufferedDataInputStream();

        packet.setCmd(dataIn.readUnsignedByte());
        this.lastCommandRecv = packet.getCmd();
        // Subtracts the opcode byte and the two length bytes.
        length = dataIn.readUnsignedShort() - 3;

        if (length < 0)
        {
            throw new ProtocolException(instance +
                "receiveObject: invalid packet length " + (length + 3));
        }

        // A reply to our CONNECT carries version, flags and maximum length just like the request,
        // so both cases read this metadata.
        if ((lastCommandSent == ObexCommand.CONNECT) ||
            (packet.getCmd() == ObexCommand.CONNECT))
        {
            int version = dataIn.readUnsignedByte();
            int flags = dataIn.readUnsignedByte();
            // readShort is signed; toPacketLength masks it with 0xFFFF later, so the bytes FF FF
            // become 65535.
            short max = dataIn.readShort();

            ObexMetaConnect metaConnect = new ObexMetaConnect(version, flags, max);

            packet.setConnectMeta(metaConnect);
            length -= metaConnect.getSize();
        }
        else if ((packet.getCmd() & ~ObexCommand.FINAL) ==
            ObexCommand.SETPATH)
        {
            int flags = dataIn.readUnsignedByte();
            int constants = dataIn.readUnsignedByte();
            ObexMetaSetPath metaSetPath = new ObexMetaSetPath(flags, constants);
            packet.setPathMeta(metaSetPath);
            length -= metaSetPath.getSize();
        }

        // Catches a declared length that cannot even hold the metadata just read.
        if (length < 0)
        {
            throw new ProtocolException(instance +
                "receiveObject: packet length too small for its contents.");
        }

        // A remainder of zero means the packet has no headers.
        if (length > 0)
        {
            packet.addHeaders(dataIn, length);
        }
    }

    /**
     * Return a DataInputStream for the stream associated with this
     * ObexConnection.
     *
     * Since socket streams do not support mark and reset we need to
     * use a BufferedInputStream or BufferedDataInputStream to wrap the
     * real inputstream. But for that bufferedinputstream there should be a
     * unique BufferedDataInputStream wrapper, because it can't be assumed
     * that bytes aren't left in the buffer.
     */
    private synchronized DataInputStream getBufferedDataInputStream()
        throws IOException
    {
        if (bufferedDataIn == null)
        {
            bufferedDataIn =
                new DataInputStream(
                    new BufferedInputStream(streamConnection.getInputStream()));
        }
        return bufferedDataIn;
    }

    /**
     * Decides whether the whole packet fits. If it does, FINAL is set and the state becomes SENT;
     * otherwise only part is sent and the state is SENDING. The bytes are assembled in memory and
     * written with one write and flush.
     */
    private void sendObject(ObexPacket packet)
        throws IOException
    {
        int length;
        int prefixSize = 0;
        int headerSize;
        int bodySize;

        if (packet.getState() == ObexSendState.ERROR)
        {
            throw new ProtocolException(instance +
                "sendObject: packet is in STATE_ERROR, inappropriate call.");
        }

        prefixSize = getPrefixSize(packet);

        headerSize = packet.getNonBodyHeaderSize();
        bodySize = packet.getBodyHeaderSize();

        // Non-body headers cannot be split, so they must fit in one packet together with the
        // prefix.
        if (prefixSize + headerSize > maxPacketLen)
        {
            throw new ProtocolException(
                "sendObject: Headers appear to exceed maximum packet getLength of "
                    + maxPacketLen);
        }

        // Example: maxPacketLen 4096, prefix 3, headers 40 and body 2000 give 2043, so everything
        // is sent now as a final packet.
        if (prefixSize + headerSize + bodySize <= maxPacketLen)
        {
            packet.setCmd(packet.getCmd() | ObexCommand.FINAL);

            // A final packet needs no continuation, so a CONTINUE response becomes SUCCESS.
            if (packet.getCmd() == (RSP_CONTINUE | ObexCommand.FINAL))
            {
                packet.setCmd(RSP_SUCCESS | ObexCommand.FINAL);
            }

            packet.setState(ObexSendState.SENT);
            length = prefixSize + headerSize + bodySize;
        }
        else
        {
            // should this be put before the previous check?
            if ((packet.getCmd() & 0x02) == 0x02)
            {
                packet.setCmd(packet.getCmd() & ~ObexCommand.FINAL);
            }

            // SENDING makes sendTransaction and sendGetResponse loop and call sendObject again
            // with the same packet.
            packet.setState(ObexSendState.SENDING);
            length = prefixSize + headerSize;

            // Example: maxPacketLen 255, prefix 3 and a 600-byte body gives 600 > 252, so the
            // length is 255. A 200-byte body would give 203.
            if (headerSize == 0)
            {
                // No non-body headers to send, so update body headers.
                if (bodySize > maxPacketLen - 3)
                {
                    length = maxPacketLen;
                }
                else
                {
                    length = bodySize + prefixSize;
                }
            }
        }

        ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bufOut);

        // Write the opcode into the dataOut stream.
        dataOut.writeByte(packet.getCmd());
        this.lastCommandSent = packet.getCmd();

        // Write the length of the packet into the dataOut stream.
        dataOut.writeShort(length);
        // From here length counts down the bytes left after the prefix as each part is written.
        length -= 3;

        // These cases must match getPrefixSize, which counted 7 bytes for CONNECT and 5 for
        // SETPATH; otherwise the length field and the written bytes disagree.
        if ((lastCommandRecv == ObexCommand.CONNECT) ||
            (packet.getCmd() == ObexCommand.CONNECT) ||
            (packet.getCmd() == ObexCommand.SETPATH))
        {
            if ((lastCommandRecv == ObexCommand.CONNECT) ||
                (packet.getCmd() == ObexCommand.CONNECT))
            {
                dataOut.write(packet.getMeta().getMetaConnect().toByteArray());
                length -= packet.getMeta().getMetaConnect().getSize();
            }
            else
            {
                if ((packet.getCmd() & ~ObexCommand.FINAL) != ObexCommand.SETPATH)
                {
                    throw new ProtocolException(instance +
                        "sendObject: Attempt to send meta data when it's inappropriate.");
                }
                dataOut.write(packet.getMeta().getMetaSetPath().toByteArray());
                length -= packet.getMeta().getMetaSetPath().getSize();
            }
        }

        // When non-body headers are present, the body joins them only if everything fits.
        // Otherwise this packet carries headers alone and the body follows in later calls.
        if (headerSize > 0)
        {
            length -= packet.sendNonBodyHeaders(bufOut);

            // Everything fits, so the body goes into this packet as well.
            if (prefixSize + headerSize + bodySize <= maxPacketLen)
            {
                length -= packet.sendBodyHeader(bufOut);
            }
        }
        else
        {
            length -= packet.sendBodyHeader(bufOut);
        }

        // Writing the assembled array in one call keeps a packet from being interleaved in pieces
        // on the stream.
        OutputStream raw = streamConnection.getOutputStream();

        raw.write(bufOut.toByteArray());
        raw.flush();
    }

    /**
     * Repeats send-then-read until the request reaches SENT and the peer answered CONTINUE or
     * SUCCESS. The same response object is filled each round, and any other code ends the loop and
     * is left there for the caller to check.
     */
    private void sendTransaction(ObexPacket request, ObexPacket response)
        throws IOException
    {
        boolean done = false;

        while (!done)
        {
            sendObject(request);

            // A null response means the packet is sent once without reading a reply.
            if (response == null)
            {
                // Never received a response....
                return;
            }

            receiveObject(response);

            switch (response.getCmd() & ~ObexCommand.FINAL)
            {
                case RSP_CONTINUE:
                case RSP_SUCCESS:
                {
                    // Are we doing the Connect.
                    // Get Max Packet Length from 2nd packet and use that for
                    // future packets.
                    if (request.getCmd() == ObexCommand.CONNECT)
                    {
                        // Connect.
                        maxPacketLen = toPacketLength(
                            response.getMeta().getMetaConnect().getMaxPacketLength());
                    }

                    // are we done or do we need to really send again?
                    if (request.getState() == ObexSendState.SENT)
                    {
                        done = true;
                    }
                    else if (request.getState() == ObexSendState.SENDING)
                    {
                        // The peer accepted a partial packet, so the loop sends the next part of
                        // the same request.
                        done = false;
                    }
                    break;
                }

                // Error codes end the loop; callers such as sendPutRequest detect them through
                // response.getCmd().
                default:
                {
                    // Something went wrong.
                    done = true;
                }
            }
        }
    }

    /**
     * Server-side read loop. GET_FINAL returns at once with only its command set. A received
     * CONTINUE | FINAL is answered with GET_FINAL, and a received SUCCESS ends the loop without a
     * reply. Other packets get CONTINUE until a final one arrives, which gets SUCCESS; body
     * headers are then gathered into receivedPacket.
     */
    private ObexPacket receiveTransaction()
        throws IOException
    {
        boolean done;
        boolean sendGET = false;
        boolean sendResponse = true;

        // receivedPacket is the result. internalRequest is reused for every read without being
        // reset, and its body headers are coalesced at the end.
        ObexPacket receivedPacket = new ObexPacket(0, maxPacketLen);
        ObexPacket internalResponse = new ObexPacket(0, maxPacketLen);
        ObexPacket internalRequest = new ObexPacket(0, maxPacketLen);

        done = false;
        while (!done)
        {
            receiveObject(internalRequest);
            // Clears the previous reply so its headers are not sent again.
            internalResponse.reset();

            // No reply is sent here; the caller has to answer this GET, for example with
            // sendGetResponse.
            if (internalRequest.getCmd() == ObexCommand.GET_FINAL)
            {
                receivedPacket.setCmd(internalRequest.getCmd());
                return receivedPacket;
            }

            // Once set, sendGET stays true, so every later round also answers with GET_FINAL to
            // ask for the next part.
            if (internalRequest.getCmd() == (RSP_CONTINUE | ObexCommand.FINAL))
            {
                sendGET = true;
            }
            else if (internalRequest.getCmd() == (RSP_SUCCESS | ObexCommand.FINAL) ||
                internalRequest.getCmd() == RSP_SUCCESS)
            {
                // SUCCESS closes the exchange, and the result's command becomes SUCCESS | FINAL.
                sendResponse = false;
            }
            else if (internalRequest.getCmd() == ObexCommand.CONNECT)
            {
                // Need to use the min of MAX_PACKET and the passed in getLength.
                int maxMin = toPacketLength(
                    internalRequest.getMeta().getMetaConnect().getMaxPacketLength());

                // Only reset the maxPacketLen if it is less than the actual value
                // set in the constructor.
                if (maxPacketLen > maxMin)
                {
                    maxPacketLen = maxMin;
                }

                // Send a response..
                connectionIdHeader = new ObexHeader(ObexHeader.CONNECTION_ID);
                // The server uses its instance number as the Connection Id.
                connectionIdHeader.setValue(connectionId);

                if (connectionIdHeader != null)
                {
                    connectionIdHeader.setState(ObexSendState.BUILDING);
                    internalResponse.setFirstHeader(connectionIdHeader);
                }

                ObexHeader targetHeader = internalRequest.getHeader(ObexHeader.TARGET);

                // A received Target is echoed back as a WHO header.
                if (targetHeader != null)
                {
                    ObexHeader whoHeader = new ObexHeader(ObexHeader.WHO);
                    whoHeader.setValue(targetHeader.toByteArray());
                    internalResponse.addHeader(whoHeader);
                }
            }

            if (sendGET)
            {
                internalResponse.setCmd(ObexCommand.GET_FINAL);
            }
            else
            {
                receivedPacket.setCmd(internalRequest.getCmd());

                if (receivedPacket.isFinal())
                {
                    internalResponse.setCmd(RSP_SUCCESS | ObexCommand.FINAL);
                    // The CONNECT reply carries metadata holding the negotiated maxPacketLen,
                    // which the client then adopts.
                    if (internalRequest.getCmd() == ObexCommand.CONNECT)
                    {
                        // Build a meta object.
                      internalResponse.setConnectMeta(
                            ObexConnection.OBEX_VERSION,
                            ObexPacket.OBEX_META_CONNECT_FLAGS, maxPacketLen);
                    }
                    done = true;
                }
                else
                {
                    internalResponse.setCmd(RSP_CONTINUE | ObexCommand.FINAL);
                }
            }

            if (sendResponse)
            {
                sendObject(internalResponse);
            }
            else
            {
                // Success.
                receivedPacket.setCmd(RSP_SUCCESS | ObexCommand.FINAL);
                done = true;
            }
        }
        // End while

        // If you reached here, packet has been received.
        internalRequest.coalesceBodyHeadersTo(receivedPacket);

        return receivedPacket;
    }

    /**
     * Answers a GET with the document. It keeps sending while the peer replies CONTINUE and stops
     * on SUCCESS. Any other reply fails with a ProtocolException.
     */
    public void sendGetResponse(IncomingDocumentImpl document)
        throws IOException
    {
        // createSendBuffer merges this with anything already queued and then empties the queue.
        dataToSend.addElement(new ObexBuffer(document.getByteArray()));

        ObexPacket packet = null;
        ObexPacket response;
        ObexBuffer sendBuffer;

        sendBuffer = createSendBuffer();

        if (maxPacketLen > sendBuffer.getSize())
        {
            packet = new ObexPacket(RSP_SUCCESS | ObexCommand.FINAL, maxPacketLen);
        }
        else
        {
            packet = new ObexPacket(RSP_CONTINUE | ObexCommand.FINAL, maxPacketLen);
        }

        if (connectionIdHeader != null)
        {
            // Reset to BUILDING so that the shared header object is written again in this packet.
            connectionIdHeader.setState(ObexSendState.BUILDING);
            packet.setFirstHeader(connectionIdHeader);
        }

        fillOutgoingPacket(packet, document, sendBuffer);

        boolean done = false;
        while (!done)
        {
            sendObject(packet);

            response = new ObexPacket(0, maxPacketLen);
            receiveObject(response);

            switch (response.getCmd() & ~ObexCommand.FINAL)
            {
                case ObexCommand.GET:
                case ObexCommand.GET_FINAL:
                {
                    if (packet.getState() == ObexSendState.SENT)
                    {
                        done = true;
                    }
                    else if (packet.getState() == ObexSendState.SENDING)
                    {
                        done = false;
                    }
                    break;
                }

                // A SUCCESS reply ends the loop even while parts remain unsent.
                case RSP_SUCCESS:
                {
                    done = true;
                    break;
                }

                default:
                {
                    throw new ProtocolException(instance +
                        "sendGetResponse: unexpected response code " +
                        Integer.toHexString(response.getCmd()));
                }
            }
        }
    }

    /**
     * Client-side PUT. It records the MIME type for a later GET, and anything other than SUCCESS |
     * FINAL in the last reply throws.
     */
    public synchronized void sendPutRequest(IncomingDocumentImpl document)
        throws IOException
    {
        dataToSend.addElement(new ObexBuffer(document.getByteArray()));
        mimeType = document.getMimeType();

        ObexPacket putPacket;
        // Starts as a plain PUT; sendObject adds FINAL to the packet that completes it.
        putPacket = new ObexPacket(ObexCommand.PUT, maxPacketLen);

        fillOutgoingPacket(putPacket, document, createSendBuffer());

        ObexPacket response = new ObexPacket(0, maxPacketLen);

        sendTransaction(putPacket, response);

        if (response.getCmd() != (RSP_SUCCESS | ObexCommand.FINAL))
        {
            throw new ProtocolException(
                "Expected command " + Integer.toHexString(RSP_SUCCESS | ObexCommand.FINAL) +
                ", but got " + Integer.toHexString(response.getCmd()));
        }
    }

    /**
     * Adds the CREATORID, NAME, LENGTH, TYPE (MIME bytes) and DESCRIPTION (MIME string) headers,
     * then the body. Throws when createSendBuffer returned null because no bytes were queued.
     */
    private void fillOutgoingPacket(
        ObexPacket packet,
        Document document,
        ObexBuffer sendBuffer)
        throws ProtocolException
    {
        ObexHeader header;
        ObexHeader body;

        header = new ObexHeader(ObexHeader.CREATORID);
        header.setValue(DEFAULT_CREATORID);
        packet.addHeader(header);

        header = new ObexHeader(ObexHeader.NAME);
        header.setValue(document.getName());
        packet.addHeader(header);

        header = new ObexHeader(ObexHeader.LENGTH);
        header.setValue(document.getLength());
        packet.addHeader(header);

        header = new ObexHeader(ObexHeader.TYPE);
        header.setValue(document.getMimeType().getBytes());
        packet.addHeader(header);

        header = new ObexHeader(ObexHeader.DESCRIPTION);
        header.setValue(document.getMimeType());
        packet.addHeader(header);

        // Room left after the packet prefix and the body header prefix.
        int maxBodySize = maxPacketLen - 6;

        if (sendBuffer == null)
        {
            throw new ProtocolException("SendBuffer is empty.");
        }

        // Example: maxPacketLen 4096 and 10000 bytes give a maxBodySize of 4090, so the headers
        // are BODY 4090, BODY 4090 and BODY_END 1820.
        if (sendBuffer.getSize() + 3 > maxPacketLen)
        {
            byte[] tempBuffer = sendBuffer.toByteArray();
            int bufSize = sendBuffer.getSize();
            int offset = 0;
            while (bufSize != 0)
            {
                body = null;
                if (bufSize <= maxBodySize)
                {
                    body = new ObexHeader(ObexHeader.BODY_END);
                }
                else
                {
                    body = new ObexHeader(ObexHeader.BODY);
                }

                int justCopied = Math.min(maxBodySize, bufSize);
                body.setValue(tempBuffer, offset, justCopied);
                bufSize -= justCopied;
                offset += justCopied;
                packet.addHeader(body);
            }
        }
        else
        {
            // Data that fits goes into a single BODY header, not BODY_END.
            body = new ObexHeader(ObexHeader.BODY);
            body.setValue(sendBuffer.toByteArray());
            packet.addHeader(body);
        }
    }

    /**
     * Client-side fetch. It sends GET_FINAL and reads replies through receiveTransaction,
     * repeating on CONTINUE | FINAL and stopping on SUCCESS | FINAL; other codes throw. Only the
     * document from the last round is returned.
     */
    public synchronized IncomingDocument sendGetRequest()
        throws IOException
    {
        boolean receivedWholeDocument = false;
        ObexPacket response = null;

        IncomingDocumentImpl doc = null;

        while (!receivedWholeDocument)
        {
            sendGetFinalRequest();

            response = receiveTransaction();

            doc = response.getDocument();

            if (response != null && response.getCmd() == (RSP_SUCCESS | ObexCommand.FINAL))
            {
                receivedWholeDocument = true;
            }
            else if (response == null || response.getCmd() != (RSP_CONTINUE | ObexCommand.FINAL))
            {
                // Something went wrong.
                throw new ProtocolException("Unexpected response code: " +
                    Integer.toHexString(response.getCmd()));
            }
        }

        return doc;
    }

    private void sendGetFinalRequest()
        throws IOException
    {
        ObexPacket obexGetFinalPacket =
            new ObexPacket(ObexCommand.GET_FINAL, maxPacketLen);

        // Reset to BUILDING so that the shared Connection Id header is written again in this
        // request.
        if (connectionIdHeader != null)
        {
            obexGetFinalPacket.addHeader(connectionIdHeader);
            connectionIdHeader.setState(ObexSendState.BUILDING);
        }

        ObexHeader header = new ObexHeader(ObexHeader.CREATORID);
        header.setValue(DEFAULT_CREATORID);
        obexGetFinalPacket.addHeader(header);

        header = new ObexHeader(ObexHeader.TYPE);
        // Uses the MIME type of the last sendPutRequest.
        header.setValue(mimeType);
        obexGetFinalPacket.addHeader(header);

        sendObject(obexGetFinalPacket);
        // Empties the queue so that no leftover data is merged into the next send.
        dataToSend.removeAllElements();
    }

    /**
     * Server side. Returns null on DISCONNECT, keeps reading while non-final PUT packets arrive,
     * and returns after PUT_FINAL; any other code throws.
     */
    public IncomingDocumentImpl receivePutRequest()
        throws IOException
    {
        boolean receivedWholeDocument = false;
        ObexPacket request = null;

        IncomingDocumentImpl doc = null;

        while (!receivedWholeDocument)
        {
            request = receiveTransaction();

            if (request.getCmd() == ObexCommand.DISCONNECT)
            {
                return null;
            }

            // Replaced each round, so the result is the document of the final transaction.
            doc = request.getDocument();

            if (request != null && request.getCmd() == ObexCommand.PUT_FINAL)
            {
                receivedWholeDocument = true;
            }
            else if (request == null || request.getCmd() != ObexCommand.PUT)
            {
                //Something went wrong.
                throw new ProtocolException("Unexpected request code: " +
                    Integer.toHexString(request.getCmd()));
            }
        }

        return doc;
    }

    /**
     * Uses two passes over the queue: the first sums the sizes and the second copies each buffer
     * in order into one array. Returns null when the total is 0, and always empties the queue.
     */
    private ObexBuffer createSendBuffer()
    {
        byte[] byteBuffer;
        ObexBuffer buf;
        Enumeration listIterator;
        int len = 0;
        int bufLen;
        int idx;
        ObexBuffer body = null;

        for (
            listIterator = dataToSend.elements();
            listIterator.hasMoreElements();
            len += buf.getSize())
        {
            buf = (ObexBuffer) listIterator.nextElement();
        }

        if (len > 0)
        {
            byteBuffer = new byte[len];

            bufLen = 0;
            idx = 0;

            listIterator = dataToSend.elements();

            while (listIterator.hasMoreElements())
            {
                buf = (ObexBuffer) listIterator.nextElement();
                bufLen = buf.getSize();
                System.arraycopy(buf.toByteArray(), 0, byteBuffer, idx, bufLen);
                idx += bufLen;
            }
            body = new ObexBuffer(byteBuffer);
        }
        // The queued data has been copied, so it can be released.
        dataToSend.removeAllElements();

        return body;
    }

    /**
     * Interprets a maximum packet length sent by the peer as an unsigned
     * 16 bit value, no smaller than MINIMUM_PACKET_LENGTH.
     */
    private static int toPacketLength(int value)
    {
        return Math.max(MINIMUM_PACKET_LENGTH, value & 0xFFFF);
    }

    /**
     * This method gives the amount of bytes in front of the headers.
     */
    private int getPrefixSize(ObexPacket object)
    {
        int prefixSize = 0;

        if ((lastCommandRecv == ObexCommand.CONNECT) ||
            (object.getCmd() == ObexCommand.CONNECT))
        {
            prefixSize = 7;
        }
        else if (object.getCmd() == ObexCommand.SETPATH)
        {
            prefixSize = 5;
        }
        else
        {
            prefixSize = 3;
        }
        return prefixSize;
    }
}
