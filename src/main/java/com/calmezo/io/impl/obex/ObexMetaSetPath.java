package com.calmezo.io.impl.obex;

/**
 * The two-byte SETPATH field: flags then constants, each cut to 8 bits.
 */
class ObexMetaSetPath {

	private byte[] array;

	/**
	 * Create a new instance with the specified flags and
	 * reserved flags.
	 */
	public ObexMetaSetPath(int flags, int constants) {
		this.array = new byte[] {
			(byte)(flags & 0xFF),
			(byte)(constants & 0xFF)
		};
	}

	/**
	 * Create a new instance with the default flags of zero
	 * and reserved constants of zero.
	 */
	public ObexMetaSetPath() {
		this(0, 0);
	}

	/**
	 * @return The fixed size of meta data.
	 */
	public int getSize() {
		return 2;
	}
	
	/**
	 * @return The meta data to append to an OBEX packet.
	 */
	public byte[] toByteArray() {
		return this.array;
	}
}
