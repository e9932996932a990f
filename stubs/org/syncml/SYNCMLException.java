/*
 * Stand-in for the SyncML DevInf toolkit (org.syncml), which no package registry serves:
 * only the members that this library calls. Elements keep what is set and give it back.
 */
package org.syncml;

public class SYNCMLException extends Exception {
	public SYNCMLException(String message) {
		super(message);
	}
}
