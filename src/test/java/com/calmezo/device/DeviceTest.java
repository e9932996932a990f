/*
 * Checks the default device from DeviceFactory: its type, id and manufacturer. Unknown property
 * keys and device names give null. Local DeviceSettings use the device id as URL and a 65536-byte
 * message limit.
 */
package com.calmezo.device;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.DeviceSettings;

import org.junit.jupiter.api.Test;

class DeviceTest {

	@Test
	void defaultDeviceAndLocalSettings() {
		Device device = DeviceFactory.getInstance();
		assertNotNull(device, "default.device is loaded when no <os.name>.device exists");
		assertEquals("workstation", device.getTypeName());
		assertEquals("calmezo-default-device", device.getDeviceID());
		assertEquals("Calmezo", device.getProperty("manufacturer"));
		assertNull(device.getProperty("no.such.key"));
		assertNull(DeviceFactory.getInstance("no such device"));

		DeviceSettings settings = DeviceSettings.newLocalDeviceSettings();
		assertEquals("calmezo-default-device", settings.getURL());
		assertEquals(65536, settings.getMaxMsgSize());
	}
}
