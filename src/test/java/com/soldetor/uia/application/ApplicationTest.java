/*
 * Checks that application config survives a save and reload through a file in a fresh directory,
 * and that DataTranslator applies listeners per data type. The config test builds a server/url
 * node, saves it, then reads it back through a second application by relative and absolute paths.
 */
package com.soldetor.uia.application;

import static org.junit.jupiter.api.Assertions.*;

import com.soldetor.uia.datastore.DataElement;
import com.soldetor.uia.datastore.DataTranslationListener;
import com.soldetor.uia.datastore.DataTranslator;

import java.io.File;

import org.junit.jupiter.api.Test;

class ApplicationTest {

	@Test
	void configIsLoadedChangedSavedAndReadBack() throws Exception {
		File dir = new File("target/config-" + System.nanoTime());
		dir.mkdirs();
		// The property is set for the whole JVM and stays set, so the second application below
		// finds the saved file in the same directory.
		System.setProperty("calmezo.config.dir", dir.getPath());
		Config config = new AbstractApplication("com.example.App", "test") {}.getConfig();
		Config server = config.createConfig("server");
		config.addChild(server);
		config.addChild(server); // adding a child again keeps it
		assertSame(server, config.getChild("server"));
		Config url = server.createConfig("url");
		server.addChild(url);
		// The value holds a colon, slashes, a query and a newline, so the reload checks that these
		// come back unchanged.
		url.setValue("http://host:8080/sync?a=b\nc");
		url.save();
		assertTrue(new File(dir, "com.example.App.config").exists());

		Config again = new AbstractApplication("com.example.App", "test") {}.getConfig();
		assertEquals("http://host:8080/sync?a=b\nc", again.getValue("server/url"));
		assertEquals("http://host:8080/sync?a=b\nc", again.getConfig("/server/url").getValue());
		assertNull(again.getConfig("server/none"));
		assertThrows(IllegalArgumentException.class, () -> new AbstractApplication() {}.getConfig());
	}

	@Test
	void translatorRunsListenersInOrder() {
		DataTranslator translator = new DataTranslator();
		translator.addIncomingTranslationListener("vcard", listener("1"));
		translator.addIncomingTranslationListener("vcard", listener("2"));
		translator.addOutgoingTranslationListener("vcard", listener("3"));
		// Incoming listeners run in the order added: "x" gets "1" then "2", giving "x12"; the
		// outgoing listener is kept apart and gives "x3".
		assertEquals("x12", translator.translateIncoming("vcard", new DataElement("x")).getText());
		assertEquals("x3", translator.translateOutgoing("vcard", new DataElement("x")).getText());
		assertEquals("x", translator.translateIncoming("other", new DataElement("x")).getText());
	}

	private static DataTranslationListener listener(String mark) {
		return new DataTranslationListener() {
			public DataElement translateIncoming(DataElement data) {
				return new DataElement(data.getText() + mark);
			}

			public DataElement translateOutgoing(DataElement data) {
				// Reusing the incoming step makes both directions append the same mark.
				return translateIncoming(data);
			}
		};
	}
}
