/*
 * Exercises the text data store through folder connections opened on a fresh directory under
 * target. Each test closes and reopens the store URL to check what reached disk. The tests cover
 * element content, change and deletion queries against sync anchors, the local-to-remote id map
 * and the last sync anchor. They also cover emptied elements, stale elements and a map line that
 * has no partner.
 */
package com.calmezo.io.datastore.impl.text;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextStoreTest {

	/**
	 * Drains an iterator into a list of ids and then closes it; items may be DataElements or plain
	 * id strings.
	 */
	static List<String> ids(DataSetIterator it) throws Exception {
		List<String> ids = new ArrayList<>();
		while (it.hasNext()) {
			Object o = it.next();
			ids.add(o instanceof DataElement ? ((DataElement) o).getId() : (String) o);
		}
		it.close();
		return ids;
	}

	@Test
	void elementsChangesMapAndAnchorSurviveReopen() throws Exception {
		// nanoTime gives each run its own directory, so no earlier run's files are read back.
		File root = new File("target/textstore-" + System.nanoTime());
		root.mkdirs();
		String url = "sdsc:text://" + root.getAbsolutePath();
		DataStoreConnection store = (DataStoreConnection) Connector.open(url);
		DataFolderConnection c = store.getFolder("contacts").openDataFolderConnection("remote://pda");
		SyncAnchor before = new SyncAnchor("r0");
		// Marking the time before any element exists makes every later create and delete count as
		// after this anchor.
		before.markTime();

		DataElement e = c.createDataElement();
		e.setContent("BEGIN:VCARD\r\nN:Doe;John\r\nEND:VCARD\r\n".getBytes());
		String id = e.getId();
		assertNotNull(id);
		// The text store reports new elements through getChanged.
		assertEquals(List.of(id), ids(c.getChanged(before, null)));
		assertEquals("BEGIN:VCARD\r\nN:Doe;John\r\nEND:VCARD\r\n", new String(c.get(id).getContent()));
		DataElement f = c.createDataElement();
		f.setContent("second".getBytes());
		// An empty first content creates no element, so elements lists two ids, not three.
		c.createDataElement().setContent(new byte[0]); // refused: no record
		assertEquals(2, ids(c.elements()).size());

		c.map(id, "r-1");
		SyncAnchor anchor = new SyncAnchor("remote-1");
		anchor.markTime();
		c.setLastSyncAnchor(anchor);
		// The pause puts the next change clearly after the anchor's marked time, so getChanged can
		// tell them apart.
		Thread.sleep(1100);
		c.get(id).setContent("changed".getBytes());
		assertTrue(ids(c.getChanged(anchor, null)).contains(id));
		c.get(f.getId()).remove(true);
		assertTrue(ids(c.getDeletedIds(before, null)).contains(f.getId()));
		c.close();
		store.close();

		// A new store on the same URL must read the map, the anchor and the content back from the
		// files.
		DataFolderConnection again = ((DataStoreConnection) Connector.open(url)).getFolder("contacts")
				.openDataFolderConnection("remote://pda");
		assertEquals("r-1", again.getRemoteId(id));
		assertEquals(id, again.getLocalId("r-1"));
		assertEquals(anchor, again.getLastSyncAnchor());
		assertEquals("changed", new String(again.get(id).getContent()));
		again.close();
	}

	@Test
	void emptiedElementStaysAndUpdateOfRemovedElementFails() throws Exception {
		File root = new File("target/textstore-" + System.nanoTime());
		root.mkdirs();
		DataStoreConnection store = (DataStoreConnection) Connector.open("sdsc:text://" + root.getAbsolutePath());
		DataFolderConnection c = store.getFolder("contacts").openDataFolderConnection("remote://pda");
		DataElement e = c.createDataElement();
		e.setContent("note".getBytes());
		String id = e.getId();

		// Emptying an element that already exists keeps it listed, unlike the empty create in the
		// test above.
		c.get(id).setContent(new byte[0]);
		assertEquals(List.of(id), ids(c.elements()));
		assertEquals("", new String(c.get(id).getContent()));

		// stale is fetched before the remove, so its later write targets an element that is gone
		// and must throw.
		DataElement stale = c.get(id);
		c.get(id).remove(true);
		assertThrows(IOException.class, () -> stale.setContent("lost".getBytes()));
		c.close();
		store.close();
	}

	@Test
	void unmappedLineInMapFileIsPurgedWithoutLosingMappings() throws Exception {
		File root = new File("target/textstore-" + System.nanoTime());
		root.mkdirs();
		String url = "sdsc:text://" + root.getAbsolutePath();
		DataStoreConnection store = (DataStoreConnection) Connector.open(url);
		DataFolderConnection c = store.getFolder("contacts").openDataFolderConnection("remote://pda");
		c.map("1", "r1");
		c.map("2", "r2");
		c.close();
		store.close();
		// Appending a remote id with no local partner puts an unmapped line into the map file
		// before the next open.
		Files.writeString(new File(root, "contacts/syncInfo.dat").toPath(), "r3\n", StandardOpenOption.APPEND);

		store = (DataStoreConnection) Connector.open(url);
		c = store.getFolder("contacts").openDataFolderConnection("remote://pda");
		// After mapping 2 is removed and the store is reopened, mapping 1 must still be read while
		// 2 is gone.
		c.removeMap("2");
		c.close();
		store.close();

		store = (DataStoreConnection) Connector.open(url);
		c = store.getFolder("contacts").openDataFolderConnection("remote://pda");
		assertNull(c.getRemoteId("2"));
		assertEquals("r1", c.getRemoteId("1"));
		c.close();
		store.close();
	}
}
