package com.calmezo.device;

import com.soldetor.uia.application.Application;
import com.calmezo.Appliance;

/**
 * An interface to a device abstraction. This device interface provides
 * an abstraction for devices that implementing applications must support.
 */
public interface Device extends Appliance {
	/**
	 * An array of the type names for the different types of devices.
	 */
	public static final String[] TYPE_STRINGS = {
		"undefined",
		"pager",
		"handheld",
		"pda",
		"phone",
		"smartphone",
		"server",
		"workstation"
	};
	/**
	 * Device type. Unknown.
	 */
	public static final int UNDEFINED = 0;
	/**
	 * Device type. Pager.
	 */
	public static final int PAGER     = 1;
	/**
	 * Device type. Handheld.
	 */
	public static final int HANDHELD  = 2;
	/**
	 * Device type. PDA.
	 */
	public static final int PDA       = 3;
	/**
	 * Device type. Phone.
	 */
	public static final int PHONE     = 4;
	/**
	 * Device type. Smartphone.
	 */
	public static final int SMARTPHONE= 5;
	/**
	 * Device type. Server.
	 */
	public static final int SERVER = 6;
	/**
	 * Device type. Workstation.
	 */
	public static final int WORKSTATION = 7;

	
	/**
	 * Get a unique identification for the device.
	 * @return The unique ID for the device.
	 */
	public  String          getDeviceID();
	/**
	 * Set the unique identification for the device.
	 * @param devID The unique ID for the device.
	 */
	public void            setDeviceID(String devID);

	/**
	 * Get the device type
	 * @return The device type
	 */
	public int             getType();
	/**
	 * Set the device type
	 * @param type The type of device
	 */
	public void            setType(int type);

	/**
	 * Set the device type
	 * @param typename The type of device
	 */
	public void            setTypeName(String typename);
	/**
	 * Get the device type name 
	 * @return The device type name
	 */
	public String               getTypeName();

	/**
	 * Get the device manufacturer
	 * @return The device manufacturer
	 */
	public String          getManufacturer();
	/**
	 * Set the device manufacturer
	 * @param man The devices' manufacturer
	 */
	public void            setManufacturer(String man);

	/**
	 * Get the device model
	 * @return The device model
	 */
	public String          getModel();
	/**
	 * Set the device model
	 * @param model The device model
	 */
	public void            setModel(String model);

	/**
	 * Get the device OEM
	 * @return The device OEM or null
	 */
	public String          getOEM();
	/**
	 * Set the device OEM
	 * @param oem The device OEM
	 */
	public void            setOEM(String oem);

	/**
	 * Get the device Firmware Version
	 * @return The firmware version of the device
	 */
	public String          getFirmwareVersion();
	/**
	 * Set the device firmware version.
	 * @param fwv The firmware version
	 */
	public void            setFirmwareVersion(String fwv);

	/**
	 * Get the device hardware version
	 * @return The device hardware version
	 */
	public String          getHardwareVersion();
	/**
	 * Set the device hardware version
	 * @param hwv The hardware version of the device
	 */
	public void            setHardwareVersion(String hwv);

	/**
	 * Get the software version
	 * @return The software version.
	 */
	public String          getSoftwareVersion();

	/**
	 * Get the maximum message size
	 * @return The maximum message size
	 */
	public long getMaxMessageSize();
	/**
	 * Set the maximum message size
	 * @param maxMessageSize The new maximum message size
	 */
	public void          setMaxMessageSize(long maxMessageSize);

	/**
	 * Set the software version
	 * @param swv The device software version
	 */
	public void            setSoftwareVersion(String swv);

	/**
	 * Get the application group which groups together application supported
	 * by this appliance in the order that they were added.
	 * @return An array of supported applications
	 */
	public Application[] getApplicationGroup();
	/**
	 * Add an application to the group of applications supported by this
	 * appliance.
	 * @param app The application to be added to the group
	 */
	public void         addApplication(Application app);
	/**
	 * Remove an application from the group of applications supported by this
	 * appliance.
	 * @param app The application to be removed from the group
	 */
	public boolean    removeApplication(Application app);
	/**
	 * Get a property from the device. The property may not be available, in
	 * which case this call returns null.
	 */
	public String getProperty(String key);
}
