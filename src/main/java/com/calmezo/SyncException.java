/*
 * Checked exception that keeps an optional cause in its own field and returns it from getCause.
 * printStackTrace prints the cause's trace after its own, and toString adds ", caused by" and the
 * cause's text.
 */
package com.calmezo;

public class SyncException extends Exception {


	private Throwable cause;


	public SyncException(String msg){
		super(msg);
	}


	public SyncException(){
		super();
	}


	public SyncException(String message, Throwable cause){
		super(message);
		this.cause=cause;
	}


	/**
	 * With only a cause, the message itself is null.
	 */
	public SyncException(Throwable cause){
		super();
		this.cause=cause;
	}


	public Throwable getCause(){
		return cause;
	}


	public void printStackTrace(){
		super.printStackTrace();
		if (cause!=null){
			cause.printStackTrace();
		}
	}


	public String toString() {
		if (cause==null){
			return super.toString();
		} else {
			return new StringBuffer()
				.append(super.toString())
				.append(", caused by ")
				.append(cause.toString())
				.toString();
		}
	}


}
