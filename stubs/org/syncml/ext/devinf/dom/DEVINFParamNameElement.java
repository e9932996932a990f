/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml.ext.devinf.dom;

import java.util.Vector;

/**
 * A supported property or parameter name, with its data type, size (-1: no limit) and value enumeration.
 */
public class DEVINFParamNameElement {
	private String name;
	private String dataType;
	private int size = -1;
	private Vector valEnums = new Vector();

	public DEVINFParamNameElement(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getDataType() { return dataType; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }

	public void addValEnum(String value) {
		valEnums.addElement(value);
	}

	public boolean hasValEnums() {
		return !valEnums.isEmpty();
	}

	public boolean hasValEnum(String value) {
		return valEnums.contains(value);
	}
}
