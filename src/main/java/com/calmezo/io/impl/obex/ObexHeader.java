package com.calmezo.io.impl.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One OBEX header: the top two bits of the ID pick the value encoding, which fixes both the Java
 * type held in value and the wire layout written by send.
 */
class ObexHeader {

	public static final int COUNT = 0xC0;
	public static final int NAME = 0x01;
	public static final int TYPE = 0x42;
	public static final int TIME = 0x44;
	public static final int TIME2 = 0xC4;
	public static final int LENGTH = 0xC3;

	public static final int DESCRIPTION = 0x05;
	public static final int TARGET = 0x46;
	public static final int HTTP = 0x47;
	public static final int BODY = 0x48;
	public static final int BODY_END = 0x49;
	public static final int WHO = 0x4A;
	public static final int CONNECTION_ID = 0xCB;
	public static final int APP_PARM = 0x4C;
	public static final int AUTH_CHALLENGE = 0x4D;
	public static final int AUTH_RESPONSE = 0x4E;
	public static final int OBJECT = 0x4F;
	public static final int CREATORID = 0xCF;

	/**
	 * Encoding is id & 0xC0, e.g. BODY 0x48 & 0xC0 = 0x40, a byte sequence; CONNECTION_ID 0xCB &
	 * 0xC0 = 0xC0, a 4-byte int.
	 */
	public static final int ENCODING_MASK = 0xC0;
	public static final int ENCODING_UNICODE = 0x00;
	public static final int ENCODING_BYTE_SEQ = 0x40;
	public static final int ENCODING_BYTE = 0x80;
	public static final int ENCODING_INT = 0xC0;

	/**
	 * Send all remaining data.
	 */
	public static final int SEND_ALL = Integer.MAX_VALUE;

	//Header identifier and value.
	private int id;
	/**
	 * SENT and ERROR both make getSize return 0 and send do nothing, so a header is written at
	 * most once.
	 */
	private ObexSendState state;
	private Object value;

	private boolean debug;

	public ObexHeader(int id) {
		this.id = id;
		state = ObexSendState.BUILDING;
		value = null;
	}

	/**
	 *@return True if the header is any body header. 
	 */
	public boolean isBodyHeader() {
		return id == BODY || id == BODY_END;
	}

	/**
	 *@return True if this header is in the 'SENT' state.
	 */
	public boolean isSent() {
		return state == ObexSendState.SENT;
	}

	/**
	 * Set the send state of the ObexHeader.
	 * @param state the send state.
	 */
	public void setState(ObexSendState state) {
		this.state = state;
	}

	/**
	 * @return The current ObexSendState of the header.
	 */
	public ObexSendState getState() {
		return state;
	}

	/**
	 * @return The ID of the header.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set the 4-byte value of the header.
	 */
	public void setValue(int value) {
		this.value = new Integer(value);
	}

	/**
	 * Set the byte value of the header.
	 */
	public void setValue(char value) {
		// Only the low 8 bits of the char are kept; create passes the unsigned byte read, cast
		// to char.
		this.value = new Byte((byte) (value & 0xFF));
	}

	/**
	 * Set the unicode string value of the header.
	 */
	public void setValue(String value) {
		this.value = new StringBuffer(value);
	}

	/**
	 * Set the byte sequence value of the header.
	 */
	public void setValue(byte[] value) {
		setValue(value, 0, value.length);
	}
	/**
	 * Copies the given range at once, so later changes to the caller's array do not reach the
	 * header.
	 */
	public void setValue(byte[] value, int offset, int length) {
		this.value = new ByteArrayOutputStream(length);
		((ByteArrayOutputStream) this.value).write(value, offset, length);
	}

	/**
	 * Append a byte sequence to the current value of the header. This is useful
	 * if an incoming header is fragmented into several inbound OBEX
	 * packets.
	 */
	public void append(byte[] value) {
		// Stays a byte buffer when value was null; calling this on a header holding an Integer,
		// Byte or StringBuffer throws ClassCastException.
		if (this.value == null) {
			this.value = new ByteArrayOutputStream(value.length);
		}
		((ByteArrayOutputStream) this.value).write(value, 0, value.length);
	}

