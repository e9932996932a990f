/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf.dom;

import java.util.Hashtable;

/**
 * A content type of a CTCap with the properties it supports.
 */
public class DEVINFCTTypeElement {
	private String name;
	private Hashtable propNames = new Hashtable();

	public DEVINFCTTypeElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addPropName(DEVINFPropNameElement propName) {
		propNames.put(propName.getName().toUpperCase(), propName);
	}

	/**
	 * @return the property of that name (in any case), or null.
	 */
	public DEVINFPropNameElement getPropName(String name) {
		return (DEVINFPropNameElement) propNames.get(name.toUpperCase());
	}
}
