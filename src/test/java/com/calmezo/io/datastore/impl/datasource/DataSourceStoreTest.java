/*
 * Checks that the datasource store reaches its database through a data source bound in JNDI rather
 * than through a driver URL. The tables are created first over the plain URL, the same H2 database
 * is bound under a JNDI name, and the store URL names only that binding. One contact then goes
 * through create, read and remove.
 */
package com.calmezo.io.datastore.impl.datasource;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.Connector;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.impl.jdbc.DatabaseTables;

import java.nio.file.Path;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSourceStoreTest {
	@TempDir
	Path dir;

	@Test
	void contactThroughJndiDataSource() throws Exception {
		String url = "jdbc:h2:" + dir.resolve("ds").toAbsolutePath();
		// The tables must exist before the store opens a folder, so they are created in the same
		// file database the data source points at.
		DatabaseTables.main(new String[] {"create", "org.h2.Driver", url, "sa", "secret"});
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL(url);
		h2.setUser("sa");
		h2.setPassword("secret");
		InitialContext context = new InitialContext();
		// The jdbc subcontext must exist before the two-part name below can be bound.
		context.createSubcontext("jdbc");
		context.bind("jdbc/sync", h2);

		DataStoreConnection store = (DataStoreConnection) Connector.open("sdsc:datasource:jdbc/sync");
		DataFolderConnection fc = store.getFolder("contacts").openDataFolderConnection("sa", "secret");
		String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\nEMAIL:john@example.com\r\nEND:VCARD\r\n";
		DataElement e = fc.createDataElement();
		e.setContent(card.getBytes());
		String id = e.getId();
		assertEquals(card, new String(fc.get(id).getContent()));
		fc.remove(id, true);
		// After a hard remove, get on the old id must throw rather than return an empty element.
		assertThrows(InvalidElementIDException.class, () -> fc.get(id));
		store.close();
	}
}
