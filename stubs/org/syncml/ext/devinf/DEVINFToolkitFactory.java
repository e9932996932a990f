/*
 * Stand-in for the DevInf toolkit factory (org.syncml.ext.devinf), which no package registry serves:
 * it makes a toolkit for DevInf 1.0 (the default) and throws SYNCMLException for any other version.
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
