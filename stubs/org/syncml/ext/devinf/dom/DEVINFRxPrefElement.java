/*
 * Stand-in for the DevInf toolkit's Rx-Pref element (org.syncml.ext.devinf.dom), which no package
 * registry serves: it keeps the content type and version set on it and gives them back.
 */
package org.syncml.ext.devinf.dom;

public class DEVINFRxPrefElement {
	private String ctType, verCT;

	public void setCTType(String ctType) { this.ctType = ctType; }
	public void setVerCT(String verCT) { this.verCT = verCT; }

	public String getCTType() { return ctType; }
	public String getVerCT() { return verCT; }
}
