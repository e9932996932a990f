/*
 * Opens a text store in a fresh temporary folder and hands its contacts folder connection to a
 * StoreVCardHandler registered on a standalone server. One client connection then posts each vCard
 * and reads the reply before the next is posted. After the client closes and the server stops,
 * main lists the folder through the same connection the handler wrote to, so the printed ids match
 * the ones the client received.
 */
package com.calmezo.example;

import com.calmezo.io.Connector;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.server.DocumentHandler;
import com.calmezo.io.server.StandaloneDocumentServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The README example: an http document server whose handler stores each posted vCard in an
 * sdsc:text: store and answers with the new element's id; a client posts two vCards.
 * Argument: the server's port (default 8088).
 */
public class VCardServerExample {
	/** The application's handler: stores the posted vCard, answers with its id. */
	public static class StoreVCardHandler extends DocumentHandler {
		/**
		 * The one folder connection every request writes through; the handler never closes it, and
		 * main reads it after the server stops.
		 */
		private final DataFolderConnection contacts;

		public StoreVCardHandler(DataFolderConnection contacts) {
			this.contacts = contacts;
		}

		public void handleConnection(DocumentConnection connection) throws IOException {
			// The posted bytes, read whole, become the content of a new element in the folder; the
			// reply carries that element's id.
			DataElement element = contacts.createDataElement();
			element.setContent(connection.getDocument().getInputStream().readAllBytes());
			OutputStream out = connection.createDocument("id", "text/plain").getOutputStream();
			out.write(element.getId().getBytes());
			out.close();
		}
	}

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "8088";
		String dir = Files.createTempDirectory("vcard-store").toString();
		DataStoreConnection store = (DataStoreConnection) Connector.open("sdsc:text://" + dir);
		DataFolderConnection contacts = store.getFolder("contacts").openDataFolderConnection();
		StandaloneDocumentServer server = new StandaloneDocumentServer("http://:" + port);
		server.addHandler(new StoreVCardHandler(contacts));

		// The client writes each vCard to a document it creates and closes, then reads the
		// server's answer through getDocument before the next loop turn.
		DocumentConnection client = (DocumentConnection) Connector.open("http://localhost:" + port + "/");
		for (String name : new String[] { "Doe;John", "Roe;Jane" }) {
			OutputStream out = client.createDocument("contacts", "text/x-vcard").getOutputStream();
			// vCard 2.1 lines end in CRLF; N holds the last name and the first name separated by a
			// semicolon, as in Doe;John.
			out.write(("BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + "\r\nEND:VCARD\r\n").getBytes());
			out.close();
			System.out.println("posted " + name + ", id " + new String(client.getDocument().getInputStream().readAllBytes()));
		}
		client.close();
		server.stop();

		System.out.println("contacts in " + dir + ":");
		DataSetIterator elements = contacts.elements();
		while (elements.hasNext()) {
			DataElement e = (DataElement) elements.next();
			// CRLFs become spaces so each stored vCard prints on one line.
			System.out.println("  " + e.getId() + ": " + new String(e.getContent()).replace("\r\n", " "));
		}
	}
}
