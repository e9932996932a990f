package com.calmezo.io.impl.obex;

import com.calmezo.io.ProtocolException;
import com.calmezo.io.spi.IncomingDocumentImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an OBEX packet that can be written to and read from
 * the connection.
 */
class ObexPacket {
 
	public static final byte OBEX_META_CONNECT_VERSION  = 0x10; // 1.0
	public static final byte OBEX_META_CONNECT_FLAGS    = 0x00; 

	public static final byte OBEX_META_SETPATH_FLAGS         = 0x00;
	public static final byte OBEX_META_SETPATH_CONSTANTS   = 0x00;
	
	/**
	 * Holds ObexHeader objects in insertion order; header sizes and send order follow it.
	 */
	private Vector headers;
	private int cmd;
	private ObexSendState state;
	private ObjectMeta meta = null;
	private boolean debug;

	public ObexPacket(int cmd, int maxPacketLen) {
		this.cmd = cmd;
		headers = new Vector();

		// CONNECT and SETPATH are the only commands given meta data here.
		switch(cmd) {
			case ObexCommand.CONNECT:
				setConnectMeta(OBEX_META_CONNECT_VERSION, OBEX_META_CONNECT_FLAGS, maxPacketLen);
				break;
			case ObexCommand.SETPATH:
				setPathMeta(OBEX_META_SETPATH_FLAGS, OBEX_META_SETPATH_CONSTANTS);
				break;
			default:    
		}
	}

	public boolean isFinal() {
		// Bit 0x80 is the final flag, so 0x83 is final and 0x03 is not.
		return (cmd & ObexCommand.FINAL) == ObexCommand.FINAL;
	}

	public int lowerCommandBitsWithoutFinal() {
		// Clearing 0xC0 also clears 0x80, so this keeps only the low six bits.
		return cmd & (~ObexCommand.FINAL) & (~0xC0);
	}

	/**
	 * @return The current state of the PDU.
	 */
	public ObexSendState getState() {
		return state;
	}

	/**
	 * Set the send state of the PDU.
	 * @param state The new state of the PDU.
	 */
	public void setState(ObexSendState state) {
		this.state = state;
	}

	/**
	 * @return The command id of the PDU.
	 */
	public int getCmd() {
		return this.cmd;
	}

	/**
	 * Set the command id of the PDU. Makes sense mostly for receiving commands.
	 * @param command The new command of the PDU.
	 */
	public void setCmd(int command) {
		this.cmd = command;
	}

	/**
	 * Append an ObexHeader to the PDU.
	 * @param header The header to append.
	 */
	public void addHeader(ObexHeader header) {
		this.headers.addElement(header);
	}

	/**
	 * Reset the fields of the PDU so that it can be reused.
	 */
	public void reset() {
		this.cmd = 0;
		headers = new Vector();
		state = ObexSendState.BUILDING;
	}

	/**
	 * Set the ObexMeta data for a CONNECT PDU
	 * @param version Version number of the protocol
	 * @param flags General flags
	 * @param maxPacketLen Max packet length
	 */
	public void setConnectMeta(byte version, byte flags, int maxPacketLen) {
		setConnectMeta(new ObexMetaConnect(version, flags, maxPacketLen));
	}

	/**
	 * Set the ObexMeta data for a CONNECT PDU
	 * @param metaConnect To set
	 */
	public void setConnectMeta(ObexMetaConnect metaConnect) {
		// Accepts CONNECT (0x80) or 0x20 with or without the final bit; for any other command the
		// meta is silently ignored.
		if(cmd == ObexCommand.CONNECT || (cmd & (~ObexCommand.FINAL)) == ObexConnection.RSP_SUCCESS) {
			meta = new ObjectMeta();
			meta.setContent(metaConnect);
		}
	}
	
	/**
	 * Set the ObexMeta data for a SETPATH PDU
	 * @param flags The flags
	 * @param constants Reserved constants
	 */
	public void setPathMeta(byte flags, byte constants) {
		setPathMeta(new ObexMetaSetPath(flags, constants));
	}
	
