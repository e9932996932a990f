package com.calmezo;

import com.calmezo.device.Device;
import com.calmezo.device.DeviceFactory;

/**
 * A bean containing settings of a device that can be synchronized over a SyncML connection.
 */
public class DeviceSettings {

	/**
	 * Used until the limit is replaced, for example by the local device's maximum.
	 */
	public static final long DEFAULT_MAXMSGSIZE = 4096L;

	private String url;
	private boolean authRequired;
	private String userName;
	private String userPassword;
	private String authType;
	private String authFormat;
	private String authNextNonce;
	private long maxMsgSize;


	/**
	 * Creates new DeviceSettings for an anonymous sync destination.
	 */
	public DeviceSettings(){
		this("");
	}

	/**
	 * Creates new settings with a default anonymous login.
	 * @param url the destination URL.
	 */
	public DeviceSettings(String url){
		// The three-argument constructor already sets authRequired to false for a null user, so
		// this assignment repeats it.
		this(url,null,null);
		authRequired=false;
	}


	public DeviceSettings(String url, String userName, String userPassword){
		this.url=url;
		// Authentication is required exactly when a user name is given, including an empty one.
		this.authRequired=userName!=null;
		this.userName=userName;
		this.userPassword=userPassword;
		// The defaults are basic auth encoded as b64 with no nonce. A caller using another scheme
		// has to override these.
		this.authType="syncml:auth-basic";
		this.authFormat="b64";
		this.authNextNonce="";
		this.maxMsgSize=DEFAULT_MAXMSGSIZE;
	}


	/**
	 * Returns a new instance of DeviceSettings that contains
	 * all the local device's info.
	 */
	public static DeviceSettings newLocalDeviceSettings() {
		// The local device ID is used as the URL.
		Device localDevice=DeviceFactory.getInstance();
		DeviceSettings deviceSettings=new DeviceSettings();
		deviceSettings.setURL(localDevice.getDeviceID());
		deviceSettings.setMaxMsgSize(localDevice.getMaxMessageSize());
		return deviceSettings;
	}


	public String getURL(){
		return this.url;
	}

	public void setURL(String url){
		this.url = url;
	}

	public String getUserName() {
 		return this.userName;
 	}

	public void setUserName(String userName){
		this.userName = userName;
	}

	public String getUserPassword() {
 		return this.userPassword;
 	}

	public void setUserPassword(String userPassword){
		this.userPassword = userPassword;
 	}

	public boolean isAuthRequired(){
		return this.authRequired;
	}

	/**
	 * Despite its name, this sets the flag and returns the new value.
	 */
	public boolean isAuthRequired(boolean authRequired){
		return this.authRequired = authRequired;
	}


	public String getAuthType(){
		return this.authType;
	}

	public void setAuthType(String authType){
		this.authType=authType;
	}

	public String getAuthFormat(){
		return this.authFormat;
	}

	public void setAuthFormat(String authFormat){
		this.authFormat=authFormat;
	}

	public String getAuthNextNonce(){
		return this.authNextNonce;
	}

	public void setAuthNextNonce(String authNextNonce){
		this.authNextNonce=authNextNonce;
	}

	public long getMaxMsgSize(){
		return this.maxMsgSize;
	}

	public void setMaxMsgSize(long maxSize){
		this.maxMsgSize=maxSize;
	}


}
