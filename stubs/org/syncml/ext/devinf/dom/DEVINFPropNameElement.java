/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf.dom;

import java.util.Hashtable;

/**
 * A supported property with the parameters it takes.
 */
public class DEVINFPropNameElement extends DEVINFParamNameElement {
	private Hashtable paramNames = new Hashtable();

	public DEVINFPropNameElement(String name) {
		super(name);
	}

	public void addParamName(DEVINFParamNameElement paramName) {
		paramNames.put(paramName.getName().toUpperCase(), paramName);
	}

	public boolean hasParamNames() {
		return !paramNames.isEmpty();
	}

	public DEVINFParamNameElement getParamName(String name) {
		return (DEVINFParamNameElement) paramNames.get(name.toUpperCase());
	}
}
