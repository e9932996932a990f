/*
 * Tests the poom data store end to end through Connector URLs: folder listing, then for each of
 * the contacts, calendar and tasks folders a create, read, change, find, map and delete cycle. The
 * remote id map lives under user.home. The class setup moves user.home into a temporary folder so
 * that map files never touch the real home, and it restores the old value afterwards. Each case
 * sets a sync anchor just before it writes, so the element it writes falls inside the added,
 * changed and deleted windows it then queries. The second test covers id lookups before mapping,
 * wrong vCalendar components and daylight-saving output.
 */
package com.calmezo.io.datastore.impl.poom;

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
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.TransientDataElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Pocket Outlook store on the in-memory Pocket Outlook behind the JACOB stand-in (stubs/com/jacob).
 */
class PocketOutlookStoreTest {

	/**
	 * Holds the real user.home so restoreHome can put it back once the class's tests end.
	 */
	static String home;
	static File mapHome;

	@BeforeAll
	static void pointIdMapperAtTestFolder() throws Exception {
		// PocketOutlookIdMapper keeps its files under user.home.
		home = System.getProperty("user.home");
		// A fresh temporary directory per run keeps id maps left by earlier runs out of these
		// assertions.
		mapHome = Files.createTempDirectory("poom-home").toFile();
		System.setProperty("user.home", mapHome.getPath());
	}

	@AfterAll
	static void restoreHome() {
		// user.home is JVM-wide, so it is reset here for any tests that run later in the same JVM.
		System.setProperty("user.home", home);
	}

	/**
	 * Collects ids from an iterator that yields either DataElement objects or plain id strings,
	 * such as getDeletedIds returns. It closes the iterator after the last element.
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

	/**
	 * Each expected line must be followed by CRLF, so it must end where a content line ends:
	 * "CATEGORIES:Work" matches "CATEGORIES:Work\r\n" but not "CATEGORIES:Work;Home\r\n".
	 */
	static void assertHas(String text, String... lines) {
		for (String line : lines)
			assertTrue(text.contains(line + "\r\n"), line + " missing in\n" + text);
	}

	/**
	 * Wraps one component in a version 1.0 vCalendar envelope; the given lines must each already
	 * end in CRLF.
	 */
	static String calendar(String component, String lines) {
		return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:" + component + "\r\n" + lines + "END:" + component + "\r\nEND:VCALENDAR\r\n";
	}

	// Times in UTC, which the store writes back in UTC whatever the local zone.
	static final String CONTACT = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane;;Dr.;\r\nFN:Jane Doe\r\nTEL;CELL:555-0101\r\n"
		+ "TEL;WORK:555-0202\r\nEMAIL;INTERNET;PREF:jane@example.org\r\nADR;HOME:;;1 Main St;Springfield;IL;62701;USA\r\n"
		+ "ORG:Acme;Sales\r\nEND:VCARD\r\n";
	/**
	 * The appointment carries a display alarm without a text, which the read-back check below
	 * expects to gain the summary.
	 */
	static final String EVENT = calendar("VEVENT", "SUMMARY:Review\r\nLOCATION:Room 1\r\nDTSTART:20060320T142200Z\r\n"
		+ "DTEND:20060320T153000Z\r\nCLASS:PRIVATE\r\nDESCRIPTION:quarterly\r\nDALARM:20060320T141200Z\r\n");
	/**
	 * The to-do lists two categories, so the change case can cut it to one and check the exact
	 * line.
	 */
	static final String TASK = calendar("VTODO", "SUMMARY:Report\r\nDTSTART:20060320T090000Z\r\nDUE:20060320T170000Z\r\n"
		+ "PRIORITY:1\r\nCATEGORIES:Work;Home\r\nCLASS:PRIVATE\r\nDALARM:20060320T084500Z\r\n");

