/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf.dom;

public class DEVINFRxPrefElement {
	private String ctType, verCT;

	public void setCTType(String ctType) { this.ctType = ctType; }
	public void setVerCT(String verCT) { this.verCT = verCT; }

	public String getCTType() { return ctType; }
	public String getVerCT() { return verCT; }
}
