package com.calmezo;

import com.calmezo.util.UTC;

/**
 * A sync anchor with local and remote labels and a time. Its text form is "local:remote:time",
 * with any ':' inside a label escaped as "\:".
 */
public class SyncAnchor {


	private String localLabel;
	private String remoteLabel;
	private long time;


	/**
	 * Creates a new anchor with the current time for localLabel and an empty remoteLabel.
	 */
	public SyncAnchor() {
		remoteLabel="";
		// The time stays 0 here, and markTime then sets it once.
		localLabel=UTC.toUTCString(System.currentTimeMillis());
	}

	/**
	 * Creates a new anchor with the remoteLabel and a local label set to the same
	 * value. This method is primarily used on a server to
	 * accept the attributes sent by a client and create a local anchor based on them.
	 * @param remoteLabel the non-null label dictated by the client.
	 * @throws NullPointerException if remoteLabel is <code>null</code>.
	 */
	public SyncAnchor(String remoteLabel) {
		if (remoteLabel==null) throw new NullPointerException("RemoteLabel must not be null.");

		this.remoteLabel=remoteLabel;
		this.localLabel=remoteLabel;
	}



	/**
	 * Sets the anchor time to the current time. This method must be called only once.
	 */
	public synchronized void markTime() {
		// A time of 0 counts as not yet marked.
		if (time!=0) throw new RuntimeException("This method MUST NOT be called more than once and has been called before.");
		setTime(System.currentTimeMillis());
	}


	private synchronized void setTime(long time) {
		this.time=time;
	}

	public synchronized long getTime() {
		return time;
	}


	public String getLocalLabel() {
		return localLabel;
	}


	public String getRemoteLabel() {
		return remoteLabel;
	}

	/**
	 * @throws NullPointerException when <code>remoteLabel</code> is <code>null</code>.
	 */
	public void setRemoteLabel(String remoteLabel) {
		if (remoteLabel==null) throw new NullPointerException("RemoteLabel must not be null.");

		this.remoteLabel=remoteLabel;
	}

	/**
	 * Creates a new instance of the SyncAnchor class with initialized
	 * remote label, local label and time.
	 */
	private SyncAnchor(String localAnchor,String remoteAnchor,long time){
		if (remoteAnchor==null || localAnchor==null || time<0) {
			throw new IllegalArgumentException("Label must not be null and time must be greater or equals zero.");
		}

		this.localLabel=localAnchor;
		this.remoteLabel=remoteAnchor;
		setTime(time);
	}

	/**
	 * Only ':' is escaped and a backslash is not, so a label containing '\' will not round-trip
	 * through parse.
	 */
	private static String escape(String s){
		StringBuffer sb=new StringBuffer(s.length()+10);
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case ':' : {
					sb.append("\\:");
					break;
				}
				default : {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the specified String and returns a corresponding SyncAnchor instance.
	 */
	public static SyncAnchor parse(String s){
		StringBuffer sb=new StringBuffer(s.length());
		boolean escaped=false;
		String[] tokens=new String[3];
		int t=0;
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case '\\': {
					escaped=true;
					break;
				}
				case ':' : {
					if (escaped){
						sb.append(':');
						escaped=false;
					} else {
						tokens[t++]=sb.toString();
						sb.setLength(0);
					}
					break;
				}
				default : {
					sb.append(c);
				}
			}
		}
		tokens[t]=sb.toString();
		// A negative time is rejected by the private constructor.
		return new SyncAnchor(tokens[0],tokens[1],Long.parseLong(tokens[2]));
	}

	public String toString(){
		return new StringBuffer()
			.append(escape(localLabel))
			.append(":")
			.append(escape(remoteLabel))
			.append(":")
			.append(Long.toString(time))
			.toString();
	}


	public boolean equals(Object obj){
		if (!(obj instanceof SyncAnchor) || obj==null) return false;
		SyncAnchor a=(SyncAnchor)obj;
		return a.time==time &&
			localLabel.equals(a.localLabel) &&
			remoteLabel.equals(a.remoteLabel);
	}

	/**
	 * This stays consistent with equals, since the string form covers both labels and the time.
	 */
	public int hashCode(){
		return toString().hashCode();
	}


}
