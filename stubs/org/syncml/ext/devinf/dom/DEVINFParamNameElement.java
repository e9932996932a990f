/*
 * Stand-in for the DevInf toolkit's ParamName element (org.syncml.ext.devinf.dom), which no package
 * registry serves. Nothing in this library fills one, so it reads as an element with nothing
 * given: no data type (null), no size limit (-1) and no value enumerations.
 */
package org.syncml.ext.devinf.dom;

import java.util.Vector;

/**
 * A supported property or parameter name, with its data type, size (-1: no limit) and value enumeration.
 */
public class DEVINFParamNameElement {
	private String dataType;
	private int size = -1;
	private Vector valEnums = new Vector();

	public String getDataType() { return dataType; }
	public int getSize() { return size; }

	public boolean hasValEnums() {
		return !valEnums.isEmpty();
	}

	public boolean hasValEnum(String value) {
		return valEnums.contains(value);
	}
}
