/*
 * Checks that the j2me IdMapper keeps its maps and its sync anchor across instances. One mapper
 * writes and is closed, then a second one opened on the same folder and user reads everything
 * back. The MicroEmulator bridge is given a proxy that answers only the record store manager
 * lookup with an in-memory manager. Both mappers therefore share those record stores, and the test
 * can list which ones were created.
 */
package com.calmezo.io.datastore.impl.legacy.j2me;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.datastore.impl.legacy.LegacyIdMapper;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

@Tag("j2me")
class J2meIdMapperTest {

	/** Maps an id and sets an anchor the way LegacyDataFolderConnection does; returns the map. */
	private static char mapAndAnchor(LegacyIdMapper mapper) throws Exception {
		char map = mapper.addEntry("http://server/contacts");
		mapper.addEntry(map, "17", "remote-17");
		mapper.setLastSync(map, "20060320T142200Z:remote:42");
		return map;
	}

	/** Reads the map and anchor back through a new, opened mapper. */
	private static void assertMapAndAnchor(char map, LegacyIdMapper second) throws Exception {
		assertEquals(map, second.findEntry("http://server/contacts").getMap());
		// Each lookup leaves the other id empty, once by GUID and once by LUID, so both directions
		// of the id map are checked.
		assertEquals("remote-17", second.findEntry(map, "17", "").getLUID());
		assertEquals("17", second.findEntry(map, "", "remote-17").getGUID());
		assertEquals("20060320T142200Z:remote:42", second.getLastSync(map));
	}

	@Test
	void recordStoreMapperKeepsItsMapInARecordStore() throws Exception {
		MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
		// Every other method of the proxied emulator returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class },
				(proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? recordStores : null));
		IdMapper first = new IdMapper();
		first.init(null, "contacts", "user");
		first.open();
		char map = mapAndAnchor(first);
		first.close();
		IdMapper second = new IdMapper();
		second.init(null, "contacts", "user");
		second.open();
		assertMapAndAnchor(map, second);
		// The map, the id entries and the anchor all end up in a single record store.
		assertArrayEquals(new String[] { "sync" }, recordStores.listRecordStores());
	}
}
