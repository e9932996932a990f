/*
 * Tests the simjdbc data store against a real MariaDB server whose JDBC URL comes from a system
 * property. When the property is absent, setUp does nothing and each test is skipped by an
 * assumption. Otherwise the database is dropped, recreated and filled with the tables before one
 * store connection is opened and shared by all tests. Tests write items through the data store
 * API, then check both the content read back and the raw column values over a separate JDBC
 * connection. They also cover change windows, find queries and the ContactAccess and NoteAccess
 * helpers.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calmezo.SyncAnchor;
import com.calmezo.io.ContentType;
import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.TransientDataElement;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The simjdbc store on MariaDB: the URL comes from the system property calmezo.mariadb.url
 * (.ci/run starts the server and passes it); without it the tests are skipped.
 */
class SimJDBCStoreTest
{
	/**
	 * A JDBC URL, since DriverManager receives it; null means no server and every test is skipped.
	 */
	static final String URL = System.getProperty("calmezo.mariadb.url");
	static final String USER = "calmezo";
	/**
	 * Shared by all tests and closed once in tearDown, so the tests must not close it.
	 */
	static JDBCDataStoreConnection store;

	/** Empties the URL's database, runs "DatabaseTables create" and then the schema file. */
	static void setUpDatabase() throws Exception
	{
		// The database is dropped and recreated under the name the URL connects to, so each run
		// starts empty.
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
		{
			String db = c.getCatalog();
			st.execute("DROP DATABASE " + db);
			st.execute("CREATE DATABASE " + db);
		}
		DatabaseTables.main(new String[] { "create", "org.mariadb.jdbc.Driver", URL });
		String sql;
		try (InputStream in = DatabaseTables.class.getResourceAsStream("simjdbc-tables.sql"))
		{
			// Comment lines are removed first, so their text is never taken as SQL or split on a
			// ';' inside them.
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
		{
			// Statements are split on every ';', so none in the file may hold a ';' inside a
			// string literal; empty pieces, such as the one after the last ';', are skipped.
			for (String s : sql.split(";"))
				if (s.trim().length() > 0)
					st.execute(s);
		}
	}

	/**
	 * Prefixing "sdsc:sim" to a JDBC URL gives "sdsc:simjdbc:…", which selects this store and
	 * hands it the database URL.
	 */
	static JDBCDataStoreConnection open() throws Exception
	{
		JDBCDataStoreConnection s = (JDBCDataStoreConnection) Connector.open("sdsc:sim" + URL);
		s.setUsername(USER);
		s.setPassword(USER);
		return s;
	}

	@BeforeAll
	static void setUp() throws Exception
	{
		// Returning early leaves store null; tearDown checks for that.
		if (URL == null)
			return;
		setUpDatabase();
		store = open();
	}

	@BeforeEach
	void needsMariaDB()
	{
		// Runs before every test, so without a URL each test is reported as skipped rather than
		// failed.
		assumeTrue(URL != null, "calmezo.mariadb.url not set");
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		if (store != null)
			store.close();
	}

	/**
	 * Table and column are pasted into the SQL, so column may be an expression such as
	 * CONCAT(...). A missing row returns "no row" instead of throwing, which makes a failed
	 * assertion show it.
	 */
	static String column(String table, String column, String id) throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL);
			PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + table + " WHERE ObjectID = ?"))
		{
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : "no row";
		}
	}

	static String add(DataFolderConnection fc, String text) throws Exception
	{
		DataElement e = fc.createDataElement();
		e.setContent(text.getBytes(StandardCharsets.UTF_8));
		return e.getId();
	}

	/**
	 * A raw set holds element ids or whatever plain ids the iterator returns, and the iterator is
	 * closed once drained.
	 */
	static Set ids(DataSetIterator it) throws Exception
	{
		Set ids = new HashSet();
		while (it.hasNext())
		{
			Object o = it.next();
			ids.add(o instanceof DataElement ? ((DataElement) o).getId() : o);
		}
		it.close();
		return ids;
	}

	/**
	 * Builds a minimal version 2.1 vCard with a name, an internet email and a cell number, with
	 * CRLF line ends.
	 */
	static String vcard(String n, String email, String cell)
	{
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + n + "\r\nEMAIL;INTERNET:" + email + "\r\nTEL;CELL:" + cell + "\r\nEND:VCARD\r\n";
	}

	@Test
	void itemsOfEveryKindGoInAndComeBack() throws Exception
	{
		// Each row gives the folder, the content, the table, the column or expression to read and
		// the value expected there. For the to-do, PRIORITY 2 and STATUS IN-PROCESS come out of
		// CONCAT as "2/1".
		String[][] cases = {
			{ "contacts", vcard("Doe;John", "john@example.org", "+15550001"), "CALMEZO_Contacts", "LastName", "Doe" },
			{ "events", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Review\r\nDTSTART:20260105T100000Z\r\nDTEND:20260105T110000Z\r\nLOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "CALMEZO_Events", "Location", "Room 4" },
			{ "tasks", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\nSUMMARY:File report\r\nDUE:20260110T170000Z\r\nPRIORITY:2\r\nSTATUS:IN-PROCESS\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", "CALMEZO_Tasks", "CONCAT(Importance, '/', Status)", "2/1" },
			{ "notes", "Buy milk", "CALMEZO_Notes", "Subject", "Buy milk" },
			{ "vnotes", "BEGIN:VNOTE\r\nVERSION:1.1\r\nBODY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9 at 9\r\nEND:VNOTE\r\n", "CALMEZO_vNotes", "Subject", "Caf\u00e9 at 9" },
			{ "email", "Subject: hello\r\n\r\nbody", "CALMEZO_Email", "Subject", "Subject: hello\r\n\r\nbody" },
			{ "contacts", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Cell;Cid\r\nTEL;CELL;VOICE:+15550009\r\nEND:VCARD\r\n", "CALMEZO_Contacts", "MobileTelephoneNumber", "+15550009" },
			{ "vnotes", "BEGIN:VNOTE\r\nVERSION:1.1\r\nBODY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Folded =\r\nnote\r\nEND:VNOTE\r\n", "CALMEZO_vNotes", "Subject", "Folded note" },
			{ "vnotes", "BEGIN:VNOTE\r\nVERSION:1.1\r\nBODY:Last line", "CALMEZO_vNotes", "Subject", "Last line" },
		};
		for (String[] c : cases)
		{
			DataFolderConnection fc = store.getFolder(c[0]).openDataFolderConnection();
			String id = add(fc, c[1]);
			// The item's fields must land in the named column, not only in stored raw content.
			assertEquals(c[4], column(c[2], c[3], id), c[0]);
			// Content must come back byte for byte as written, including the folded note and the
			// note that lacks its END lines.
			assertEquals(c[1], new String(fc.get(id).getContent(), StandardCharsets.UTF_8), c[0]);
			assertTrue(ids(fc.elements()).contains(id), c[0]);
			// The item is removed so later tests that list or search the same tables don't see it.
			fc.remove(id, true);
			assertThrows(InvalidElementIDException.class, () -> fc.get(id), c[0]);
			fc.close();
		}
	}

	/**
	 * The pauses on both sides keep the anchor's time strictly between the changes made before and
	 * after it, even with a coarse clock.
	 */
	static SyncAnchor anchor() throws Exception
	{
		Thread.sleep(20);
		SyncAnchor a = new SyncAnchor();
		a.markTime();
		Thread.sleep(20);
		return a;
	}

	@Test
	void replacedContentUpdatesTheColumnsAndTheChangeWindow() throws Exception
	{
		// Opened with a remote name, which the anchor and id map calls at the end need.
		DataFolderConnection fc = store.getFolder("contacts").openDataFolderConnection("remote/contacts");
		SyncAnchor before = anchor();
		String id = add(fc, vcard("Roe;Jane", "jane@example.org", "+15550002"));
		SyncAnchor middle = anchor();
		DataElement e = fc.get(id);
		e.setContent(vcard("Roe-Smith;Jane", "jane@example.org", "+15550002").getBytes(StandardCharsets.UTF_8));
		// Replacing the content rewrites the columns too, not just the stored text.
		assertEquals("Roe-Smith", column("CALMEZO_Contacts", "LastName", id));
		// An unmarked new anchor closes each window here.
		assertTrue(ids(fc.getAdded(before, new SyncAnchor())).contains(id));
		// Created before middle, so from middle on it is changed but no longer added.
		assertFalse(ids(fc.getAdded(middle, new SyncAnchor())).contains(id));
		assertTrue(ids(fc.getChanged(middle, new SyncAnchor())).contains(id));
		fc.remove(id, true);
		// Removal is reported as a deletion after middle even though the element is gone.
		assertTrue(ids(fc.getDeletedIds(middle, new SyncAnchor())).contains(id));

		fc.setLastSyncAnchor(middle);
		// The anchor set last is the one kept, even when it is older than the one before.
		fc.setLastSyncAnchor(before);
		assertEquals(before, fc.getLastSyncAnchor());

		// Mapping still works for an element that was already removed.
		fc.map(id, "R-1");
		assertEquals(id, fc.getLocalId("R-1"));
		assertEquals("R-1", fc.getRemoteId(id));
		fc.close();
	}

	@Test
	void findQueryMatchesAContactByNameAndEmailAndAVNoteByItsBody() throws Exception
	{
		DataFolderConnection fc = store.getFolder("contacts").openDataFolderConnection();
		String a = add(fc, vcard("Finder;Ann", "ann@example.org", "+233 24 555 0199"));
		add(fc, vcard("Finder;Bob", "bob@example.org", "+15550004"));
		DataElement probe = fc.createDataElement();
		// A probe made with createDataElement is stored in the folder itself, so the query below
		// also returns its own id.
		probe.setContent(vcard("Finder;Ann", "ann.other@example.org", "+233 24 555 0199").getBytes(StandardCharsets.UTF_8));

		FindDataElementQuery q = (FindDataElementQuery) fc.createDataSetQuery(FindDataElementQuery.class);
		q.setDataElement(probe);
		// The probe's name and phone equal the first contact's while its email differs, and the
		// contact with the other first name is not returned.
		assertEquals(Set.of(a, probe.getId()), ids(q.execute()));
		fc.close();

		DataFolderConnection notes = store.getFolder("vnotes").openDataFolderConnection();
		// The body is quoted-printable with an escaped '='.
		String vnote = "BEGIN:VNOTE\r\nVERSION:1.1\r\nBODY;ENCODING=QUOTED-PRINTABLE:Find =3D me\r\nEND:VNOTE\r\n";
		String n = add(notes, vnote);
		// A detached probe needs its content type set, since no folder supplies one.
		TransientDataElement noteProbe = new TransientDataElement();
		noteProbe.setContentType(new ContentType("text/x-vnote"));
		noteProbe.setContent(vnote.getBytes());
		q = (FindDataElementQuery) notes.createDataSetQuery(FindDataElementQuery.class);
		q.setDataElement(noteProbe);
		// Only the note stored here has this body, so the result is that one id.
		assertEquals(Set.of(n), ids(q.execute()));
		notes.close();
	}

	@Test
	void contactAccessWritesFieldsAndReadsThemBack() throws Exception
	{
		// ContactAccess works on Hashtables keyed by its own constants rather than on vCards.
		ContactAccess access = new ContactAccess(store);
		Hashtable in = new Hashtable();
		in.put(ContactAccess.LastName, "Access");
		in.put(ContactAccess.FirstName, "Carl");
		in.put(ContactAccess.Prefix, "Dr.");
		in.put(ContactAccess.Suffix, "Jr.");
		in.put(ContactAccess.Company, "Calmezo");
		in.put(ContactAccess.HomeAddress, "1 Main St");
		in.put(ContactAccess.HomeCity, "Springfield");
		in.put(ContactAccess.WorkCity, "Shelbyville");
		in.put(ContactAccess.WorkAddress, "2 Side St");
		in.put(ContactAccess.MobileTelephoneNumber, "+15550005");
		in.put(ContactAccess.BusinessTelephoneNumber, "+15550006");
		in.put(ContactAccess.Email1Address, "carl@example.org");
		in.put(ContactAccess.Email2Address, "carl@home.example.org");
		in.put(ContactAccess.Notes, "likes tea");
		in.put(ContactAccess.BirthDay, new Date(80, 2, 15));
		// A table without an ObjectID entry makes a new contact.
		assertTrue(access.updateContact(in));

		String id = null;
		// The new contact's id is found by scanning the list for the last name set above.
		for (Object o : access.getContacts("lname", "ASC"))
			if ("Access".equals(((Hashtable) o).get(ContactAccess.LastName)))
				id = (String) ((Hashtable) o).get(ContactAccess.ObjectID);
		assertNotNull(id);
		Hashtable out = access.getContactItem(id);
		// Every field except the birthday comes back equal; the birthday returns as the Date's
		// milliseconds.
		for (Object k : in.keySet())
			if (!k.equals(ContactAccess.BirthDay))
				assertEquals(in.get(k), out.get(k), (String) k);
		assertEquals(((Date) in.get(ContactAccess.BirthDay)).getTime(), out.get(ContactAccess.BirthDay));

		// Written back as read (BirthDay now a Long), then changed.
		out.put(ContactAccess.HomeCity, "Capital City");
		// Keys left out of the table on update are cleared in the stored contact, as the check
		// below shows.
		out.remove(ContactAccess.Prefix);
		out.remove(ContactAccess.Suffix);
		assertTrue(access.updateContact(out));
		Hashtable again = access.getContactItem(id);
		assertEquals("Capital City", again.get(ContactAccess.HomeCity));
		assertFalse(again.containsKey(ContactAccess.Prefix) || again.containsKey(ContactAccess.Suffix), again.toString());
		assertEquals(out.get(ContactAccess.BirthDay), again.get(ContactAccess.BirthDay));
		DataFolderConnection fc = store.getFolder("contacts").openDataFolderConnection();
		String card = new String(fc.get(id).getContent(), StandardCharsets.UTF_8);
		fc.close();
		assertTrue(card.contains("FN:Carl Access"), card);
		// Both email addresses appear as separate EMAIL lines in the exported vCard, and FN is
		// built from first and last name.
		assertEquals(2, card.split("\nEMAIL").length - 1, card);

		access.deleteContact(id);
		// Delete only marks the object, so the item can still be read.
		assertTrue(access.getContactItem(id).size() > 0, "the row stays; only the object is marked deleted");
		// An update to a contact marked deleted fails.
		assertFalse(access.updateContact(out), "a deleted contact is not stored");
		for (Object o : access.getContacts(null, null))
			assertNotEquals(id, ((Hashtable) o).get(ContactAccess.ObjectID));
	}

	@Test
	void noteAccessWritesPlainAndVNotes() throws Exception
	{
		NoteAccess access = new NoteAccess(store);
		Hashtable note = new Hashtable();
		note.put(NoteAccess.Subject, "Call back");
		access.updatenote(note);
		note.put(NoteAccess.Subject, "Gr\u00fc\u00dfe = hello");
		access.updatevNote(note);

		// Plain notes and vNotes are listed separately by content type.
		Vector plain = access.getnotes(null, null, "text/plain");
		Vector vnotes = access.getnotes(null, null, "text/x-vnote");
		assertTrue(plain.stream().anyMatch(n -> "Call back".equals(((Hashtable) n).get(NoteAccess.Subject))), plain.toString());
		Hashtable v = (Hashtable) vnotes.stream().filter(n -> "Gr\u00fc\u00dfe = hello".equals(((Hashtable) n).get(NoteAccess.Subject))).findFirst().orElseThrow();
		// Reading a single vNote by its id gives the same table as the listing.
		assertEquals(v, access.getnoteItem((String) v.get(NoteAccess.ObjectID), "text/x-vnote"));
	}
}
