package com.calmezo.device;

import com.calmezo.util.FastASCIIStreamReader;
import com.calmezo.util.StringTable;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * This factory provides access to a default device instance. Device
 * descriptions are loaded from <code>.device</code> resources, with a fail
 * safe default.
 */
public class DeviceFactory {
	/**
	 * An internal store of the loaded devices, keyed on the device id.
	 */
	private static Hashtable devices = new Hashtable();

	/**
	 * A safe way of accessing a class object on j2me so that we can load
	 * sub resources
	 */
	private static final Class DEVICEFACTORY_CLASS_OBJECT = new DeviceFactory().getClass();

	/**
	 * The private constructor is still called once, to obtain the class object used for resource
	 * loading.
	 */
	private DeviceFactory() {}
	
	/**
	 * Get an instance of a device. 
	 * @return A device representing the current platform or a default device
	 * 	if there is no current device.
	 */
	public static Device getInstance() {
		// Identify the platform, preferring the J2ME platform name
		String id = System.getProperty("microedition.platform");
		// On J2ME the platform property is preferred; os.name is only consulted when it is absent.
		if (id == null) {
			id = System.getProperty("os.name");
		}		
		Device device = getInstance(id);
		if (device == null) {
			// Fall back to the default device
			device = getInstance("default");		
		}
		return device;
	}
	
	/**
	 * Get an instance of the device with the given id, loading it from the
	 * <code>/&lt;id&gt;.device</code> resource if it is not yet known.
	 */
	public synchronized static Device getInstance(String id) {
		// Look up the device in the set of known devices
		Device device = (Device) devices.get(id);
		
		// Failed lookups are not cached, so every request for an unknown id retries the resource
		// load.
		if (device == null) {
			// The device is not loaded, lets load it.
			device = create(id);
			if (device != null) {
				// The device has been loaded, cache it for later.
				devices.put(id, device);
			}
		}
		return device;
	}

	/**
	 * Register a device for a platform. This can be used to override the
	 * device loaded from the resources.
	 */
	public synchronized static void registerInstance(Device device, String id) {
		// Replaces any cached or loaded device for this id, because lookups hit the cache before
		// loading.
		devices.put(id, device);
	}

	/**
	 * Create a device from the device resource for the given id.
	 */
	private static Device create(String id) {
		// Maps an id such as "Windows XP" to the resource "/windows_xp.device".
		id = id.toLowerCase();
		id = id.replace(' ', '_');
		InputStream in = DEVICEFACTORY_CLASS_OBJECT.getResourceAsStream("/"+id+".device");
		
		// A missing resource is not an error here; the caller falls back to the default device.
		if (in == null) {
			return null;
		}

		// A present but malformed resource is treated as fatal rather than falling back.
		try {
			return new DeviceImpl(new StringTable(new FastASCIIStreamReader(in)));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
				"Failed to read device information /"+id+".device. Reason: "+e.toString()
			);
		}
	}
}
