package com.calmezo.io.impl.obex;

/**
 * Meta data for the client's request to open a connection with a server.
 */
class ObexMetaConnect {

	private short maxPacketLength;
	private byte[] array;
	
	/**
	 * Create an instance with the version number of the OBEX protocol that the
	 * client supports, some general flags, and the maximum packet length.
	 */
	public ObexMetaConnect(int version, int flags, int max_packet_length) {
		// Keeps only 16 bits; 65535 is stored as -1 in the short but the byte array still carries
		// 0xFF 0xFF.
		maxPacketLength = (short) (max_packet_length & 0xFFFF);
		
		// Four-byte CONNECT field: version, flags, then packet length high byte first.
		array = new byte[] {
			(byte)(version & 0xFF),
			(byte)(flags & 0xFF),
			(byte)((maxPacketLength & 0xFF00) >> 8),
			(byte)(maxPacketLength & 0xFF)
		};
	}
	
	/**
	 * Create an instance with a version number of '0', no flags and a
	 * maximum packet length of '0'.
	 */
	public ObexMetaConnect() {
		this(0, 0, 0);
	}

	/**
	 * @return The maximum packet length supported by the client.
	 */
	public short getMaxPacketLength() {
		return maxPacketLength;
	}

	public int getSize() {
		return 4;
	}
	
	public byte[] toByteArray() {
		return array;
	}
}
