/*
 * Exercises the access data store end to end on a database file that DatabaseTables creates. The
 * tests cover its two folders, storing, replacing and deleting vCards and vCalendars, and added,
 * changed and deleted ids between anchors. They also cover id maps and sync anchors, and finding
 * contacts by last name or e-mail. One store connection serves all tests, so most tests open
 * folders under a user name of their own; the test on other users' rows shows that a user reaches
 * only their own rows.
 */
package com.calmezo.io.datastore.impl.access;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.io.datastore.TransientDataElement;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The access store on an Access file made by DatabaseTables, through the JDBC-ODBC bridge stand-in.
 */
class AccessStoreTest {

	/**
	 * JUnit fills a static TempDir before BeforeAll runs, so createStore can put the database file
	 * in it; all tests share it.
	 */
	@TempDir
	static File dir;
	static DataStoreConnection store;

	static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:%s;John\r\n%sEND:VCARD\r\n";
	static final String VCAL = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:%s\r\n"
			+ "DTSTART:20060320T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	@BeforeAll
	static void createStore() throws Exception {
		// The property odbc.dsn.<name> binds the DSN to a file path. It has to be set before
		// DatabaseTables creates the file and before the store is opened by that DSN.
		System.setProperty("odbc.dsn.AccessStore", new File(dir, "store.accdb").getPath());
		DatabaseTables.main(new String[] {"create", "AccessStore"});
		store = (DataStoreConnection) Connector.open("sdsc:access:AccessStore");
		store.setUsername("alice");
	}

	@AfterAll
	static void closeStore() throws IOException {
		store.close();
	}

	static byte[] vcard(String last, String... emails) {
		StringBuilder e = new StringBuilder();
		for (String email : emails) {
			e.append("EMAIL;INTERNET:").append(email).append("\r\n");
		}
		return String.format(VCARD, last, e).getBytes();
	}

	/**
	 * Creates an element, gives it the bytes and returns its id for later lookups.
	 */
	static String add(DataFolderConnection folder, byte[] content) throws IOException {
		DataElement element = folder.createDataElement();
		element.setContent(content);
		return element.getId();
	}

	/**
	 * A sorted set lets results compare regardless of order; the iterator may yield DataElements
	 * or id strings, and both are reduced to ids.
	 */
	static Set<String> ids(DataSetIterator it) throws IOException {
		Set<String> ids = new TreeSet<String>();
		while (it.hasNext()) {
			Object next = it.next();
			ids.add(next instanceof DataElement ? ((DataElement) next).getId() : (String) next);
		}
		return ids;
	}

	/**
	 * Only the time field varies between the anchors built here; they serve as bounds of the
	 * added, changed and deleted ranges.
	 */
	static SyncAnchor anchor(long time) {
		return SyncAnchor.parse("l:r:" + time);
	}

	/**
	 * Sleeping 20 ms on each side of reading the clock puts rows written before the call strictly
	 * before the returned time and rows written after it strictly after, even with a coarse clock.
	 */
	static long now() throws InterruptedException {
		Thread.sleep(20);
		long t = System.currentTimeMillis();
		Thread.sleep(20);
		return t;
	}

	@Test
	void toolCreatesFoldersAndDropsTables() throws Exception {
		System.setProperty("odbc.dsn.AccessTool", new File(dir, "tool.accdb").getPath());
		DatabaseTables.main(new String[] {"create", "AccessTool"});
		assertTrue(new File(dir, "tool.accdb").isFile());
		DataStoreConnection tool = (DataStoreConnection) Connector.open("sdsc:access:AccessTool");
		Set<String> names = new TreeSet<String>();
		for (DataSetIterator it = tool.getFolders(); it.hasNext();) {
			DataFolder folder = (DataFolder) it.next();
			names.add(folder.getURIName() + " " + folder.getContentType().getName());
		}
		assertEquals(Set.of("./calendar text/x-vcalendar", "./contacts text/x-vcard"), names);
		DataSetIterator cards = tool.getFolders(new com.calmezo.io.ContentType("text/x-vcard"));
		assertEquals("contacts", ((DataFolder) cards.next()).getName());
		assertFalse(cards.hasNext());

		// Dropping the tables makes the still open connection fail on its next folder lookup;
		// closing it once works, and a second close throws IOException.
		DatabaseTables.main(new String[] {"drop", "AccessTool"});
		assertThrows(DataStoreException.class, () -> tool.getFolder("contacts"));
		tool.close();
		assertThrows(IOException.class, () -> tool.close());
	}

