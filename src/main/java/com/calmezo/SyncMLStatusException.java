/*
 * Exception built from one or more failed SyncML status elements. Its message summarises every
 * element's command and explanations, and the elements stay in a Vector for enumeration and for
 * reading error codes.
 */
package com.calmezo;

import java.util.Enumeration;
import java.util.Vector;

import org.syncml.dom.response.SYNCMLStatusElement;

public class SyncMLStatusException extends SyncException {


	private Vector exceptionalStatusElements;


	public SyncMLStatusException(SYNCMLStatusElement[] exceptionalStatusElements) {
		// constructMessage runs as the super argument, so an empty array is rejected with
		// IllegalArgumentException before any field is set.
		super(constructMessage(exceptionalStatusElements));
		this.exceptionalStatusElements=new Vector();
		for (int i=0; i<exceptionalStatusElements.length; i++) {
			this.exceptionalStatusElements.addElement(exceptionalStatusElements[i]);
		}
	}


	private static String constructMessage(SYNCMLStatusElement[] exceptionalStatusElements) {
		if (exceptionalStatusElements.length==0) {
			throw new IllegalArgumentException("This exception requires at least one exceptional SYNCMLStatusElement.");
		} else {
			StringBuffer sb=new StringBuffer();
			// Example: with two elements the message starts "2 SyncML operations failed. " and
			// then has "Cmd failed: Explanation. LongExplanation" for each, with a space between
			// them; a single element gets no count prefix.
			if (exceptionalStatusElements.length>1) {
				sb.append(""+exceptionalStatusElements.length+" SyncML operations failed. ");
			}
			for (int i=0; i<exceptionalStatusElements.length; i++) {
				sb.append(exceptionalStatusElements[i].getCmd()+" failed: "+exceptionalStatusElements[i].getExplanation()+". "+
					exceptionalStatusElements[i].getLongExplanation()
				);
				if (i<exceptionalStatusElements.length-1) {
					sb.append(' ');
				}
			}
			return sb.toString();
		}
	}


	public Enumeration getExceptionalStatusElements() {
		return this.exceptionalStatusElements.elements();
	}


	public int[] getErrorCodes() {
		int[] ec=new int[exceptionalStatusElements.size()];
		for (int i=0; i<ec.length; i++) {
			// Each code is the element's getData value, in the same order as the constructor's
			// array.
			ec[i]=((SYNCMLStatusElement)exceptionalStatusElements.elementAt(i)).getData();
		}
		return ec;
	}


}
