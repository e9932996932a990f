/*
 * Stand-in for the DevInf toolkit's CTType element (org.syncml.ext.devinf.dom), which no package
 * registry serves. Nothing in this library creates or fills one (it is a remote device's content
 * type, set through DataFolderConnection.setRemoteContentType), so it holds no name and no
 * properties: getName gives null and getPropName looks the name up, in any case, in an empty table.
 */
package org.syncml.ext.devinf.dom;

import java.util.Hashtable;

/**
 * A content type of a CTCap with the properties it supports.
 */
public class DEVINFCTTypeElement {
	private String name;
	private Hashtable propNames = new Hashtable();

	public String getName() {
		return name;
	}

	/**
	 * @return the property of that name (in any case), or null.
	 */
	public DEVINFPropNameElement getPropName(String name) {
		return (DEVINFPropNameElement) propNames.get(name.toUpperCase());
	}
}
