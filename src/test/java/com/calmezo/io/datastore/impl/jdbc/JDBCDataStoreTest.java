/*
 * Exercises the JDBC store against an H2 file database. DatabaseTables builds the schema once, and
 * each test opens a fresh store with the same credentials and closes it afterwards. Tests write
 * through the store API and then read the backing tables over plain JDBC, to check which columns
 * the vCard and vCalendar payloads were split into. They cover contacts, events and tasks, refused
 * unparsable content, change sets bounded by sync anchors, per-remote id maps and a wrong
 * password.
 */
package com.calmezo.io.datastore.impl.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.AuthenticationException;
import com.calmezo.io.Connector;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.TransientDataElement;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCDataStoreTest {
	@TempDir
	static Path dir;
	static String url;
	DataStoreConnection store;

	/**
	 * Builds a vCard 2.1 with CRLF line ends; n is given as "Last;First".
	 */
	static String vcard(String n, String email, String cell) {
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + n + "\r\nEMAIL;INTERNET:" + email
			+ "\r\nTEL;CELL:" + cell + "\r\nEND:VCARD\r\n";
	}

	/**
	 * extra is inserted as is before the END line, so each of its lines must end in CRLF itself.
	 */
	static String vcal(String type, String summary, String extra) {
		return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:" + type + "\r\nSUMMARY:" + summary + "\r\n" + extra
			+ "END:" + type + "\r\nEND:VCALENDAR\r\n";
	}

	@BeforeAll
	static void createTables() throws Exception {
		url = "jdbc:h2:" + dir.resolve("sync").toAbsolutePath();
		// The user sa with password secret is the same pair set in open() and used by row() and
		// objects().
		DatabaseTables.main(new String[] {"create", "org.h2.Driver", url, "sa", "secret"});
	}

	@BeforeEach
	void open() throws IOException {
		// The store URL is the JDBC URL prefixed with "sdsc:". Credentials are set after opening,
		// and the wrong-password test shows they are checked when a folder is fetched.
		store = (DataStoreConnection) Connector.open("sdsc:" + url);
		store.setUsername("sa");
		store.setPassword("secret");
	}

	@AfterEach
	void close() throws IOException {
		store.close();
	}

	/**
	 * Appends " WHERE ObjectID = ?", so sql must end with its FROM clause. Returns the first
	 * column of the first row, or null when no row matches.
	 */
	static String row(String sql, String id) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", "secret");
				PreparedStatement ps = c.prepareStatement(sql + " WHERE ObjectID = ?")) {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Collects into an unordered Set and does not close the iterator.
	 */
	static Set ids(DataSetIterator i) throws IOException {
		Set s = new HashSet();
		while (i.hasNext()) {
			Object o = i.next();
			s.add(o instanceof DataElement ? ((DataElement) o).getId() : o);
		}
		return s;
	}

	@Test
	void contactsAddReadReplaceFindDelete() throws Exception {
		DataFolderConnection fc = store.getFolder("./contacts").openDataFolderConnection();
		DataElement john = fc.createDataElement();
		john.setContent(vcard("Doe;John", "john@example.com", "+1 (555) 010-2030").getBytes());
		DataElement jane = fc.createDataElement();
		jane.setContent(vcard("Doe;Jane", "jane@example.com", "555").getBytes());
		String id = john.getId();
		assertNotEquals(id, jane.getId());
		assertEquals("Doe", row("SELECT LastName FROM CALMEZO_Contacts", id));
		// The cell number "+1 (555) 010-2030" is stored as "+15550102030", with spaces and
		// punctuation dropped.
		assertEquals("+15550102030", row("SELECT MobileTelephoneNumber FROM CALMEZO_Contacts", id));

		String replaced = vcard("Doe;Johnny", "johnny@example.com", "1");
		// Replacing the content rewrites the columns. The Email1Address now follows the new card,
		// and getContent returns the new text unchanged.
		fc.get(id).setContent(replaced.getBytes());
		assertEquals(replaced, new String(fc.get(id).getContent()));
		assertEquals("johnny@example.com", row("SELECT Email1Address FROM CALMEZO_Contacts", id));

		// The probe carries Johnny's name and e-mail, so only the replaced contact matches, not
		// Jane.
		FindDataElementQuery q = (FindDataElementQuery) fc.createDataSetQuery(FindDataElementQuery.class);
		TransientDataElement probe = new TransientDataElement();
		probe.setContentType(new ContentType("text/x-vcard"));
		probe.setContent("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Johnny\r\nEMAIL:johnny@example.com\r\nEND:VCARD\r\n".getBytes());
		q.setDataElement(probe);
		assertEquals(Set.of(id), ids(q.execute()));
		q.close();

		fc.remove(id, true);
		assertThrows(InvalidElementIDException.class, () -> fc.get(id));
		Set left = ids(fc.elements());
		assertTrue(left.contains(jane.getId()) && !left.contains(id), left.toString());
		fc.close();
	}

	@Test
	void eventsAndTasksAddReadReplaceDelete() throws Exception {
		// Each case gives the folder, component, extra lines, table, a SQL expression, its
		// expected value and a date column that must be non-null. For tasks, PRIORITY:2 and
		// STATUS:COMPLETED are read back as "2/2" through the CONCAT of Importance and Status.
		String[][] cases = {
			{"events", "VEVENT", "DTSTART:20261212T100000Z\r\nDTEND:20261212T110000Z\r\nLOCATION:Room 1\r\n",
				"CALMEZO_Events", "Location", "Room 1", "StartDate"},
			{"tasks", "VTODO", "DUE:20261213T170000Z\r\nPRIORITY:2\r\nSTATUS:COMPLETED\r\n",
				"CALMEZO_Tasks", "CONCAT(Importance, '/', Status)", "2/2", "DueDate"}};
		for (String[] c : cases) {
			DataFolderConnection fc = store.getFolder(c[0]).openDataFolderConnection();
			DataElement e = fc.createDataElement();
			e.setContent(vcal(c[1], "Review", c[2]).getBytes());
			String id = e.getId();
			assertEquals(vcal(c[1], "Review", c[2]), new String(fc.get(id).getContent()));
			String from = " FROM " + c[3];
			assertEquals("Review", row("SELECT Subject" + from, id), c[0]);
			assertEquals(c[5], row("SELECT " + c[4] + from, id), c[0]);
			assertNotNull(row("SELECT " + c[6] + from, id), c[0]);
			// The same extra lines are resubmitted, so only Subject changes and the checked
			// columns keep their values.
			fc.get(id).setContent(vcal(c[1], "Review 2", c[2]).getBytes());
			assertEquals("Review 2", row("SELECT Subject" + from, id), c[0]);
			assertEquals(c[5], row("SELECT " + c[4] + from, id), c[0]);
			assertEquals(vcal(c[1], "Review 2", c[2]), new String(fc.get(id).getContent()));
			fc.remove(id, true);
			assertThrows(InvalidElementIDException.class, () -> fc.get(id));
			fc.close();
		}
	}

	static long objects() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", "secret")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM CALMEZO_Objects");
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void contentThatDoesNotParseIsRefusedAndWritesNothing() throws Exception {
		DataFolderConnection contacts = store.getFolder("contacts").openDataFolderConnection();
		long before = objects();
		DataElement bad = contacts.createDataElement();
		// The card lacks END:VCARD. setContent throws, the element gets no id, and the
		// CALMEZO_Objects count stays unchanged.
		assertThrows(IOException.class, () -> bad.setContent("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\n".getBytes()));
		assertNull(bad.getId());
		assertEquals(before, objects());
		contacts.close();

		DataFolderConnection tasks = store.getFolder("tasks").openDataFolderConnection();
		DataElement task = tasks.createDataElement();
		String good = vcal("VTODO", "Keep", "PRIORITY:2\r\n");
		task.setContent(good.getBytes());
		String id = task.getId();
		// A truncated VTODO update throws. The Subject column and the stored content both keep the
		// earlier "Keep" version.
		assertThrows(IOException.class, () -> tasks.get(id).setContent(
			"BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\nSUMMARY:Lost\r\n".getBytes()));
		assertEquals("Keep", row("SELECT Subject FROM CALMEZO_Tasks", id));
		assertEquals(good, new String(tasks.get(id).getContent()));
		tasks.close();
	}

	@Test
	void addedChangedDeletedAgainstAnchors() throws Exception {
		DataFolderConnection fc = store.getFolder("contacts").openDataFolderConnection("anchors/remote");
		SyncAnchor a0 = new SyncAnchor();
		a0.markTime();
		// The 20 ms sleeps keep each write clearly on one side of a0 or a1. a and b are added
		// between the two anchors, then after a1 a is changed, b removed and c added.
		Thread.sleep(20);
		DataElement a = fc.createDataElement();
		a.setContent(vcard("A;A", "a@example.com", "1").getBytes());
		DataElement b = fc.createDataElement();
		b.setContent(vcard("B;B", "b@example.com", "2").getBytes());
		Thread.sleep(20);
		SyncAnchor a1 = new SyncAnchor();
		a1.markTime();
		fc.setLastSyncAnchor(a1);
		Thread.sleep(20);
		a.setContent(vcard("A;A2", "a@example.com", "1").getBytes());
		fc.remove(b.getId(), true);
		DataElement c = fc.createDataElement();
		c.setContent(vcard("C;C", "c@example.com", "3").getBytes());

		assertEquals(a1, fc.getLastSyncAnchor());
		SyncAnchor now = new SyncAnchor();
		// For the window from a1 to now, c counts as added, a as changed and b as deleted.
		assertEquals(Set.of(c.getId()), ids(fc.getAdded(a1, now)));
		assertEquals(Set.of(a.getId()), ids(fc.getChanged(a1, now)));
		assertEquals(Set.of(b.getId()), ids(fc.getDeletedIds(a1, now)));
		// A closed window [a0, a1): b was added in it but is deleted since.
		assertEquals(Set.of(a.getId()), ids(fc.getAdded(a0, a1)));
		assertEquals(Set.of(), ids(fc.getDeletedIds(a0, a1)));
		fc.close();
	}

	@Test
	void idMapIsKeptPerRemoteURI() throws Exception {
		// Two connections on one folder with different remote URIs keep separate maps. Mapping the
		// same id again replaces the earlier remote id, removeMap clears only its own connection's
		// entry, and dropMap clears the whole map of that connection.
		DataFolderConnection one = store.getFolder("contacts").openDataFolderConnection("remote/one");
		DataFolderConnection two = store.getFolder("contacts").openDataFolderConnection("remote/two");
		DataElement e = one.createDataElement();
		e.setContent(vcard("Map;Me", "map@example.com", "4").getBytes());
		String id = e.getId();
		one.map(id, "r1");
		two.map(id, "r2");
		one.map(id, "r1b");
		assertEquals("r1b", one.getRemoteId(id));
		assertEquals("r2", two.getRemoteId(id));
		assertEquals(id, two.getLocalId("r2"));
		assertNull(two.getLocalId("r1b"));
		assertEquals(id, one.getWithRemote("r1b").getId());
		one.removeMap(id);
		assertNull(one.getRemoteId(id));
		assertEquals("r2", two.getRemoteId(id));
		two.dropMap();
		assertNull(two.getLocalId("r2"));
		one.close();
		two.close();
	}

	@Test
	void wrongPasswordIsAnAuthenticationException() {
		store.setPassword("wrong");
		// The failure surfaces at getFolder, and the store is still closed by close() after the
		// test.
		assertThrows(AuthenticationException.class, () -> store.getFolder("contacts"));
	}
}
