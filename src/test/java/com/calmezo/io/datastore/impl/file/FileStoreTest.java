/*
 * Runs one end-to-end scenario against the file-backed store opened through Connector. It covers
 * folder listing, creating and reading elements, the added and deleted change sets, the id map and
 * the sync anchor. It then opens a second connection on the same directory to check what survives
 * on disk. The ids helper keeps iteration order, so its list comparisons check order as well as
 * contents.
 */
package com.calmezo.io.datastore.impl.file;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.InvalidElementIDException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FileStoreTest {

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
	void foldersElementsChangesMapAndAnchorSurviveReopen() throws Exception {
		// a ';' in the path starts the connection's parameters, here an empty one
		File root = new File("target/filestore-" + System.nanoTime() + ";");
		new File(root, "contacts").mkdirs();
		new File(root, "notes").mkdirs();
		String url = "sdsc:file:" + root.getAbsolutePath();
		// Set before the store opens. The syncInfo.dat check after map() expects the map file
		// under root/maps.
		System.setProperty("calmezo.file.mapdir", root.getPath() + "/maps");

		DataStoreConnection store = (DataStoreConnection) Connector.open(url);
		List<String> folders = new ArrayList<>();
		DataSetIterator it = store.getFolders();
		while (it.hasNext()) folders.add(((DataFolder) it.next()).getName());
		assertTrue(folders.containsAll(List.of("contacts", "notes")), folders.toString());

		DataFolderConnection c = store.getFolder("contacts").openDataFolderConnection("remote://pda");
		// The requested name becomes the element id, as the next assertion checks.
		DataElement e = c.createDataElement("a.vcf");
		e.setContent("BEGIN:VCARD".getBytes());
		assertEquals("a.vcf", e.getId());
		assertEquals(List.of("a.vcf"), ids(c.getAdded(null, null)));
		assertEquals("BEGIN:VCARD", new String(c.get("a.vcf").getContent()));
		DataElement read = c.get("a.vcf");
		// Reading one element's content twice must give the same text, so getContent can be called
		// repeatedly.
		assertEquals(new String(read.getContent()), new String(read.getContent()));
		assertEquals(List.of("a.vcf"), ids(c.elements()));

		c.map("a.vcf", "r1");
		assertTrue(new File(root, "maps/contacts/syncInfo.dat").isFile());
		SyncAnchor anchor = new SyncAnchor("remote-1");
		anchor.markTime();
		c.setLastSyncAnchor(anchor);
		// Clearing a.vcf from the added set leaves getAdded empty, so it is no longer reported as
		// new.
		c.clearAdded(new Vector<>(List.of("a.vcf")).elements());
		assertTrue(ids(c.getAdded(null, null)).isEmpty());

		DataElement b = c.createDataElement("b.vcf");
		b.setContent("B".getBytes());
		// A removal with true makes a.vcf show up in getDeletedIds, and a later get throws.
		c.get("a.vcf").remove(true);
		assertEquals(List.of("a.vcf"), ids(c.getDeletedIds(null, null)));
		assertThrows(InvalidElementIDException.class, () -> c.get("a.vcf"));
		// Both are closed before reopening, so the second connection has to read the map and
		// anchor back from disk.
		c.close();
		store.close();

		DataFolderConnection again = ((DataStoreConnection) Connector.open(url)).getFolder("contacts").openDataFolderConnection("remote://pda");
		assertEquals("r1", again.getRemoteId("a.vcf"));
		assertEquals("a.vcf", again.getLocalId("r1"));
		assertEquals(anchor, again.getLastSyncAnchor());
		assertEquals(List.of("b.vcf"), ids(again.elements()));
		// createDataElement with no name is called three times in a row. Each call must get its
		// own file, so elements() grows from 1 to 4.
		DataElement[] made = { again.createDataElement(), again.createDataElement(), again.createDataElement() };
		for (DataElement n : made)
			n.setContent("N".getBytes());
		assertEquals(4, ids(again.elements()).size(), "elements made in the same millisecond get their own files");
		again.close();
	}
}
