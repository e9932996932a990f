/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf.dom;

import java.util.Vector;

public class DEVINFCTCapElement {
	private Vector ctTypes = new Vector();

	public void addCTType(DEVINFCTTypeElement ctType) {
		ctTypes.addElement(ctType);
	}
}
