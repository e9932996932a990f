/*
 * Tests the aggregate store. It shows folders built from the folders of a wrapped JDBC store on an
 * H2 database, as an XML configuration file lays out. An element put into an aggregate folder
 * lands in the wrapped folder whose pattern matches its content; in the example configuration,
 * VTODO goes to tasks and everything else to events. The tests cover reading that configuration
 * and writing it back, and id maps and anchors passed to every wrapped connection. They also cover
 * moving an element when its content changes kind, and the error a bad pattern class gives.
 */
package com.calmezo.io.datastore.impl.aggregate;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.SyncAnchor;
import com.calmezo.io.Connector;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.impl.jdbc.DatabaseTables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AggregateDataStoreTest {

	static final String REMOTE = "http://127.0.0.1/sync";
	static final String TODO = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\nSUMMARY:pay\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";
	static final String EVENT = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:meet\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	static Set names(DataSetIterator it) throws IOException {
		Set names = new HashSet();
		while (it.hasNext()) {
			names.add(((DataFolder) it.next()).getName());
		}
		return names;
	}

	static Set contents(DataSetIterator it) throws IOException {
		Set contents = new HashSet();
		while (it.hasNext()) {
			contents.add(new String(((DataElement) it.next()).getContent()));
		}
		return contents;
	}

	// The wrapped jdbc store numbers the elements of all its folders from one table.
	static String store(File dir, File config) throws Exception {
		// The H2 file is named after the config file, so each configuration gets its own database;
		// good.xml and bad.xml in one test use two databases.
		String db = "jdbc:h2:" + new File(dir, config.getName()).getAbsolutePath();
		DatabaseTables.main(new String[] {"create", "org.h2.Driver", db, "sa", "secret"});
		// The aggregate URL holds the config path, a semicolon, then the wrapped store's full URL,
		// here sdsc:jdbc:h2: followed by the file path.
		return "sdsc:aggregate://" + config + ";sdsc:" + db;
	}

	/**
	 * Every store is opened with the same user and password that DatabaseTables was given.
	 */
	static <T extends DataStoreConnection> T open(String url) throws IOException {
		T store = (T) Connector.open(url);
		store.setUsername("sa");
		store.setPassword("secret");
		return store;
	}

	@Test
	void exampleConfigJoinsTwoJdbcFoldersAndWritesItselfBack(@TempDir File dir) throws Exception {
		File config = new File(dir, "aggregate.xml");
		try (InputStream in = getClass().getResourceAsStream("/aggregate-example.xml")) {
			Files.copy(in, config.toPath());
		}
		String url = store(dir, config);
		AggregateDataStoreConnection store = open(url);
		// The example yields two folders, of which only organizer holds vCalendar; the wrapped
		// tasks folder is not reachable under its own name.
		assertEquals(Set.of("organizer", "contacts"), names(store.getFolders()));
		assertEquals(Set.of("organizer"), names(store.getFolders(new ContentType("text/x-vcalendar"))));
		assertThrows(DataFolderNotFoundException.class, () -> store.getFolder("./tasks"));
		DataFolder organizer = store.getFolder("./organizer");
		// The folder reports the aggregate connection, not the wrapped one, as its store.
		assertSame(store, organizer.getDataStoreConnection());

		DataFolderConnection c = organizer.openDataFolderConnection(REMOTE);
		DataElement todo = c.createDataElement();
		todo.setContent(TODO.getBytes());
		DataElement event = c.createDataElement();
		event.setContent(EVENT.getBytes());
		assertEquals(EVENT, new String(c.get(event.getId()).getContent()));
		DataStoreConnection jdbc = store.getWrappedDataStoreConnection();
		assertEquals(Set.of(TODO), contents(jdbc.getFolder("tasks").openDataFolderConnection(REMOTE).elements()));
		assertEquals(Set.of(EVENT), contents(jdbc.getFolder("events").openDataFolderConnection(REMOTE).elements()));
		assertEquals(Set.of(TODO, EVENT), contents(c.elements()));
		assertEquals(Set.of(TODO, EVENT), contents(c.getAdded(new SyncAnchor(), new SyncAnchor())));

		c.map(todo.getId(), "R7");
		SyncAnchor anchor = new SyncAnchor();
		c.setLastSyncAnchor(anchor);
		// map and setLastSyncAnchor on the aggregate connection reach every wrapped connection,
		// and the aggregate reads both back.
		for (DataFolderConnection wrapped : ((AggregateDataFolderConnection) c).getWrappedDataFolderConnections()) {
			assertEquals("R7", wrapped.getRemoteId(todo.getId()));
			assertEquals(anchor, wrapped.getLastSyncAnchor());
		}
		assertEquals(todo.getId(), c.getLocalId("R7"));
		assertEquals(anchor, c.getLastSyncAnchor());
		c.close();

		// write saves the configuration to its file. Reopening from that file must give the same
		// folders and patterns in order: a SimplePattern on VTODO for tasks, then an
		// AlwaysMatchPattern for events. The anchor set earlier must also come back.
		store.write();
		store.close();
		String written = Files.readString(config.toPath());
		AggregateDataStoreConnection again = open(url);
		assertEquals(Set.of("organizer", "contacts"), names(again.getFolders()), written);
		assertThrows(DataFolderNotFoundException.class, () -> again.getFolder("events"));
		AggregateDataFolder folder = (AggregateDataFolder) again.getFolder("organizer");
		DataElementPattern[] patterns = folder.getDataElementSplitter().getPatterns();
		assertEquals("./tasks", patterns[0].getDataFolderURI());
		assertEquals("VTODO", ((SimplePattern) patterns[0]).getPattern());
		assertEquals("./events", patterns[1].getDataFolderURI());
		assertTrue(patterns[1] instanceof AlwaysMatchPattern, written);
		assertEquals(anchor, folder.openDataFolderConnection(REMOTE).getLastSyncAnchor());
		again.close();
	}

	@Test
	void settingContentAgainUpdatesOrMovesTheOneStoredElement(@TempDir File dir) throws Exception {
		File config = new File(dir, "aggregate.xml");
		try (InputStream in = getClass().getResourceAsStream("/aggregate-example.xml")) {
			Files.copy(in, config.toPath());
		}
		AggregateDataStoreConnection store = open(store(dir, config));
		DataFolderConnection c = store.getFolder("./organizer").openDataFolderConnection(REMOTE);
		DataStoreConnection jdbc = store.getWrappedDataStoreConnection();
		String todo2 = TODO.replace("pay", "pay rent");

		DataElement e = c.createDataElement();
		e.setContent(TODO.getBytes());
		e.setContent(todo2.getBytes());
		assertEquals(Set.of(todo2), contents(jdbc.getFolder("tasks").openDataFolderConnection(REMOTE).elements()));
		e.setContent(EVENT.getBytes());
		assertEquals(Set.of(), contents(jdbc.getFolder("tasks").openDataFolderConnection(REMOTE).elements()));
		assertEquals(Set.of(EVENT), contents(c.elements()));
		store.close();
	}

	@Test
	void badConfigurationIsReportedEvenAfterAnotherConfigWasRead(@TempDir File dir) throws Exception {
		File good = new File(dir, "good.xml");
		// A config holding just a blocked folder shows every wrapped folder except ./tasks, under
		// their own names.
		Files.writeString(good.toPath(), "<aggregate><blocked-folder><uri>./tasks</uri></blocked-folder></aggregate>");
		DataStoreConnection store = open(store(dir, good));
		assertEquals(Set.of("contacts", "events"), names(store.getFolders()));
		store.close();

		File bad = new File(dir, "bad.xml");
		Files.writeString(bad.toPath(), "<aggregate><aggregate-folder><name>x</name><uri>./x</uri><wrapped-folders>"
				+ "<wrapped-folder><uri>./tasks</uri><pattern class=\"no.such.Pattern\"/></wrapped-folder>"
				+ "</wrapped-folders></aggregate-folder></aggregate>");
		// Opening with a pattern class that does not exist succeeds. The error comes from
		// getFolder as an IOException whose message names the pattern, even though a valid config
		// was read earlier in the same run.
		DataStoreConnection badStore = open(store(dir, bad));
		IOException e = assertThrows(IOException.class, () -> badStore.getFolder("./x"));
		assertTrue(e.getMessage().contains("pattern"), e.getMessage());
	}
}