	/**
	 * Get the size of the header
	 */
	public int getSize() {
		// Counts the bytes send would write: a 5-char Unicode name gives 1 + 2 + 10 + 2 = 15.
		int size = 0;

		//Check if the header has been sent
		if (state != ObexSendState.SENT && state != ObexSendState.ERROR) {
			//The header hasn't been sent , so add 1 for its ID
			size = 1;

			// Encoding 0x00 is Unicode, so every ID falls into one of the four cases and size is
			// never left at just 1.
			switch (id & ENCODING_MASK) {

				case ENCODING_UNICODE :
					//1 for 'ID', 2 for byte count, 2 per character, 2 for null terminating character:
					size += 2 + toString().length() * 2 + 2;
					break;

				case ENCODING_BYTE_SEQ :
					//1 for 'ID', 2 for byte count, N for length of byte sequence:
					size += 2 + toByteArray().length;
					break;

				case ENCODING_BYTE :
					//1 for the byte value:
					size++;
					break;

				case ENCODING_INT :
					//1 for 'ID',  4 for int size:
					size += 4;
					break;
			}
		}

		return size;
	}

	/**
	 * Send the header to the connection.
	 */
	public void send(OutputStream bufOut, int maxDataLength)
		throws IOException {
		int shortData = 0;
		int dataSize = 0;
		int dataToSend = 0;

		try {
			DataOutputStream dataOut = new DataOutputStream(bufOut);

			//Check if the header has been sent
			if (state == ObexSendState.SENT || state == ObexSendState.ERROR) {
				//The header was already sent, so don't do anything
				return;
			} else {
				// Any exception from here on marks the header ERROR, so it will not be retried or
				// counted by getSize.
				switch (id & ENCODING_MASK) {

					case ENCODING_UNICODE :
						if (debug) {
							System.out.println("'UNICODE' encoding detected");
						}

						//Send 1-byte ID
						dataOut.writeByte(id);

						//Calculate byte count with 2-byte for null terminating character
						dataSize = toString().length() * 2 + 2;

						//Total length of the header is byte count plus:
						//		1-byte ID
						//		2-byte size
						shortData = dataSize + 3;
						// The length field counts ID, length and text: "ab" gives 4 + 3 = 7.
						dataOut.writeShort(shortData);

						//Send Unicode string data
						dataOut.writeChars(toString());

						//Send null terminating character
						dataOut.writeChar(0);

						//Mark the PDU as sent
						state = ObexSendState.SENT;
						break;

					case ENCODING_BYTE_SEQ :
						if (debug) {
							System.out.println(
								"'BYTE SEQUENCE' encoding detected");
						}

						//Calculate data size
						dataSize = toByteArray().length;

						//Body headers are limited to the given length, others are sent whole
						if(id == BODY || id == BODY_END) {
							// A BODY header that does not fit is cut to maxDataLength - 3 bytes
							// and still marked SENT, so the rest is dropped; callers pass SEND_ALL
							// so it always fits.
							if(maxDataLength >= (dataSize + 3)) {
								//Got room in packet, send it all
								dataToSend = dataSize;
								state = ObexSendState.SENT;							
							} else {
								//Send only as much data as fits
								dataToSend = maxDataLength - 3;
								state = ObexSendState.SENT;							
							}
						} else {
							dataToSend = dataSize;
							state = ObexSendState.SENT;							
						}
						
						//Send 1-byte ID
						dataOut.writeByte(id);
						//Send total length of header,
						//1 for 'ID', 2 for LV length,
						shortData = dataToSend + 3;
						dataOut.writeShort(shortData);
						//Send byte sequence
						if(dataToSend > 0) {
							//Acquire data buffer
							byte[] byteBuffer = toByteArray();
							//Write data to stream
							dataOut.write(byteBuffer, 0, dataToSend);
						}
						break;

					case ENCODING_BYTE :
						if (debug) {
							System.out.println("'BYTE' encoding detected");
						}

						//Send 1-byte ID
						dataOut.writeByte(id);

						//Send 1-byte
						dataOut.writeByte(byteValue());

						//Mark the PDU as sent
						state = ObexSendState.SENT;
						break;

					case ENCODING_INT :
						if (debug) {
							System.out.println("'INT' encoding detected");
						}

						//Send 1-byte ID
						dataOut.writeByte(id);

						//Send 4-byte int
						dataOut.writeInt(intValue());

						//Mark the PDU as sent
						state = ObexSendState.SENT;
						break;

					default :
						throw new IOException(
							"Unknown encoding: " + (id & ENCODING_MASK));
				}
			}

			// Flushes only the wrapper; bufOut may still buffer.
			dataOut.flush();
		} catch (IOException ioe) {
			state = ObexSendState.ERROR;
			throw ioe;
		}
	}

