/*
 * Stand-in for the DevInf toolkit (org.syncml.ext.devinf), which no package registry serves: it
 * gives back the version it was made for and creates new, empty stand-in elements.
 */
package org.syncml.ext.devinf;

import org.syncml.ext.devinf.dom.DEVINFCTCapElement;
import org.syncml.ext.devinf.dom.DEVINFDataStoreElement;
import org.syncml.ext.devinf.dom.DEVINFDevInfElement;
import org.syncml.ext.devinf.dom.DEVINFRxPrefElement;
import org.syncml.ext.devinf.dom.DEVINFSyncCapElement;
import org.syncml.ext.devinf.dom.DEVINFTxPrefElement;

public class DEVINFToolkit {
	private DEVINFVersion version;

	DEVINFToolkit(DEVINFVersion version) {
		this.version = version;
	}

	public DEVINFVersion getVersion() {
		return version;
	}

	public DEVINFDevInfElement createDevInfElement() {
		return new DEVINFDevInfElement();
	}

	public DEVINFDataStoreElement createDataStoreElement() {
		return new DEVINFDataStoreElement();
	}

	public DEVINFCTCapElement createCTCapElement() {
		return new DEVINFCTCapElement();
	}

	public DEVINFSyncCapElement createSyncCapElement() {
		return new DEVINFSyncCapElement();
	}

	public DEVINFTxPrefElement createTxPrefElement() {
		return new DEVINFTxPrefElement();
	}

	public DEVINFRxPrefElement createRxPrefElement() {
		return new DEVINFRxPrefElement();
	}
}
