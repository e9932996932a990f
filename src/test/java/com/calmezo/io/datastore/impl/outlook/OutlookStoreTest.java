/*
 * Runs the store opened by URL against an in-memory backend. It checks folder discovery, vCard and
 * vCalendar round trips, change sets measured from sync anchors, the find query, and id maps that
 * persist across a reopen. The id mapper keeps its files under user.home, so user.home points at a
 * temporary directory before any test and is restored after all of them. Each test opens and
 * closes its own store and connections.
 */
package com.calmezo.io.datastore.impl.outlook;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.ContentType;
import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.TransientDataElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Outlook store on the in-memory Outlook behind the JACOB stand-in (stubs/com/jacob).
 */
class OutlookStoreTest {

	static final String URL = "sdsc:outlook://;profile=Outlook;;"; // the empty parameters are skipped
	/**
	 * getFolder accepts this path both with and without a leading "./".
	 */
	static final String FOLDERS = "Outlook/Personal Folders/";
	static String home;
	static File mapHome;

	@BeforeAll
	static void pointIdMapperAtTestFolder() throws Exception {
		// OutlookIdMapper keeps its files under user.home.
		home = System.getProperty("user.home");
		// The last assertion of the first test checks that .calmezo/OutlookIdMapper was created
		// under this directory.
		mapHome = Files.createTempDirectory("outlook-home").toFile();
		System.setProperty("user.home", mapHome.getPath());
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", home);
	}

	/**
	 * Keeps iteration order and closes the iterator, so list comparisons check order too.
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

	static String add(DataFolderConnection c, String content) throws Exception {
		DataElement e = c.createDataElement();
		e.setContent(content.getBytes());
		return e.getId();
	}

	static String text(DataFolderConnection c, String id) throws Exception {
		return new String(c.get(id).getContent());
	}

	/**
	 * Each expected line must be followed by CRLF, so a stored value running on past the expected
	 * text fails to match.
	 */
	static void assertHas(String text, String... lines) {
		for (String line : lines)
			assertTrue(text.contains(line + "\r\n"), line + " missing in\n" + text);
	}

	/**
	 * EMAIL;INTERNET;PREF comes back as EMAIL;PREF, as the first test asserts.
	 */
	static final String CONTACT = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane;;Dr.;\r\nFN:Jane Doe\r\n"
		+ "TEL;CELL:555-0101\r\nTEL;WORK:555-0202\r\nEMAIL;INTERNET;PREF:jane@example.org\r\n"
		+ "ADR;HOME:;;1 Main St;Springfield;IL;62701;USA\r\nORG:Acme;Sales\r\nBDAY:19700405\r\nEND:VCARD\r\n";

	static String calendar(String component, String lines) {
		return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:" + component + "\r\n" + lines + "END:" + component + "\r\nEND:VCALENDAR\r\n";
	}

