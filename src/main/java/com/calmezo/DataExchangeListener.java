package com.calmezo;

/**
 * Receives callbacks for each phase of a sync session. The methods are listed in the order of the
 * session lifecycle.
 */
public interface DataExchangeListener {

	/**
	 * Values for the side parameter in the transfer callbacks.
	 */
	int CLIENT=1;
	int SERVER=2;

	/**
	 * Called at the beginning of the session, before the client
	 * (local or remote, depending on who initiated the session)
	 * connects the transport.
	 */
	void beginSession();

	/**
	 * Called after the transport has been connected.
	 */
	void connectTransport();

	/**
	 * Called before the data exchange is performed.
	 */
	void beginExchange();

	/**
	 * Called before the transfer of commands is started.
	 * In case the local client initiated the session, the
	 * <code>side</code> parameter is CLIENT, otherwise it's SERVER.
	 * @param side a number indicating the side that sends commands,
	 * either CLIENT or SERVER.
	 */
	void startTransfer(int side, int transactionID);

	/**
	 * Called to transfer a SyncML message.
	 * In case the local client initiated the session, the
	 * <code>side</code> parameter is CLIENT, otherwise it's SERVER.
	 * @param side a number indicating the side that sends commands,
	 * either CLIENT or SERVER.
	 */
	void transfer(int side, int transactionID, byte[] syncMLMessageXML);

	/**
	 * Called after the transfer of commands has ended.
	 * @param side a number indicating the side that sends commands,
	 * either CLIENT or SERVER.
	 */
	void endTransfer(int side, int transactionID);

	/**
	 * Called after the commands have been exchanged.
	 */
	void endExchange();

	/**
	 * Called before the transport is going to
	 * be disconnected.
	 */
	void disconnectTransport();

	/**
	 * Called at the very end of a session.
	 * At this point, the connection the transport has
	 * been disconnected already.
	 */
	void endSession();

	/**
	 * Called if any exception occurs.
	 */
	void error(int exception, String message);

	void info(String message);

}
