package com.calmezo.device;

import com.soldetor.uia.application.Application;
import com.calmezo.util.StringTable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>Device</code> interface provide a standard way for an application
 * to access information about the device it is running on. 
 */
class DeviceImpl implements Device {
	
	/**
	 * A table of the various device types
	 */
	private static Hashtable devTypeTable = new Hashtable();
	
	private String devID;
	private int devType;
	private String man;
	private String model;
	private String oem;
	private String fwv;
	private String hwv;
	private String swv;
	/**
	 * Holds applications in insertion order; duplicates are allowed because addApplication does
	 * not check for them.
	 */
	private Vector applications = new Vector();
	private long maxMsgSize;
	private StringTable deviceProperties;
	
	private static final String FIRMWARE_VERSION = "firmwareVersion";
	private static final String HARDWARE_VERSION = "hardwareVersion";
	private static final String SOFTWARE_VERSION = "softwareVersion";
	private static final String MANUFACTURER     = "manufacturer";
	private static final String MAX_MESSAGE_SIZE = "maxMessageSize";
	private static final String MODEL            = "model";
	private static final String OEM              = "oem";
	private static final String TYPE_NAME        = "typeName";
	private static final String DEVICE_ID        = "deviceID";
	
	/**
	 * Setup the quick device lookup table
	 */
	static {
		// The index of each name in TYPE_STRINGS is its type constant, so the array order must
		// match UNDEFINED..WORKSTATION.
		for (int i = 0; i < Device.TYPE_STRINGS.length; i++) {
			devTypeTable.put(Device.TYPE_STRINGS[i], new Integer(i));
		}
	}
		
	/**
	 * Create a new device based on the properties in the provided table
	 */
	public DeviceImpl(StringTable deviceProperties) {
		// Kept so getProperty can answer keys beyond the fixed fields below.
		this.deviceProperties = deviceProperties;
		setFirmwareVersion(this.deviceProperties.get(FIRMWARE_VERSION));
		setHardwareVersion(this.deviceProperties.get(HARDWARE_VERSION));
		setSoftwareVersion(this.deviceProperties.get(SOFTWARE_VERSION));
		setManufacturer(this.deviceProperties.get(MANUFACTURER));
		// A missing maxMessageSize key makes parseLong throw, which DeviceFactory turns into a
		// RuntimeException.
		setMaxMessageSize(Long.parseLong(this.deviceProperties.get(MAX_MESSAGE_SIZE)));
		setModel(this.deviceProperties.get(MODEL));
		setOEM(this.deviceProperties.get(OEM));
		// An unknown type name yields UNDEFINED; a missing typeName key passes null, which getType
		// lowercases.
		setTypeName(this.deviceProperties.get(TYPE_NAME));
		setDeviceID(this.deviceProperties.get(DEVICE_ID));
	}
	

	/**
	 * Create a new device instance for the running platform.
	 */
	public DeviceImpl() {
		devID = "";
		man   = "Examplesoft";
		// Builds a semicolon separated descriptor of OS name, version, arch, VM name, VM version,
		// VM vendor, product, product version and locale, with an empty field for each missing
		// property.
		model = getSystemProperty(
			"os.name",
			"microedition.platform",
			""
		) + ";"	+
			getSystemProperty(
			"os.version",
			"",
			""
		) + ";" +
			getSystemProperty(
			"os.arch",
			"",
			""
		) + ";" +
			getSystemProperty(
			"java.vm.name",
			"microedition.configuration",
			""
		) + ";" +
			getSystemProperty(
			"java.vm.version",
			"microedition.profiles",
			""
		) + ";" +
			getSystemProperty(
			"java.vm.vendor",
			"",
			""
		) + ";" +
			"CalmeZo;" +
			"1.0;" +
			getSystemProperty(
			"user.language",
			"microedition.locale",
			""
		) + ";";
		
		oem   = "Examplesoft";
		// On J2ME the platform name doubles as firmware and hardware version when os.version or
		// os.arch is absent.
		fwv   = getSystemProperty("os.version", "microedition.platform", "1.0");
		hwv   = getSystemProperty("os.arch", "microedition.platform", "1.0");
		swv    = "1.0";
		// An empty table makes getProperty return null rather than fail for this platform device.
		deviceProperties = new StringTable();
	}

	/**
	 * Get a unique identification for the device.
	 * @return The unique ID for the device.
	 */
	public String          getDeviceID() {
		return devID;
	}
	
	/**
	 * Set the unique identification for the device.
	 * @param devID The unique ID for the device.
	 */
	public void            setDeviceID(String devID) {
		this.devID = devID;
	}

	/**
	 * Get the device type
	 * @return The device type
	 */
	public int               getType() {
		return devType;
	}

	/**
	 * Set the device type
	 * @param type The type of device
	 */
	public void            setType(int type) {
		devType = type;
	}

	/**
	 * Set the device type
	 * @param type The type of device
	 */
	public void            setTypeName(String type) {
		// Only the numeric type is stored, so getTypeName returns the canonical lowercase name,
		// not the string given.
		setType(getType(type));
	}

	/**
	 * Convert from a string to the device type value
	 */
	public static final int getType(String name) {
		// Lookup is case-insensitive because the table keys are all lowercase; a null name throws
		// NullPointerException.
		Integer i = (Integer) devTypeTable.get(name.toLowerCase());
		
		if (i == null) {
			// By default we return an unknown device.
			return UNDEFINED;
		}

		return i.intValue();
	}

