/*
 * Stand-in for the DevInf toolkit's PropName element (org.syncml.ext.devinf.dom), which no package
 * registry serves. Nothing in this library fills one, so beside what it takes from
 * DEVINFParamNameElement it has no parameter names: hasParamNames is false and getParamName looks
 * the name up, in any case, in an empty table.
 */
package org.syncml.ext.devinf.dom;

import java.util.Hashtable;

/**
 * A supported property with the parameters it takes.
 */
public class DEVINFPropNameElement extends DEVINFParamNameElement {
	private Hashtable paramNames = new Hashtable();

	public boolean hasParamNames() {
		return !paramNames.isEmpty();
	}

	public DEVINFParamNameElement getParamName(String name) {
		return (DEVINFParamNameElement) paramNames.get(name.toUpperCase());
	}
}