	/**
	 * @return The header value as an int, or 0 if undefined.
	 */
	public int intValue() {
		int value = 0;

		if ((id & ENCODING_MASK) == ENCODING_INT) {
			value = ((Integer) this.value).intValue();
		}

		return value;
	}

	/**
	 * @return The header value as a byte, or 0 if undefined.
	 */
	public byte byteValue() {
		byte value = 0;

		// Tests bit 0x80 alone, so INT-encoded IDs (0xC0) also pass and the cast to Byte throws
		// ClassCastException.
		if ((id & ENCODING_BYTE) == ENCODING_BYTE) {
			value = ((Byte) this.value).byteValue();
		}

		return value;
	}

	/**
	 * @return The header value as a byte[], or an empty array if undefined.
	 */
	public byte[] toByteArray() {
		byte[] value = new byte[0];

		// Tests bit 0x40 alone, so INT IDs pass too; the instanceof check then yields an empty
		// array.
		if ((id & ENCODING_BYTE_SEQ) == ENCODING_BYTE_SEQ
			&& this.value instanceof ByteArrayOutputStream) {
			value = ((ByteArrayOutputStream) this.value).toByteArray();
		}

		return value;
	}

	/**
	 * @return The header value as a string.
	 */
	public String toString() {
		String value = "";

		// ENCODING_UNICODE is 0, so this test is true for every ID and this.value must be non-null
		// or a NullPointerException results.
		if ((id & ENCODING_UNICODE) == ENCODING_UNICODE) {
			value = this.value.toString();
		}

		return value;
	}

	/**
	 * Create a new obex header from an input stream.
	 */
	public static ObexHeader create(DataInputStream data) throws IOException {
		ObexHeader header;
		int nboLength = 0;
		int hboLength = 0;

		// Builds with ID 0, then overwrites id directly from the stream.
		header = new ObexHeader(0);

		//Extract 1-byte header identifier
		header.id = data.readUnsignedByte();
		header.state = ObexSendState.BUILDING;

		switch (header.id & ENCODING_MASK) {

			case ENCODING_UNICODE :
				//Extract 2-byte length of header data, including header ID and 2-byte length.
				//The data goes in NBO.
				//The number is the count of bytes of header data, including the header ID
				//and the length value and Unicode string data and null character.

				nboLength = data.readUnsignedShort();

				if(nboLength > 0) {

					if(nboLength < 3) {
						throw new IOException("Invalid header length: " + nboLength);
					}

					// Acquire actual length
					hboLength = nboLength - 3;

					// Acquire string data
					char[] acText = new char[hboLength / 2];
					for (int i = 0; i < hboLength / 2; i++) {
						acText[i] = data.readChar();
					}
	
					// Drops the last char, taken as the null terminator; a length of 3 or 4 yields
					// an empty string.
					String strValue = acText.length > 0
						? new String(acText, 0, acText.length - 1)
						: "";
					// A header whose length is 0 keeps a null value, so toString on it
					// throws.
					header.setValue(strValue);
				}
				break;

			case ENCODING_BYTE_SEQ :
				//Extract 2-byte length of header data, including header ID and 2-byte length.
				//The number is the count of bytes of header data, including the header ID
				//and the length value and all of the data bytes.
				nboLength = data.readUnsignedShort();

				if(nboLength > 0) {

					if(nboLength < 3) {
						throw new IOException("Invalid header length: " + nboLength);
					}

					// Adjust 'length' to actual data length
					hboLength = nboLength - 3;
	
					// Read body data bytes
					byte[] byteBuffer = new byte[hboLength];
					for (int i = 0; i < hboLength; i++) {
						byteBuffer[i] = (byte) data.readUnsignedByte();
					}
					header.setValue(byteBuffer);
				}
				break;

			case ENCODING_BYTE :
				// The unsigned byte 0..255 is cast to char so setValue(char) stores a Byte.
				header.setValue((char) data.readUnsignedByte());
				break;

			case ENCODING_INT :
				header.setValue(data.readInt());
				break;

			default :
				throw new IOException(
					"Unknown header encoding: "
						+ Integer.toHexString(header.id & ENCODING_MASK));
		}

		return header;
	}

	/**
	 * Set the state of the debug flag. On true, debugging information is
	 * printed to the console.
	 */
	public void setDebug(boolean b) {
		this.debug = b;
	}

	/**
	 * @return The current state of the debug flag.
	 */
	public boolean isDebug() {
		return this.debug;
	}
}
