/*
 * Checks three parts of the sync core. A SyncAnchor writes itself as colon-separated fields,
 * escaping the colons inside a field, and parses back to an equal anchor. The device information
 * built for a text store lists one data store per folder, with its preferred content type and
 * version. A SyncMLStatusException folds every failed status into one message and keeps their
 * codes in order.
 */
package com.calmezo;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataStoreConnection;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.syncml.dom.response.SYNCMLStatusElement;
import org.syncml.ext.devinf.dom.DEVINFDataStoreElement;
import org.syncml.ext.devinf.dom.DEVINFDevInfElement;

class SyncTest {

	@Test
	void syncAnchorFormatsAndParsesWithEscapes() {
		SyncAnchor anchor = new SyncAnchor("http://host:80/a");
		anchor.markTime();
		String text = anchor.toString();
		// The URL fills both of the first two fields, each colon in it escaped as backslash-colon,
		// so parse splits only on the bare colons between fields; the marked time follows the last
		// bare colon.
		assertTrue(text.startsWith("http\\://host\\:80/a:http\\://host\\:80/a:"), text);
		assertEquals(anchor, SyncAnchor.parse(text));
		// markTime may be called once per anchor; a second call on the same anchor must throw.
		assertThrows(RuntimeException.class, anchor::markTime);

		SyncAnchor local = new SyncAnchor();
		assertTrue(local.getLocalLabel().matches("\\d{8}T\\d{6}Z"), local.getLocalLabel());
		assertEquals("20060320T142200Z:remote:0", SyncAnchor.parse("20060320T142200Z:remote:0").toString());
		// A negative time in the third field is rejected.
		assertThrows(IllegalArgumentException.class, () -> SyncAnchor.parse("a:b:-1"));
	}

	@Test
	void devInfOfATextStore() throws Exception {
		File dir = new File("target/devinf-store");
		dir.mkdirs();
		DataStoreConnection store = (DataStoreConnection) Connector.open("sdsc:text://" + dir.getAbsolutePath());
		DEVINFDevInfElement devInf = new AppDevInfConverter().getDevInf(store);
		assertEquals("1.0", devInf.getVerDTD());
		assertEquals("Calmezo", devInf.getMan());
		assertEquals("calmezo-default-device", devInf.getDevID());
		Map<String, String> types = new HashMap<>();
		for (Object o : devInf.getDataStores()) {
			DEVINFDataStoreElement ds = (DEVINFDataStoreElement) o;
			types.put(ds.getSourceRef(), ds.getRxPref().getCTType() + " " + ds.getRxPref().getVerCT());
			assertEquals(2, ds.getSyncCap().getSyncTypes().size());
		}
		// Contacts are offered as vCard 2.1, and calendar and tasks as vCalendar 1.0, keyed by
		// each store's ./ source reference.
		assertEquals(Map.of("./contacts", "text/x-vcard 2.1", "./calendar", "text/x-vcalendar 1.0",
				"./tasks", "text/x-vcalendar 1.0"), types);
	}

	@Test
	void statusExceptionNamesEachFailure() {
		SyncMLStatusException e = new SyncMLStatusException(new SYNCMLStatusElement[] {
			new SYNCMLStatusElement("Add", 418, "Already exists", "The item is there."),
			new SYNCMLStatusElement("Delete", 211, "Item not deleted", "No such item.") });
		assertEquals("2 SyncML operations failed. Add failed: Already exists. The item is there. "
				+ "Delete failed: Item not deleted. No such item.", e.getMessage());
		assertArrayEquals(new int[] { 418, 211 }, e.getErrorCodes());
		assertThrows(IllegalArgumentException.class, () -> new SyncMLStatusException(new SYNCMLStatusElement[0]));
	}
}