	/**
	 * Convert from a device type value to the device type name
	 */
	public static final String getTypeName(int type) {
		// Out of range values, including negatives, map to "undefined" instead of throwing.
		if (type < TYPE_STRINGS.length && type >= 0) {
			return TYPE_STRINGS[type];
		}

		return TYPE_STRINGS[UNDEFINED];
	}

	/**
	 * Get the device type name 
	 * @return The device type name
	 */
	public final String     getTypeName() {
		return getTypeName(devType);
	}

	/**
	 * Get the device manufacturer
	 * @return The device manufacturer
	 */
	public String          getManufacturer() {
		return man;
	}
	
	/**
	 * Set the device manufacturer
	 * @param man The devices' manufacturer
	 */
	public void            setManufacturer(String man) {
		this.man = man;
	}
	
	/**
	 * Get the device model
	 * @return The device model
	 */
	public String          getModel() {
		return model;
	}

	/**
	 * Set the device model
	 * @param model The device model
	 */
	public void            setModel(String model) {
		this.model = model;
	}

	/**
	 * Get the device OEM
	 * @return The device OEM or null
	 */
	public String          getOEM() {
		return oem;
	}

	/**
	 * Set the device OEM
	 * @param oem The device OEM
	 */
	public void            setOEM(String oem) {
		this.oem = oem;
	}

	/**
	 * Get the device Firmware Version
	 * @return The firmware version of the device
	 */
	public String          getFirmwareVersion() {
		return fwv;
	}
	
	/**
	 * Set the device firmware version.
	 * @param fwv The firmware version
	 */
	public void            setFirmwareVersion(String fwv) {
		this.fwv = fwv;
	}

	/**
	 * Get the device hardware version
	 * @return The device hardware version
	 */
	public String          getHardwareVersion() {
		return hwv;
	}
	
	/**
	 * Set the device hardware version
	 * @param hwv The hardware version of the device
	 */
	public void            setHardwareVersion(String hwv) {
		this.hwv = hwv;
	}
	
	/**
	 * Get the device software version.
	 * @return The software version.
	 */
	public String          getSoftwareVersion() {
		return swv;
	}

	/**
	 * Get the maximum message size
	 * @return The maximum message size
	 */
	public long getMaxMessageSize() {
		return maxMsgSize;
	}
	
	/**
	 * Set the maximum message size
	 * @param maxMsgSize The new maximum message size
	 */
	public void          setMaxMessageSize(long maxMsgSize) {
		this.maxMsgSize = maxMsgSize;
	}
	
	/**
	 * Set the software version
	 * @param swv The device software version
	 */
	public void            setSoftwareVersion(String swv) {
		this.swv = swv;
	}

	/**
	 * Get the application group which groups together application supported
	 * by this appliance in the order that they were added.
	 * @return An array of supported applications
	 */
	public Application[] getApplicationGroup() {
		// Returns a fresh array, so callers changing it do not alter the stored group.
		Application[] appGroup = new Application[applications.size()];
		applications.copyInto(appGroup);
		return appGroup;
	}
	
	/**
	 * Add an application to the group of applications supported by this
	 * appliance.
	 * @param app The application to be added to the group
	 */
	public void         addApplication(Application app) {
		// Null is silently ignored so the group never holds null entries.
		if (app == null) {
			return;
		}
		applications.addElement(app);
	}
	
	/**
	 * Remove an application from the group of applications supported by this
	 * appliance.
	 * @param app The application to be removed from the group
	 */
	public boolean    removeApplication(Application app) {
		if (app == null) {
			return false;
		}
		// Removes only the first equal entry when the application was added more than once.
		return applications.removeElement(app);
	}

	/**
	 * Get a property from the device. The property may not be available, in
	 * which case this call returns null.
	 */
	public String getProperty(String key) {
		return deviceProperties.get(key);
	}

	/**
	 * A helper method for reading system properties on both J2ME and J2SE
	 * systems, trying an alternative name and then a default value.
	 */
	private static String getSystemProperty(
		String name,
		String alternativeName,
		String defaultValue
	) {
		// An empty alternative name makes System.getProperty throw IllegalArgumentException, which
		// is why that exception falls back to the default.
		String value = null;
		
		try {
			value = System.getProperty(name);
			
			if (value == null) {
				value = System.getProperty(alternativeName);
			}
			
			if (value == null) {
				value = defaultValue;
			}
		} catch (IllegalArgumentException iae) {
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Convert the device information to a useful human readable string. This is
	 * intended mainly for debugging purposes but can be used to generate user
	 * interface messages.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Device [deviceID: ");
		sb.append(devID);
		sb.append(", typeName: ");
		// Indexes TYPE_STRINGS directly, so a type set outside 0..7 through setType throws here,
		// unlike getTypeName.
		sb.append(TYPE_STRINGS[devType]);
		sb.append(", firmwareVersion: ");
		sb.append(fwv);
		sb.append(", hardwareVersion: ");
		sb.append(hwv);
		sb.append(", manufacturer: ");
		sb.append(man);
		sb.append(", maxMessageSize: ");
		sb.append(maxMsgSize);
		sb.append(", model: ");
		sb.append(model);
		sb.append(", oem: ");
		sb.append(oem);
		sb.append(", softwareVersion: ");
		sb.append(swv);
		sb.append("]");
		return sb.toString();
	}
}
