/*
 * Stand-in for the DevInf toolkit's version (org.syncml.ext.devinf), which no package registry
 * serves: one instance, VERSION_1_0, whose VerDTD is "1.0".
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
