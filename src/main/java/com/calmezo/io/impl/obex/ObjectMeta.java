package com.calmezo.io.impl.obex;

/**
 * Holds state-specific meta data for a command, either CONNECT
 * or SETPATH meta data.
 * @see com.calmezo.io.impl.obex.ObexPacket
 */
class ObjectMeta {

	private Object data;

	/**
	 * Associate SETPATH meta data with the Object.
	 */
	public void setContent(ObexMetaSetPath metaData) {
		this.data = metaData;
	}

	/**
	 * Associate CONNECT meta data with the Object.
	 */
	public void setContent(ObexMetaConnect metaData) {
		this.data = metaData;
	}
	
	/**
	 * @return True if this instance contains Connect meta data.
	 */
	public boolean isMetaConnect() {
		if(data instanceof ObexMetaConnect) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @return True if this instance contains SetPath meta data.
	 */
	public boolean isMetaSetPath() {
		if(data instanceof ObexMetaSetPath) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @brief Get the meta data if it is a connect meta data to be returned, or an empty one otherwise.
	 */
	public ObexMetaConnect getMetaConnect() {
		// Returns a new zeroed CONNECT meta rather than null when the data is of the other kind or
		// unset.
		if(data instanceof ObexMetaConnect) {
			return (ObexMetaConnect) data;
		}
		else {
			return new ObexMetaConnect();
		}
	}

	/**
	 * @brief Get the meta data if it is a setpath meta data to be returned, or an empty one otherwise.
	 */
	public ObexMetaSetPath getMetaSetPath() {
		if(data instanceof ObexMetaSetPath) {
			return (ObexMetaSetPath) data;
		}
		else {
			return new ObexMetaSetPath();
		}
	}
}
