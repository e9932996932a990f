/*
 * Stand-in for the DevInf toolkit's SyncCap element (org.syncml.ext.devinf.dom), which no package
 * registry serves: it collects the sync types added to it and gives them back as a Vector of Integers.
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
