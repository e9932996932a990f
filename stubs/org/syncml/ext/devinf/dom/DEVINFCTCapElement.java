/*
 * Stand-in for the DevInf toolkit's CTCap element (org.syncml.ext.devinf.dom), which no package
 * registry serves: it collects the CTType elements added to it.
 */
package org.syncml.ext.devinf.dom;

import java.util.Vector;

public class DEVINFCTCapElement {
	private Vector ctTypes = new Vector();

	public void addCTType(DEVINFCTTypeElement ctType) {
		ctTypes.addElement(ctType);
	}
}
