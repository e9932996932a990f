/*
 * Describes one sync data store: its name, URI, content type, credentials and a list of supported
 * sync types. A store created without a name gets one generated from a shared counter. The
 * sync-type array is copied on both set and get, so callers never share the internal array.
 */
package com.calmezo;

import com.calmezo.io.ContentType;

public class DataStore {


	/**
	 * Initial sync caps value; it is never handed out directly, because getSyncCaps returns a
	 * copy.
	 */
	private static final int[] EMPTY_INT_ARRAY=new int[0];


	private int[] syncCaps;
	/**
	 * Shared by all instances; each unnamed store takes the next value, so the first gets
	 * "Datastore0" and the next "Datastore1".
	 */
	private static int nameCounter = 0;
	private String userName;
	private String userPassword;
	private String name;
	private String uri;
	private ContentType contentType;



	public DataStore(String uri,ContentType contentType){
		this(null,uri,contentType);
	}

	public DataStore(String name, String uri,ContentType contentType){
		syncCaps=EMPTY_INT_ARRAY;

		if (name==null){
			name=getDefaultName();
		}
		this.name=name;
		this.uri=uri;
		this.contentType=contentType;
		// Credentials start as empty strings, not null.
		userName="";
		userPassword="";
	}

	/**
	 * Synchronized so that concurrent constructors never read and increment the counter at the
	 * same time and receive the same number.
	 */
	private static synchronized String getDefaultName(){
		return new StringBuffer()
			.append("Datastore")
			.append(nameCounter++)
			.toString();
	}

	/**
	 * Returns a new array with the sync caps.
	 */
	public int[] getSyncCaps() {
		return clone(syncCaps);
	}

        /**
	 * Sets the sync caps.
	 * @param syncCaps a non-null array of sync type values.
	 */
	public void setSyncCaps(int[] syncCaps) {
		if (syncCaps==null) throw new NullPointerException();
		this.syncCaps=clone(syncCaps);
        }

	public String getUserName() {
 		return userName;
 	}

	public void setUserName( String user ) {
 		this.userName = user;
 	}

	public String getUserPassword() {
 		return userPassword;
 	}

	public void setUserPassword( String pwd ) {
 		this.userPassword = pwd;
 	}

	public ContentType getContentType() {
 		return contentType;
 	}

	public void setContentType(ContentType contentType){
		this.contentType=contentType;
	}

	public String getName() {
		return name;
 	}

	public void setName(String name) {
		this.name=name;
 	}

	public String getURI(){
		return uri;
	}

	public void setURI(String uri){
		this.uri=uri;
	}

	private static int[] clone(int[] source){
		int[] dest=new int[source.length];
		System.arraycopy(source,0,dest,0,source.length);
		return dest;
	}

	public String toString(){
		// The password is left out of this text; name, URI, user name and content type are
		// included.
		return new StringBuffer()
			.append("[DataStore")
			.append(" name=").append(name)
			.append(",uri=").append(uri)
			.append(",username=").append(userName)
			.append(",contenttype=").append(contentType)
			.append("]")
			.toString();
	}



}
