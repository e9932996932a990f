/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf;

import org.syncml.SYNCMLException;

public class DEVINFToolkitFactory {
	private DEVINFToolkitFactory() {}

	public static DEVINFToolkit getInstance() throws SYNCMLException {
		return getInstance(DEVINFVersion.VERSION_1_0);
	}

	public static DEVINFToolkit getInstance(DEVINFVersion version) throws SYNCMLException {
		if (version != DEVINFVersion.VERSION_1_0) {
			throw new SYNCMLException("Unsupported DevInf version");
		}
		return new DEVINFToolkit(version);
	}
}