	@Test
	void contactsAndCalendarItemsGoInComeBackAreReplacedAndDeleted() throws Exception {
		// Each row holds the folder name (with or without ./, both accepted), the first content,
		// the replacement content and the class the folder connection must have.
		Object[][] cases = {
			{"./contacts", vcard("Doe", "john@doe.org"), vcard("Doe", "jd@doe.org"), ContactsFolderConnection.class},
			{"calendar", String.format(VCAL, "Meeting").getBytes(), String.format(VCAL, "Moved").getBytes(),
					CalendarFolderConnection.class}};
		for (Object[] c : cases) {
			DataFolderConnection folder = store.getFolder((String) c[0]).openDataFolderConnection(null, null, "remote");
			assertEquals(c[3], folder.getClass());
			String id = add(folder, (byte[]) c[1]);
			assertArrayEquals((byte[]) c[1], folder.get(id).getContent());

			// Replacing content through a fetched element keeps its id, and the folder then
			// returns the new bytes.
			DataElement element = folder.get(id);
			element.setContent((byte[]) c[2]);
			assertEquals(id, element.getId());
			assertArrayEquals((byte[]) c[2], folder.get(id).getContent());
			assertTrue(ids(folder.elements()).contains(id));

			// remove(id, false) is not supported here, while the element's own remove deletes.
			// After that, both get and remove(id, true) report an invalid id.
			assertThrows(OperationNotSupportedException.class, () -> folder.remove(id, false));
			folder.get(id).remove();
			assertThrows(InvalidElementIDException.class, () -> folder.get(id));
			assertThrows(InvalidElementIDException.class, () -> folder.remove(id, true));
			assertFalse(ids(folder.elements()).contains(id));
			folder.close();
		}
		assertThrows(DataFolderNotFoundException.class, () -> store.getFolder("notes"));
	}

	@Test
	void addedChangedAndDeletedIdsAgainstAnchors() throws Exception {
		// Two users on one folder: the row dave adds must not appear in carol's lists.
		DataFolderConnection folder = store.getFolder("calendar").openDataFolderConnection("carol", null, "remote");
		DataFolderConnection other = store.getFolder("calendar").openDataFolderConnection("dave", null, "remote");
		// Timeline: a, b and d are added between t0 and t1; then b is changed, a deleted and c
		// added, all between t1 and t2. So from t0 to t1 only d still counts as added, since a was
		// deleted and b changed.
		long t0 = now();
		String a = add(folder, String.format(VCAL, "a").getBytes());
		String b = add(folder, String.format(VCAL, "b").getBytes());
		String d = add(folder, String.format(VCAL, "d").getBytes());
		long t1 = now();
		folder.get(b).setContent(String.format(VCAL, "b2").getBytes());
		folder.remove(a, true);
		String c = add(folder, String.format(VCAL, "c").getBytes());
		add(other, String.format(VCAL, "x").getBytes());
		long t2 = now();

		assertEquals(Set.of(d), ids(folder.getAdded(anchor(t0), anchor(t1))));
		// An anchor with time 0 as the second bound leaves the range open at the end, so c, added
		// after t1, is found; the same holds for b's change and a's deletion below.
		assertEquals(Set.of(c), ids(folder.getAdded(anchor(t1), anchor(0))));
		assertEquals(Set.of(b), ids(folder.getChanged(anchor(t0), anchor(0))));
		assertEquals(Set.of(), ids(folder.getChanged(anchor(t0), anchor(t1))));
		assertEquals(Set.of(a), ids(folder.getDeletedIds(anchor(t1), anchor(t2))));
		assertEquals(Set.of(a), ids(folder.getDeletedIds(anchor(t0), anchor(0))));
		assertEquals(Set.of(), ids(folder.getDeletedIds(anchor(t0), anchor(t1))));
		assertEquals(Set.of(), ids(folder.getDeletedIds(anchor(t2), anchor(0))));

		// clearDeleted drops the deletion records, so even the widest range then finds no deleted
		// ids.
		folder.clearDeleted();
		assertEquals(Set.of(), ids(folder.getDeletedIds(anchor(t0), anchor(0))));

		// The last sync anchor is null until set, each set replaces it, and it belongs to the
		// connection's user, so dave's stays null.
		assertNull(folder.getLastSyncAnchor());
		folder.setLastSyncAnchor(anchor(t1));
		folder.setLastSyncAnchor(anchor(t2));
		assertEquals(anchor(t2), folder.getLastSyncAnchor());
		assertNull(other.getLastSyncAnchor());
		folder.close();
		other.close();
	}

	@Test
	void anotherUsersRowsAndRemovedRowsAreNotReached() throws Exception {
		DataFolder calendar = store.getFolder("calendar");
		DataFolderConnection mine = calendar.openDataFolderConnection("hank", null, "remote");
		DataFolderConnection theirs = calendar.openDataFolderConnection("ivy", null, "remote");
		byte[] content = String.format(VCAL, "theirs").getBytes();
		String id = add(theirs, content);
		// For hank, ivy's id behaves as if it did not exist, for both get and remove.
		assertThrows(InvalidElementIDException.class, () -> mine.get(id));
		assertThrows(InvalidElementIDException.class, () -> mine.remove(id, true));
		assertArrayEquals(content, theirs.get(id).getContent());

		// The element is fetched before its row is deleted and the deletion record cleared.
		// Writing through it then fails with an invalid id, while getContent still returns the
		// bytes it held.
		DataElement element = theirs.get(id);
		theirs.remove(id, true);
		theirs.clearDeleted();
		assertThrows(InvalidElementIDException.class, () -> element.setContent(String.format(VCAL, "lost").getBytes()));
		assertArrayEquals(content, element.getContent());
		mine.close();
		theirs.close();
	}