	@Test
	void foldersContactChangesIdMapAndFind() throws Exception {
		DataStoreConnection store = (DataStoreConnection) Connector.open(URL);
		Map<String, String> types = new TreeMap<>();
		DataSetIterator folders = store.getFolders();
		while (folders.hasNext()) {
			DataFolder f = (DataFolder) folders.next();
			types.put(f.getURIName(), f.getContentType().getName() + " " + f.getContentType().getVersion());
		}
		String p = "./" + FOLDERS;
		// URI names carry a "./" prefix, the notes folder has a null version, and mail folders are
		// not listed.
		assertEquals(Map.of(p + "Calendar", "text/x-vcalendar 1.0", p + "Contacts", "text/x-vcard 2.1",
			p + "Notes", "text/plain null", p + "Tasks", "text/x-vcalendar 1.0"), types, "mail folders are left out");
		List<String> calendars = new ArrayList<>();
		// Filtering on type and version returns the two vCalendar folders in the order Calendar,
		// Tasks.
		folders = store.getFolders(new ContentType("text/x-vcalendar", "1.0"));
		while (folders.hasNext()) calendars.add(((DataFolder) folders.next()).getName());
		assertEquals(List.of("Calendar", "Tasks"), calendars);

		DataFolderConnection c = store.getFolder(FOLDERS + "Contacts").openDataFolderConnection("remote://pda");
		// The anchor is set before the add, so the new contact counts as added after it, not as
		// changed.
		SyncAnchor first = new SyncAnchor("r-1");
		first.markTime();
		c.setLastSyncAnchor(first);
		String id = add(c, CONTACT);
		assertHas(text(c, id), "N:Doe;Jane;;Dr.;", "FN:Jane Doe", "TEL;CELL:555-0101", "TEL;WORK:555-0202",
			"EMAIL;PREF:jane@example.org", "ADR;HOME:;;1 Main St;Springfield;IL;62701;USA", "ORG:Acme;Sales", "BDAY:19700405");
		assertEquals(List.of(id), ids(c.getAdded(first, null)));
		assertEquals(List.of(), ids(c.getChanged(first, null)), "a new contact is added, not changed");

		SyncAnchor second = new SyncAnchor("r-2");
		second.markTime();
		c.setLastSyncAnchor(second);
		Thread.sleep(5);
		c.get(id).setContent(CONTACT.replace("555-0101", "555-0999").getBytes());
		assertHas(text(c, id), "TEL;CELL:555-0999");
		assertEquals(List.of(), ids(c.getAdded(second, null)));
		assertEquals(List.of(id), ids(c.getChanged(second, null)), "changed within the second of the anchor");

		TransientDataElement probe = new TransientDataElement();
		probe.setContentType(new ContentType("text/x-vcard", "2.1"));
		// The probe's phone differs and its name differs in case, yet the contact is still found
		// by name.
		probe.setContent("BEGIN:VCARD\r\nVERSION:2.1\r\nN:doe;jane\r\nTEL;CELL:555-0000\r\nEND:VCARD\r\n".getBytes());
		FindDataElementQuery q = (FindDataElementQuery) c.createDataSetQuery(FindDataElementQuery.class);
		q.setDataElement(probe);
		assertEquals(List.of(id), ids(q.execute()), "found on name once the phone doesn't match");
		// A probe with only a surname gives one criterion, and the query then returns nothing.
		probe.setContent("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;\r\nEND:VCARD\r\n".getBytes());
		assertEquals(List.of(), ids(q.execute()), "one criterion runs no query");
		q.close();

		c.map(id, "r1");
		// A plain remove lists the id among deleted ids. After the reopen, its map entry still
		// resolves while elements() no longer lists it.
		c.get(id).remove();
		assertEquals(List.of(id), ids(c.getDeletedIds(second, null)));
		c.close();
		store.close();
		// Closing a store a second time throws IOException.
		assertThrows(IOException.class, store::close);

		store = (DataStoreConnection) Connector.open(URL);
		c = store.getFolder("./" + FOLDERS + "Contacts").openDataFolderConnection("remote://pda");
		assertEquals("r1", c.getRemoteId(id));
		assertEquals(id, c.getLocalId("r1"));
		assertEquals(second, c.getLastSyncAnchor());
		assertFalse(ids(c.elements()).contains(id));
		c.close();
		store.close();
		assertTrue(new File(mapHome, ".calmezo/OutlookIdMapper").isDirectory());
	}