	/**
	 * Set the ObexMeta data for a SETPATH PDU
	 * @param meta To set
	 */
	public void setPathMeta(ObexMetaSetPath meta) {
		this.meta = new ObjectMeta();
		this.meta.setContent(meta);
	}

	/**
	 * @return ObexMeta data, if present
	 */
	public ObjectMeta getMeta() {
		return this.meta;
	}

	/**
	 * @return All the headers contained in the PDU.
	 */
	public Enumeration headers() {
		return headers.elements();
	}

	/**
	 * Calculate the total estimated size of all undelivered body headers.
	 */
	public int getBodyHeaderSize() {
		int size = 0;
		int max = headers.size();

		for (int i = 0; i < max; i++) {
			ObexHeader header = (ObexHeader) headers.elementAt(i);

			if (header != null
				&& header.isSent() == false
				&& header.isBodyHeader()) {
				size += header.getSize();
			}
		}

		return size;
	}

	/**
	 * Calculate the total estimated size of all undelivered non-body headers.
	 */
	public int getNonBodyHeaderSize() {
		int size = 0;
		int max = headers.size();

		for (int i = 0; i < max; i++) {
			ObexHeader header = (ObexHeader) headers.elementAt(i);

			if (header != null
				&& header.isSent() == false
				&& header.isBodyHeader() == false) {
				size += header.getSize();
			}
		}

		return size;
	}

	/**
	 * Send all non-body headers to an OBEX connection.
	 * @throws IOException If a connection error occurred.
	 */
	public int sendNonBodyHeaders(OutputStream out) throws IOException {
		int sent = 0;

		int max = headers.size();
		for (int i = 0; i < max; i++) {
			ObexHeader header = (ObexHeader) headers.elementAt(i);

			if (header != null
				&& header.isSent() == false
				&& header.isBodyHeader() == false) {
				sent += header.getSize();
				// SEND_ALL lets each header go out whole; sizes are added before sending since
				// send turns the size to 0.
				header.send(out, ObexHeader.SEND_ALL);
			}
		}

		return sent;
	}

	/**
	 * Send the first unsent body header to the connection.
	 * @return The estimated size of the sent header, or 0 if no
	 * body header was pending.
	 */
	public int sendBodyHeader(OutputStream out) throws IOException {
		int sent = 0;

		int max = headers.size();
		// Stops after the first unsent body header, so each call sends one.
		for (int i = 0; i < max && sent == 0; i++) {
			ObexHeader header = (ObexHeader) headers.elementAt(i);

			if (header != null
				&& header.isSent() == false
				&& header.isBodyHeader()) {
				sent += header.getSize();
				header.send(out, ObexHeader.SEND_ALL);
			}
		}

		return sent;
	}

	/**
	 * Returns an ObexHeader if the header ID given as a parameter is
	 * found, or null if nothing was found.
	 * @param id Header ID
	 */
	public ObexHeader getHeader(int id) {

		ObexHeader header = null;
		Enumeration iterator = null;
		boolean found = false;

		if (headers != null) {
			//Initialization

			iterator = headers.elements();

			//Search for the given id
			while (iterator.hasMoreElements() && found == false) {

				header = (ObexHeader) iterator.nextElement();
				if (header != null && header.getId() == id) {
					found = true;
				} else {
					header = null;
				}
			}
		}

		if (found == false) {
			header = null;
		}

		return header;
	}

	/**
	 * Assemble a Document matching the state of
	 * the current OBEX PUT / GET request.
	 */
	public IncomingDocumentImpl getDocument() throws IOException {

		IncomingDocumentImpl docInfo = new IncomingDocumentImpl();

		// Assign name
		ObexHeader name = getHeader(ObexHeader.NAME);
		if (name != null) {
			docInfo.setName(name.toString());
		}

		// Assign type, prefer the description over the type header
		ObexHeader type = getHeader(ObexHeader.DESCRIPTION);
		// A DESCRIPTION header wins over TYPE; TYPE is bytes, decoded with the platform charset.
		if (type == null) {
			// Try OBEX type instead
			type = getHeader(ObexHeader.TYPE);
			if (type != null) {
				docInfo.setMimeType(new String(type.toByteArray()));
			}
		} else {
			docInfo.setMimeType(type.toString());
		}

		// Assign length
		ObexHeader length = getHeader(ObexHeader.LENGTH);

		// Assign body
		byte[] body = getBody();
		docInfo.setByteArray(body);

		// An explicit LENGTH header overrides the real body length.
		if (length != null) {
			// Use included length
			docInfo.setLength(length.intValue());
		} else if (body != null) {
			// Use body length
			docInfo.setLength(body.length);
		}

		return docInfo;
	}

