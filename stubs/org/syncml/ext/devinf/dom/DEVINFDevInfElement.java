/*
 * Stand-in for the DevInf toolkit's DevInf element (org.syncml.ext.devinf.dom), which no package
 * registry serves: it keeps the device fields set on it (giving back VerDTD, Man and DevID), collects
 * the DataStore elements (given back as a Vector) and the CTCap elements added to it.
 */
package org.syncml.ext.devinf.dom;

import java.util.Vector;

/**
 * The DevInf element: the device's description, its data stores and their content type capabilities.
 */
public class DEVINFDevInfElement {
	private String verDTD, man, mod, oem, fwV, swV, hwV, devID, devTyp;
	private Vector dataStores = new Vector();
	private Vector ctCaps = new Vector();

	public void setVerDTD(String verDTD) { this.verDTD = verDTD; }
	public void setMan(String man) { this.man = man; }
	public void setMod(String mod) { this.mod = mod; }
	public void setOEM(String oem) { this.oem = oem; }
	public void setFwV(String fwV) { this.fwV = fwV; }
	public void setSwV(String swV) { this.swV = swV; }
	public void setHwV(String hwV) { this.hwV = hwV; }
	public void setDevID(String devID) { this.devID = devID; }
	public void setDevTyp(String devTyp) { this.devTyp = devTyp; }

	public String getVerDTD() { return verDTD; }
	public String getMan() { return man; }
	public String getDevID() { return devID; }

	public void addDataStore(DEVINFDataStoreElement dataStore) {
		dataStores.addElement(dataStore);
	}

	public Vector getDataStores() {
		return dataStores;
	}

	public void addCTCap(DEVINFCTCapElement ctCap) {
		ctCaps.addElement(ctCap);
	}
}
