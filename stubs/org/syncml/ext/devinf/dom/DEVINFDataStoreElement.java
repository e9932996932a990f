/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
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