	@Test
	void contactsAppointmentsTasksChangesIdMapAndFind() throws Exception {
		// Connector.open picks the store from the scheme; the profile parameter is passed and the
		// trailing empty ones are ignored.
		String url = "sdsc:poom://;profile=Device;;"; // the empty parameters are skipped
		DataStoreConnection store = (DataStoreConnection) Connector.open(url);
		// The map's order plays no part, since Map.equals compares entries only.
		Map<String, String> types = new LinkedHashMap<>();
		DataSetIterator folders = store.getFolders();
		while (folders.hasNext()) {
			DataFolder f = (DataFolder) folders.next();
			types.put(f.getURIName(), f.getContentType().getName() + " " + f.getContentType().getVersion());
		}
		assertEquals(Map.of("./contacts", "text/x-vcard 2.1", "./calendar", "text/x-vcalendar 1.0", "./tasks", "text/x-vcalendar 1.0"), types);

		// folder, content, changed content and a line of it read back, a probe that differs in its last search
		// criterion, lines read back
		String[][] cases = {
			{ "contacts", CONTACT, CONTACT.replace("555-0202", "555-0303"), "TEL;WORK:555-0303", CONTACT.replace("jane@", "j.doe@"),
				"N:Doe;Jane;;Dr.;", "TEL;CELL:555-0101", "TEL;WORK:555-0202", "EMAIL;PREF:jane@example.org",
				"ADR;HOME:;;1 Main St;Springfield;IL;62701;USA", "ORG:Acme;Sales" },
			{ "calendar", EVENT, EVENT.replace("DALARM:20060320T141200Z", "AALARM:20060320T140200Z;;;ding.wav"),
				"AALARM;WAVE:20060320T140200Z;;;ding.wav", EVENT.replace("Room 1", "Hall"),
				"SUMMARY:Review", "LOCATION:Room 1", "DTSTART:20060320T142200Z", "DTEND:20060320T153000Z", "CLASS:PRIVATE",
				"DESCRIPTION:quarterly", "DALARM:20060320T141200Z;;;Review" },
			{ "tasks", TASK, TASK.replace("Work;Home", "Work"), "CATEGORIES:Work", TASK.replace("PRIORITY:1", "PRIORITY:3"),
				"SUMMARY:Report", "DTSTART:20060320T090000Z", "DUE:20060320T170000Z", "PRIORITY:1", "CATEGORIES:Work;Home",
				"CLASS:PRIVATE", "DALARM:20060320T084500Z;;;Report" } };
		// Row layout: 0 folder name, 1 content, 2 changed content, 3 line expected after the
		// change, 4 find probe, 5 onward lines expected on the first read-back.
		for (String[] k : cases) {
			// The remote name keys both the stored sync anchor and the id map, which the reopen at
			// the end of the loop checks.
			DataFolderConnection c = store.getFolder(k[0]).openDataFolderConnection("remote://pc");
			SyncAnchor first = new SyncAnchor("a1");
			first.markTime();
			// The anchor is marked before the element exists, so its creation falls after it and
			// counts as added.
			c.setLastSyncAnchor(first);
			DataElement e = c.createDataElement();
			e.setContent(k[1].getBytes());
			String id = e.getId();
			// Expected lines are the store's own output and can differ from the input:
			// EMAIL;INTERNET;PREF comes back as EMAIL;PREF, and DALARM gains ";;;" plus the
			// summary.
			assertHas(new String(c.get(id).getContent()), List.of(k).subList(5, k.length).toArray(new String[0]));
			assertEquals(List.of(id), ids(c.getAdded(first, null)), k[0]);
			// A new element is reported as added only, not also as changed.
			assertEquals(List.of(), ids(c.getChanged(first, null)), k[0]);

			SyncAnchor second = new SyncAnchor("a2");
			second.markTime();
			c.setLastSyncAnchor(second);
			// Replacing the content after the second anchor is what must make it show up as
			// changed below.
			c.get(id).setContent(k[2].getBytes());
			assertHas(new String(c.get(id).getContent()), k[3]);
			assertEquals(List.of(), ids(c.getAdded(second, null)), k[0]);
			assertEquals(List.of(id), ids(c.getChanged(second, null)), k[0] + ": the content's checksum changed");

			// The probe is a detached element that only carries a content type and content.
			TransientDataElement probe = new TransientDataElement();
			probe.setContentType(store.getFolder(k[0]).getContentType());
			probe.setContent(k[4].getBytes());
			FindDataElementQuery q = (FindDataElementQuery) c.createDataSetQuery(FindDataElementQuery.class);
			q.setDataElement(probe);
			// The probe's content differs from the stored element's in one field, yet the query
			// still returns the stored element.
			assertEquals(List.of(id), ids(q.execute()), k[0]);
			q.close();

			// The mapping is made before the delete, so it must survive the element's removal.
			c.map(id, "r-" + k[0]);
			c.get(id).remove();
			assertThrows(InvalidElementIDException.class, () -> c.get(id), k[0]);
			// Deletion since the second anchor is reported by id even though the element itself
			// can no longer be fetched.
			assertEquals(List.of(id), ids(c.getDeletedIds(second, null)), k[0]);
			c.close();

			// A "./" prefix names the same folder as the bare name, and the new connection must
			// see what the closed one saved.
			DataFolderConnection again = store.getFolder("./" + k[0]).openDataFolderConnection("remote://pc");
			assertEquals("r-" + k[0], again.getRemoteId(id));
			assertEquals(id, again.getLocalId("r-" + k[0]));
			assertEquals(second, again.getLastSyncAnchor());
			again.close();
		}
		// Only the three folders listed above exist, so any other name is refused.
		assertThrows(DataFolderNotFoundException.class, () -> store.getFolder("inbox"));
		store.close();
		// The store created its id map directory under the redirected home.
		assertTrue(new File(mapHome, ".calmezo/poomIdMapper").isDirectory());
	}

	@Test
	void lookupBeforeMapWrongComponentsAndDaylight() throws Exception {
		DataStoreConnection store = (DataStoreConnection) Connector.open("sdsc:poom://;profile=Device");
		DataFolderConnection c = store.getFolder("calendar").openDataFolderConnection("remote://lookup");
		// The default zone is JVM-wide, so it is changed only around the write and read and put
		// back in finally even if an assertion fails.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		DataElement e;
		try {
			e = c.createDataElement();
			e.setContent(EVENT.getBytes());
			String text = new String(c.get(e.getId()).getContent());
			// With a zone that has daylight saving, the exported vCalendar carries a DAYLIGHT
			// property with that zone's summer offset.
			assertTrue(text.contains("\r\nDAYLIGHT:TRUE;-04;2006"), text);
		} finally {
			TimeZone.setDefault(zone);
		}
		// An unknown remote id yields null rather than an exception.
		assertNull(c.getLocalId("r-new"));
		c.map(e.getId(), "r-new");
		// The null lookup before must not be remembered; the mapping made afterwards has to be
		// found.
		assertEquals(e.getId(), c.getLocalId("r-new"), "mapped after the first lookup");
		// A calendar folder accepts VEVENT content only, so VTODO content fails in setContent.
		assertThrows(DataStoreException.class, () -> c.createDataElement().setContent(TASK.getBytes()), "a to-do is no appointment");
		c.get(e.getId()).remove();
		c.close();
		DataFolderConnection t = store.getFolder("tasks").openDataFolderConnection("remote://lookup");
		assertThrows(DataStoreException.class, () -> t.createDataElement().setContent(EVENT.getBytes()), "an event is no to-do");
		t.close();
		store.close();
	}
}
