/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf.dom;

import java.util.Vector;

public class DEVINFSyncCapElement {
	private Vector syncTypes = new Vector();

	public void addSyncType(int syncType) {
		syncTypes.addElement(new Integer(syncType));
	}

	public Vector getSyncTypes() {
		return syncTypes;
	}
}
