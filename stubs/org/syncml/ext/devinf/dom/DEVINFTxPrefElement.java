/*
 * Stand-in for the DevInf toolkit's Tx-Pref element (org.syncml.ext.devinf.dom), which no package
 * registry serves: it keeps the content type and version set on it.
 */
package org.syncml.ext.devinf.dom;

public class DEVINFTxPrefElement {
	private String ctType, verCT;

	public void setCTType(String ctType) { this.ctType = ctType; }
	public void setVerCT(String verCT) { this.verCT = verCT; }
}
