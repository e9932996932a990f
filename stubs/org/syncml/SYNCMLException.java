/*
 * Stand-in for the SyncML toolkit's exception (org.syncml), which no package registry serves:
 * an Exception with a message; the stand-in DEVINFToolkitFactory throws it for a DevInf version
 * other than 1.0.
 */
package org.syncml;

public class SYNCMLException extends Exception {
	public SYNCMLException(String message) {
		super(message);
	}
}