	@Test
	void appointmentRecurringTasksAndNote() throws Exception {
		DataStoreConnection store = (DataStoreConnection) Connector.open(URL);
		DataFolderConnection a = store.getFolder(FOLDERS + "Calendar").openDataFolderConnection("remote://pda");
		String event = calendar("VEVENT", "SUMMARY:Review\r\nLOCATION:Room 1\r\nDTSTART:20060320T142200\r\nDTEND:20060320T153000\r\n"
			+ "CATEGORIES:Work;Travel\r\nCLASS:CONFIDENTIAL\r\nDESCRIPTION:quarterly\r\nDALARM:20060320T141200\r\nRRULE:W1 TU TH #6\r\n");
		String eventId = add(a, event);
		// Read back, the event gains a UID line equal to its element id, and the DALARM gains
		// ";;;Review" taken from the summary.
		assertHas(text(a, eventId), "UID:" + eventId, "SUMMARY:Review", "LOCATION:Room 1", "DTSTART:20060320T142200", "DTEND:20060320T153000",
			"CATEGORIES:Work;Travel", "CLASS:CONFIDENTIAL", "DESCRIPTION:quarterly", "DALARM:20060320T141200;;;Review", "RRULE:W1 TU TH #6");
		a.get(eventId).setContent(event.replace("Review", "Audit").replace("DALARM:20060320T141200", "AALARM:20060320T135200;;;bell.wav").getBytes());
		assertHas(text(a, eventId), "SUMMARY:Audit", "AALARM:20060320T135200;;;bell.wav");
		// After a hard delete, get throws, since the element is gone from Deleted Items as well.
		a.get(eventId).remove(true);
		assertThrows(InvalidElementIDException.class, () -> a.get(eventId), "a hard delete empties Deleted Items too");
		a.close();

		DataFolderConnection t = store.getFolder(FOLDERS + "Tasks").openDataFolderConnection("remote://pda");
		String task = "SUMMARY:Report\r\nDTSTART:20060320T090000\r\nDUE:20060320T170000\r\nPRIORITY:1\r\nSTATUS:IN PROGRESS\r\n"
			+ "CLASS:PRIVATE\r\nRRULE:W1 MO WE #5\r\nDALARM:20060320T084500\r\n";
		String id = add(t, calendar("VTODO", task));
		assertHas(text(t, id), "SUMMARY:Report", "DTSTART:20060320T090000", "DUE:20060320T170000", "PRIORITY:1",
			"STATUS:IN PROGRESS", "CLASS:PRIVATE", "RRULE:W1 MO WE #5", "DALARM:20060320T084500;;;Report");
		// Each recurrence rule form must come back unchanged after an update.
		for (String rule : List.of("D2 #10", "MP1 1- FR #0", "MD2 15 20061231T000000Z", "YM1 6 #3")) {
			t.get(id).setContent(calendar("VTODO", task.replace("W1 MO WE #5", rule)).getBytes());
			assertHas(text(t, id), "RRULE:" + rule);
		}
		t.get(id).remove();
		assertFalse(ids(t.elements()).contains(id));
		t.close();

		DataFolderConnection n = store.getFolder(FOLDERS + "Notes").openDataFolderConnection("remote://pda");
		id = add(n, "Buy milk");
		assertEquals("Buy milk", text(n, id));
		n.close();

		assertThrows(DataFolderNotFoundException.class, () -> store.getFolder(FOLDERS + "Archive"));
		store.close();
		assertThrows(IllegalArgumentException.class, () -> new OutlookConnection("poom://"));
	}

	@Test
	void remoteIdMappedAfterALookupAndCardWithoutName() throws Exception {
		DataStoreConnection store = (DataStoreConnection) Connector.open(URL);
		DataFolderConnection n = store.getFolder(FOLDERS + "Notes").openDataFolderConnection("remote://lookup");
		String id = add(n, "Call back");
		// The remote id resolves to nothing before map, and to the note's id right after it.
		assertNull(n.getLocalId("n1"));
		n.map(id, "n1");
		assertEquals(id, n.getLocalId("n1"), "mapped after the first lookup");
		n.get(id).remove(true);
		n.close();

		DataFolderConnection c = store.getFolder(FOLDERS + "Contacts").openDataFolderConnection("remote://lookup");
		id = add(c, CONTACT.replace("Doe;Jane", "Roe;Rita").replace("Jane Doe", "Rita Roe"));
		TransientDataElement probe = new TransientDataElement();
		probe.setContentType(new ContentType("text/x-vcard", "2.1"));
		// The probe has no N line; its phone and e-mail match the stored card, which is found even
		// though its name was changed.
		probe.setContent("BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;CELL:555-0101\r\nEMAIL;INTERNET:jane@example.org\r\nEND:VCARD\r\n".getBytes());
		FindDataElementQuery q = (FindDataElementQuery) c.createDataSetQuery(FindDataElementQuery.class);
		q.setDataElement(probe);
		assertEquals(List.of(id), ids(q.execute()), "a card without N is found by phone and e-mail");
		q.close();
		c.get(id).remove(true);
		c.close();
		store.close();
	}
}
