/*
 * Stand-in for the SyncML toolkit's Status element (org.syncml.dom.response), which no package
 * registry serves: it keeps the command, status code and explanations given to its constructor and
 * gives them back.
 */
package org.syncml.dom.response;

/**
 * The status of one SyncML command: the command, its status code (the data)
 * and the explanations of that code.
 */
public class SYNCMLStatusElement {
	private String cmd;
	private int data;
	private String explanation;
	private String longExplanation;

	public SYNCMLStatusElement(String cmd, int data, String explanation, String longExplanation) {
		this.cmd = cmd;
		this.data = data;
		this.explanation = explanation;
		this.longExplanation = longExplanation;
	}

	public String getCmd() {
		return cmd;
	}

	public int getData() {
		return data;
	}

	public String getExplanation() {
		return explanation;
	}

	public String getLongExplanation() {
		return longExplanation;
	}
}
