/*
 * Models one change-log record of the form flag:counter:timestamp:luid, parsing it from a text
 * line and assembling it back in the same order. A counter passed to the two-argument constructor
 * replaces whatever counter the parsed line carries. Flags are set from the short constants and
 * stored as their one-letter text.
 */
package com.calmezo.io.datastore.impl.text;

public final class ChangeEntry {
	//-----------------------------------------------------------
	// fields
	//-----------------------------------------------------------
	private String changeFlag = "";
	private String changeCounter = "";
	private String nextChangeCounter = "";
	private String timeStamp;
	private String luid;
	
	public final static short MODIFIED = 0;
	public final static short SOFT_DELETE = 1;
	public final static short HARD_DELETE = 2;

	public final static String MODIFIED_TEXT = "M";
	public final static String SOFT_DELETE_TEXT = "D";
	public final static String HARD_DELETE_TEXT = "H";

	private final static String delim = ":";

	private long length;	
		
	//-----------------------------------------------------------
	// CTORS
	//-----------------------------------------------------------
	public ChangeEntry() {
		timeStamp = "";
		luid = "";		
	}
	
	public ChangeEntry(String sLogEntry, String nextChgCtr) {
		if (!"".equals(nextChgCtr))
			nextChangeCounter = nextChgCtr; 
		timeStamp = "";
		luid = "";		
		fillChangeObject(sLogEntry);
	}
	
	//-----------------------------------------------------------
	// Set Data
	//-----------------------------------------------------------
	public short setChangeObjectContent(String sLogEntry) {
		return fillChangeObject(sLogEntry);
	}
	
	//-----------------------------------------------------------
	// Fill change object
	//-----------------------------------------------------------
	private short fillChangeObject(String sLogEntry) {
		// if value is 0 then all has gone okay, otherwise -1
		short rc = 0;

		// The limit -1 keeps trailing empty fields, so "M:3:t:" still gives four fields with an
		// empty luid; three or five fields return -1 and leave the entry unchanged. A timestamp
		// that itself contains ':' yields more than four fields and is rejected the same way.
		String[] st = sLogEntry.split(delim, -1);
		if (st.length == 4) {
			changeFlag = st[0];
			// With nextChgCtr "7", the line "M:3:t:x" is stored with counter "7" instead of "3".
			if (!"".equals(nextChangeCounter)) {
				changeCounter = nextChangeCounter;
			} else
				changeCounter = st[1];
			timeStamp = st[2];
			luid = st[3];
		} else
			rc = -1;
		return rc;
	}
	
	//-----------------------------------------------------------
	// getter / setter
	//-----------------------------------------------------------
	public void setChangeFlag(short chgFlag) {
		// Any short other than the three constants leaves changeFlag as it was.
		switch (chgFlag) {
			case MODIFIED: {
				changeFlag = MODIFIED_TEXT;
				break;
			}
			case SOFT_DELETE: {
				changeFlag = SOFT_DELETE_TEXT;
				break;
			}
			case HARD_DELETE: {
				changeFlag = HARD_DELETE_TEXT;
				break;
			}
		}
	}
		
	public String getChangeFlag() {
		return changeFlag;
	}
		
	public void incrChangeCounter() {	
		// increment change counter
		int cc = Integer.parseInt(changeCounter);
		cc++;
		changeCounter = String.valueOf(cc);
	}
		
	public String getChangeCounter() {
		return changeCounter;
	}
	
	public void setChangeCounter(String cc) {
		changeCounter = cc;
	}
		
	public void setTimeStamp (String sUTC) {
		timeStamp = sUTC;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public void setId(String theId) {
		luid = theId;
	}
	
	public String getId() {
		return luid;
	}

	public String assembleChangeLogRec() {
		// Writes fields in parse order, so flag "M", counter "5", timestamp "t" and luid "x" give
		// "M:5:t:x".
		StringBuffer record = new StringBuffer(changeFlag);
		record.append(delim).append(changeCounter);
		record.append(delim).append(timeStamp);
		record.append(delim).append(luid);
		return record.toString();
	}
	
	public long getLength(){
		return length;
	}
}
