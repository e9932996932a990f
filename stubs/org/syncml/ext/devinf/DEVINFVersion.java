/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf;

public class DEVINFVersion {
	public static final DEVINFVersion VERSION_1_0 = new DEVINFVersion("1.0");

	private String verDTD;

	private DEVINFVersion(String verDTD) {
		this.verDTD = verDTD;
	}

	public String getVerDTD() {
		return verDTD;
	}
}
