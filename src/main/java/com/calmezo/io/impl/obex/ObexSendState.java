package com.calmezo.io.impl.obex;

/**
 * Represents the current send state of an ObexHeader, or an
 * ObexPacket.
 */
class ObexSendState {
	/**
	 * Compared by identity; the private constructor keeps these four the only instances.
	 */
	public static final ObexSendState BUILDING = new ObexSendState();
	public static final ObexSendState SENDING = new ObexSendState();
	public static final ObexSendState SENT = new ObexSendState();
	public static final ObexSendState ERROR = new ObexSendState();

	private ObexSendState() {
	}
}
