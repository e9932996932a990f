/*
 * Stand-in for the DevInf toolkit's DataStore element (org.syncml.ext.devinf.dom), which no package
 * registry serves: it keeps the source ref, SyncCap, Rx-Pref and Tx-Pref set on it and gives back
 * the first three.
 */
package org.syncml.ext.devinf.dom;

public class DEVINFDataStoreElement {
	private String sourceRef;
	private DEVINFSyncCapElement syncCap;
	private DEVINFRxPrefElement rxPref;
	private DEVINFTxPrefElement txPref;

	public void setSourceRef(String sourceRef) { this.sourceRef = sourceRef; }
	public void setSyncCap(DEVINFSyncCapElement syncCap) { this.syncCap = syncCap; }
	public void setRxPref(DEVINFRxPrefElement rxPref) { this.rxPref = rxPref; }
	public void setTxPref(DEVINFTxPrefElement txPref) { this.txPref = txPref; }

	public String getSourceRef() { return sourceRef; }
	public DEVINFSyncCapElement getSyncCap() { return syncCap; }
	public DEVINFRxPrefElement getRxPref() { return rxPref; }
}
