/*
 * Mutable holder that pairs a source and a target DataStore with an exchange type, an active flag,
 * and the last and next sync anchors. A new exchange starts active, with type 0 and both anchors
 * null until set. No setter checks its input, so null stores or anchors are accepted.
 */
package com.calmezo;

public class DataExchange {


	private int exchangeType;
	private boolean active;
	private DataStore sourceDataStore;
	private DataStore targetDataStore;
	private SyncAnchor lastAnchor;
	private SyncAnchor nextAnchor;


	public DataExchange(DataStore source, DataStore target) {
		sourceDataStore=source;
		targetDataStore=target;
		active=true;
	}


	public int getExchangeType() {
		return exchangeType;
	}


	public void setExchangeType(int type) {
		exchangeType=type;
	}


	public boolean isActive() {
		return active;
	}


	public void setActive(boolean active) {
		this.active=active;
	}


	public DataStore getSourceDataStore() {
		return sourceDataStore;
	}


	public void setSourceDataStore(DataStore source) {
		this.sourceDataStore=source;
	}


	public DataStore getTargetDataStore() {
		return targetDataStore;
	}

	public void setTargetDataStore(DataStore target) {
		this.targetDataStore=target;
	}

	public SyncAnchor getLastAnchor() {
		return lastAnchor;
	}

	public void setLastAnchor(SyncAnchor anchor) {
		this.lastAnchor=anchor;
	}

	public SyncAnchor getNextAnchor() {
		return nextAnchor;
	}

	public void setNextAnchor(SyncAnchor anchor) {
		this.nextAnchor=anchor;
	}

}