	/**
	 * Get the body of the current request.
	 * @throws ProtocolException If no body data
	 * could be found in a packet other than a final GET.
	 */
	private byte[] getBody() throws ProtocolException {
		ObexBuffer buffer = new ObexBuffer();

		// Retrieve head of data
		ObexHeader body = getHeader(ObexHeader.BODY);

		if (body == null) {
			// No body or final body?
			body = getHeader(ObexHeader.BODY_END);

			if (body == null) {
				buffer.setData(null);

				// Validate final packet if body is void
				if (getCmd() != ObexCommand.GET_FINAL) {
					throw new ProtocolException(
						"Expected command "
							+ Integer.toHexString(ObexCommand.GET_FINAL)
							+ ", but got "
							+ Integer.toHexString(getCmd()));
				}
			}
		}

		if (body != null) {
			byte[] bodyByteArray = body.toByteArray();
			buffer.setData(bodyByteArray);
			if (buffer.toByteArray() == null) {
				throw new ProtocolException(
					"ObexBuffer byte array is empty.");
			}
		}

		return buffer.toByteArray();
	}

	/**
	 * Copies the headers of this packet to the target packet, appending
	 * the data of every further body header to the first body header.
	 */
	public void coalesceBodyHeadersTo(ObexPacket targetPacket) {

		//Initialization			
		ObexHeader bodyHeader = null;

		for (int i = 0; i < headers.size(); i++) {
			ObexHeader obexHeader = (ObexHeader) headers.elementAt(i);

			// Assumes no null entries, unlike the other loops.
			if (obexHeader.isBodyHeader()) {
				if (bodyHeader != null) {
					//Coalesce headers
					byte[] byteBuffer = obexHeader.toByteArray();
					
					bodyHeader.append(byteBuffer);

					if (this.debug) System.out.println(
						"coalesceBodyHeadersTo: rec" + new String(byteBuffer));

					if (this.debug) System.out.println(
						"coalesceBodyHeadersTo: bodysize: " + bodyHeader.getSize());

					obexHeader = null;
				} else {
					//This will be the body header
					bodyHeader = obexHeader;
				}
			}

			// Every header, the merged body header included, is added once; the merged one appears
			// at its first position and holds all later body data.
			if (obexHeader != null) {
				targetPacket.addHeader(obexHeader);
			}
		}

		if (this.debug)
			System.out.println(
				"coalesceBodyHeadersTo: bodyHeader " + bodyHeader);
	}

	/**
	 * Read a sequence of headers from an input stream to the packet.
	 * @param in To read from
	 * @param length Number of header bytes to read
	 */
	public void addHeaders(DataInputStream in, int length)
		throws IOException {
		
		ObexHeader header;
		int bytesRead = 0;

		while (bytesRead < length) {
			header = ObexHeader.create(in);
			// Bytes consumed equal getSize since each header is freshly BUILDING; a header
			// reaching past length is still read whole.
			bytesRead += header.getSize();
			addHeader(header);

			if (debug) System.out.println("parseHeaders: " + header);
		}
	}

	public String toString() {
		return "Packet: "
			+ Integer.toHexString(cmd)
			+ ", isFinal: " + isFinal() 
			+ ", lowerBits: " + Integer.toHexString(lowerCommandBitsWithoutFinal())
			+ ", headers: " + headers;
	}

	public void setFirstHeader(ObexHeader firstHeader) {
		this.headers.insertElementAt(firstHeader, 0);
	}
}
