/*
 * Drives the legacy adapter store through Connector with an in-memory handler class named in the
 * URL. The handler keeps element text in one table keyed by folder and id, and records changed and
 * deleted ids in two vectors that the store's change-set calls read back. Its static fields expose
 * the init parameters and the last archive flag, so the test can see what the store passed in. The
 * main test covers folder listing and type filtering, add, read, replace, hard delete, the id map
 * and the anchor across a reopen. A second test checks that an unknown handler class fails to
 * open.
 */
package com.calmezo.io.datastore.impl.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.Connector;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.soldetor.uia.datastore.DataFolder;
import com.soldetor.uia.datastore.DataStoreAdapter;
import com.soldetor.uia.datastore.DataStoreException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyDataStoreTest {

	static final String REMOTE = "http://127.0.0.1/sync";

	/** A caller's handler with two folders held in memory; folder names come as "./name". */
	public static class TwoFolderHandler extends DataStoreAdapter {
		/**
		 * These fields are static because the store creates the handler itself, so the test reads
		 * them from the class.
		 */
		static String[] initParams;
		static boolean lastArchiveFlag;
		Hashtable items = new Hashtable();
		Vector changed = new Vector(), deleted = new Vector();
		int nextId = 1;

		public TwoFolderHandler() {
			folderList.addElement(folder("contacts", "text/x-vCard"));
			folderList.addElement(folder("notes", "text/plain"));
		}
		static DataFolder folder(final String name, final String type) {
			return new DataFolder() {
				public String getName() { return name; }
				public String getURLName() { return "./" + name; }
				public ContentType getContentType() { return new ContentType(type); }
			};
		}
		/**
		 * Strips "./" so both folder name forms address the same entries; key("./contacts", "L1")
		 * gives "contacts/L1".
		 */
		static String key(String folder, String id) { return folder.replace("./", "") + "/" + id; }

		public void init(String[] params) { initParams = params; }
		public void open(String l, String u, Object c) {}
		public void close() {}
		public void terminate() {}
		public ContentType getContentType(String f) { return null; }
		public void setContentType(String f, ContentType t) {}
		public void openDataFolder(String f) {}
		public void closeDataFolder(String f) {}
		public int capacity(String f) { return 100; }
		/**
		 * Matches keys on the "folder/" prefix and returns the part after it as the id.
		 */
		public void getIDList(String f, Vector ids) {
			for (Enumeration e = items.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				if (k.startsWith(key(f, ""))) ids.addElement(k.substring(key(f, "").length()));
			}
		}
		public Enumeration elements(String f) { return null; }
		public com.soldetor.uia.datastore.DataElement getElementAt(String f, String id) {
			String text = (String) items.get(key(f, id));
			return text == null ? null : new LegacyDataElement(id, text);
		}
		/**
		 * Every add marks the id as changed. setElementAt goes through here too, so a replace also
		 * marks it, and an id can then sit in changed twice.
		 */
		public boolean addElement(String f, String id, com.soldetor.uia.datastore.DataElement e) {
			items.put(key(f, id), e.getText());
			changed.addElement(id);
			return true;
		}
		public boolean addElement(String f, com.soldetor.uia.datastore.DataElement e) {
			// Ids run "L1", "L2" and onward per handler instance.
			e.setId("L" + nextId++);
			return addElement(f, e.getId(), e);
		}
		public com.soldetor.uia.datastore.DataElement setElementAt(String f, String id, com.soldetor.uia.datastore.DataElement e) {
			addElement(f, id, e);
			return e;
		}
		public com.soldetor.uia.datastore.DataElement removeElementAt(String f, String id, boolean archive) {
			// Records the archive flag for the test, drops the text and moves the id from changed
			// to deleted.
			lastArchiveFlag = archive;
			items.remove(key(f, id));
			changed.removeElement(id);
			deleted.addElement(id);
			return null;
		}
		public void archiveElementAt(String f, String id) {}
		/**
		 * Ignores the window bounds and returns every changed id. getAdded returns none, so new
		 * elements are checked through getChanged.
		 */
		public void getChanged(String f, Object first, Object last, Vector ids) { ids.addAll(changed); }
		public void getAdded(String f, Object first, Object last, Vector ids) {}
		public void getDeleted(String f, Vector ids) { ids.addAll(deleted); }
		public void clearChanged(String f, Vector ids) { changed.removeAll(ids); }
		public void clearDeleted(String f, Vector ids) { deleted.removeAll(ids); }
		public void clearDeleted(String f, Vector ids, boolean force) { deleted.removeAll(ids); }
		public ContentType[] getSupportedTypes() { return null; }
		public ContentType[] getSupportedTypes(String f) { return null; }
		public boolean isSupportedType(ContentType t) { return true; }
		public boolean isSupportedType(String f, ContentType t) { return true; }
	}

	/**
	 * Turns elements into their ids and folders into their names, collected into an unordered Set.
	 */
	static Set ids(DataSetIterator it) throws IOException {
		Set ids = new HashSet();
		while (it.hasNext()) {
			Object o = it.next();
			ids.add(o instanceof DataElement ? ((DataElement) o).getId() : o instanceof com.calmezo.io.datastore.DataFolder ? ((com.calmezo.io.datastore.DataFolder) o).getName() : o);
		}
		return ids;
	}

	@Test
	void handlerFoldersElementsMapAndAnchorThroughConnector(@TempDir File dir) throws Exception {
		// empty parameters, as the trailing ";;", are skipped
		String url = "sdsc:legacy:" + TwoFolderHandler.class.getName() + ";rootdir=" + dir + ";;";
		DataStoreConnection store = (DataStoreConnection) Connector.open(url);
		((DataStoreConnection) Connector.open(url)).close(); // another store's close leaves this one's folders
		assertEquals(new HashSet(Arrays.asList("contacts", "notes")), ids(store.getFolders()));
		// the handler names its type "text/x-vCard"; lookups are case-insensitive
		assertEquals(Set.of("contacts"), ids(store.getFolders(new ContentType("text/x-vcard"))));

		DataFolderConnection c = store.getFolder("./contacts").openDataFolderConnection(REMOTE);
		// The store passes the REMOTE host and the URL's rootdir to the handler's init.
		assertTrue(Arrays.asList(TwoFolderHandler.initParams).containsAll(Arrays.asList("host=127.0.0.1", "rootdir=" + dir)));
		DataElement e = c.createDataElement();
		e.setContent("BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes());
		String id = e.getId();
		assertNotNull(id);
		DataElement other = c.createDataElement();
		other.setContent("BEGIN:VCARD\r\nFN:Bob\r\nEND:VCARD\r\n".getBytes());
		assertEquals("BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n", new String(c.get(id).getContent()));
		c.get(id).setContent("BEGIN:VCARD\r\nFN:Anne\r\nEND:VCARD\r\n".getBytes());
		assertEquals("BEGIN:VCARD\r\nFN:Anne\r\nEND:VCARD\r\n", new String(c.get(id).getContent()));
		assertEquals(Set.of(id, other.getId()), ids(c.elements()));
		assertEquals(Set.of(id, other.getId()), ids(c.getChanged(null, null)));
		// Only id is cleared, so the other card stays in the changed set.
		c.clearChanged(new Vector(Set.of(id)).elements());
		assertEquals(Set.of(other.getId()), ids(c.getChanged(null, null)));

		c.get(other.getId()).remove();
		// A removed id yields null from get in this store rather than an exception.
		assertNull(c.get(other.getId()));
		assertFalse(TwoFolderHandler.lastArchiveFlag, "a hard delete must not ask the handler to archive");
		assertEquals(Set.of(other.getId()), ids(c.getDeletedIds(null, null)));

		c.map(id, "R0");
		// Mapping again replaces R0, so R0 no longer resolves to a local id.
		c.map(id, "R1");
		assertEquals("R1", c.getRemoteId(id));
		assertEquals(id, c.getLocalId("R1"));
		assertNull(c.getLocalId("R0"));
		SyncAnchor anchor = new SyncAnchor();
		c.setLastSyncAnchor(anchor);
		store.close();

		// Reopening checks that the anchor and the map were persisted; the map file ends up at
		// rootdir/contacts/syncInfo.dat.
		store = (DataStoreConnection) Connector.open(url);
		c = store.getFolder("contacts").openDataFolderConnection(REMOTE);
		assertEquals(anchor, c.getLastSyncAnchor());
		assertEquals("R1", c.getRemoteId(id));
		SyncAnchor next = new SyncAnchor();
		next.markTime();
		c.setLastSyncAnchor(next);
		assertEquals(next, c.getLastSyncAnchor());
		store.close();
		assertTrue(new File(dir, "contacts/syncInfo.dat").isFile());
	}

	@Test
	void unknownHandlerClassFailsToOpen() {
		// The IOException message names the class that could not be loaded.
		IOException e = assertThrows(IOException.class, () -> Connector.open("sdsc:legacy:no.such.Handler;rootdir=x"));
		assertTrue(e.getMessage().contains("no.such.Handler"), e.getMessage());
	}
}