	@Test
	void idMapIsKeptPerUserAndRemoteStore() throws Exception {
		DataFolder calendar = store.getFolder("calendar");
		DataFolderConnection folder = calendar.openDataFolderConnection("erin", null, "remoteA");
		DataFolderConnection otherStore = calendar.openDataFolderConnection("erin", null, "remoteB");
		String id = add(folder, String.format(VCAL, "mapped").getBytes());
		// Maps are kept per user and remote store: erin's remoteA and remoteB connections hold
		// different remote ids for the same local id.
		folder.map(id, "r1");
		otherStore.map(id, "b1");
		assertEquals("r1", folder.getRemoteId(id));
		assertEquals("r1", folder.get(id).getRemoteId());
		assertEquals(id, folder.getWithRemote("r1").getId());

		// Mapping the same local id again replaces the remote id, so r1 no longer resolves, while
		// remoteB's b1 is untouched.
		folder.map(id, "r2");
		assertNull(folder.getLocalId("r1"));
		assertEquals(id, folder.getLocalId("r2"));
		assertEquals("b1", otherStore.getRemoteId(id));

		folder.removeMap(id);
		assertNull(folder.getRemoteId(id));
		// Removing a map that no longer exists throws AccessDataFolderException.
		assertThrows(AccessDataFolderException.class, () -> folder.removeMap(id));

		folder.map(id, "r3");
		// dropMap clears this connection's map only; the remoteB entry b1 survives.
		folder.dropMap();
		assertNull(folder.getLocalId("r3"));
		assertEquals(id, otherStore.getLocalId("b1"));
		// An element created but never given content has no id the folder recognizes, so asking
		// for its remote id fails.
		assertThrows(InvalidElementIDException.class, () -> folder.createDataElement().getRemoteId());
		folder.close();
		otherStore.close();
	}

	@Test
	void findContactQueryMatchesLastNameOrEmails() throws Exception {
		DataFolder contacts = store.getFolder("contacts");
		DataFolderConnection folder = contacts.openDataFolderConnection("frank", null, "remote");
		DataFolderConnection other = contacts.openDataFolderConnection("gina", null, "remote");
		// frank stores O'Doe with a@ and b@ and Roe with c@, while gina's O'Doe must never turn up
		// in frank's results; the apostrophe must not break matching.
		String doe = add(folder, vcard("O'Doe", "a@x.org", "b@x.org"));
		String roe = add(folder, vcard("Roe", "c@x.org"));
		add(other, vcard("O'Doe", "a@x.org"));

		// A query card finds an element whose last name equals its own or that shares one of its
		// e-mails. O'Doe alone finds O'Doe, c@ finds Roe, b@ among others finds O'Doe, and Roe
		// with a@ finds both. A query card with no e-mail finds nothing, even though Roe is
		// stored.
		assertEquals(Set.of(doe), find(folder, vcard("O'Doe", "z@x.org")));
		assertEquals(Set.of(roe), find(folder, vcard("Zed", "c@x.org")));
		assertEquals(Set.of(doe), find(folder, vcard("Zed", "z@x.org", "b@x.org")));
		assertEquals(Set.of(doe, roe), find(folder, vcard("Roe", "a@x.org")));
		assertEquals(Set.of(), find(folder, vcard("Roe")));

		// On contacts, FindDataElementQuery is accepted. The base DataSetQuery class is an illegal
		// argument and an unrelated class is unsupported; the calendar folder rejects even
		// FindDataElementQuery.
		assertThrows(IllegalArgumentException.class, () -> folder.createDataSetQuery(DataSetQuery.class));
		assertThrows(OperationNotSupportedException.class, () -> folder.createDataSetQuery(String.class));
		DataFolderConnection calendar = store.getFolder("calendar").openDataFolderConnection();
		assertThrows(OperationNotSupportedException.class, () -> calendar.createDataSetQuery(FindDataElementQuery.class));
		folder.close();
		other.close();
		calendar.close();
	}

	/**
	 * A transient element holding the card serves as the example the query matches; the matching
	 * ids are returned.
	 */
	static Set<String> find(DataFolderConnection folder, byte[] card) throws IOException {
		FindDataElementQuery query = (FindDataElementQuery) folder.createDataSetQuery(FindDataElementQuery.class);
		DataElement element = new TransientDataElement();
		element.setContent(card);
		query.setDataElement(element);
		return ids(query.execute());
	}

	@Test
	void unknownDsnFailsWhenTheStoreIsUsed() throws Exception {
		// Opening with an unknown DSN succeeds; the failure shows only on first use, as a
		// DataStoreException from getFolders.
		DataStoreConnection unknown = (DataStoreConnection) Connector.open("sdsc:access:NoSuchDsn");
		assertThrows(DataStoreException.class, () -> unknown.getFolders());
		unknown.close();
	}
}
