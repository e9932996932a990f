/*
 * Tests UserAccess against MariaDB together with a GreenMail SMTP server on a free local port,
 * reusing the database setup and store opening of SimJDBCStoreTest. Adding a user must create a
 * database account, mail its generated password and store that password in the caller's table. A
 * login with that password is then checked over JDBC. Further steps cover a refused admin
 * password, a taken user name, updates, listing, and a mail failure that leaves no account behind.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calmezo.io.Connector;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** UserAccess on MariaDB, mailing through a local SMTP server on 127.0.0.1. */
class UserAccessTest
{
	static GreenMail smtp;
	static JDBCDataStoreConnection store;
	static final String SERVER = SimJDBCStoreTest.URL == null ? null : SimJDBCStoreTest.URL.replaceFirst("/[^/]*$", "/");

	@BeforeAll
	static void setUp() throws Exception
	{
		if (SimJDBCStoreTest.URL == null)
			return;
		SimJDBCStoreTest.setUpDatabase();
		try (Connection c = DriverManager.getConnection(SimJDBCStoreTest.URL))
		{
			// Accounts from an earlier run are dropped so addUser can create them again.
			c.createStatement().execute("DROP USER IF EXISTS 'alice'@'localhost', 'bob'@'localhost'");
		}
		// Port 0 lets GreenMail take any free port; the real number is read back just below.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// the SMTP login that UserAccess sends
		smtp.setUser("customerservice@examplesoft.example", "customerservice", "SMTP_PASSWORD");
		// The chosen port is published as mail.smtp.port, and the bob case later swaps it to steer
		// mail.
		System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
		store = SimJDBCStoreTest.open();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		System.clearProperty("mail.smtp.port");
		if (smtp != null)
			smtp.stop();
		if (store != null)
			store.close();
	}

	/**
	 * Logs into the server itself with the given credentials and returns the account the server
	 * matched, such as "name@localhost".
	 */
	static String login(String user, String password) throws Exception
	{
		try (Connection c = DriverManager.getConnection(SERVER, user, password))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_USER()");
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void addedUserGetsAnAccountAndTheMailedPasswordThenIsUpdatedAndListed() throws Exception
	{
		assumeTrue(SimJDBCStoreTest.URL != null, "calmezo.mariadb.url not set");
		UserAccess access = new UserAccess(store);
		access.setAdminName(SimJDBCStoreTest.USER);
		access.setAdminPassword(SimJDBCStoreTest.USER);
		access.setMailServer("127.0.0.1");
		access.setFromMailAddress("signup@calmezo.test");
		// A second connection to the bare server with a wrong admin password must refuse even an
		// empty user table.
		UserAccess wrong = new UserAccess((JDBCDataStoreConnection) Connector.open("sdsc:sim" + SERVER));
		wrong.setAdminName(SimJDBCStoreTest.USER);
		wrong.setAdminPassword("wrong");
		assertFalse(wrong.addUser(new Hashtable()), "a wrong admin password is refused");

		Hashtable user = new Hashtable();
		user.put(UserAccess.username, "alice");
		user.put(UserAccess.fullname, "Alice Archer");
		user.put(UserAccess.email, "alice@calmezo.test");
		user.put(UserAccess.timezone, Integer.valueOf(2));
		assertTrue(access.addUser(user));
		// addUser writes the generated password back into the table it was given.
		String password = (String) user.get(UserAccess.password);

		// Waits up to five seconds for the single password mail.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("alice@calmezo.test", mail.getAllRecipients()[0].toString());
		assertEquals("signup@calmezo.test", mail.getFrom()[0].toString());
		String body = GreenMailUtil.getBody(mail).replace("\r\n", "\n");
		assertTrue(body.startsWith("Dear alice,") && body.contains("password is:\n\n" + password + "\n"), body);
		assertEquals("alice@localhost", login("alice", password));

		Hashtable again = new Hashtable();
		again.put(UserAccess.username, "alice");
		again.put(UserAccess.email, "alice@calmezo.test");
		// The taken name is refused before any mail is sent, so the count stays at one.
		assertFalse(access.addUser(again), "a taken user name is refused");
		assertEquals(1, smtp.getReceivedMessages().length);

		user.put(UserAccess.fullname, "Alice Bowman");
		// The Java literal holds a real backslash before the n, so the password must reach the
		// server unaltered.
		user.put(UserAccess.password, "Bs\\n42");
		assertTrue(access.updateUser(user));
		assertEquals("Alice Bowman", access.getUserItem("alice").get(UserAccess.fullname));
		assertEquals("alice@localhost", login("alice", "Bs\\n42"));

		Vector users = access.getUsers(null, null);
		assertEquals(1, users.size());
		Hashtable listed = (Hashtable) users.get(0);
		assertEquals("alice", listed.get(UserAccess.username));
		assertEquals(Integer.valueOf(2), listed.get(UserAccess.timezone));
		// The timezone comes back as an Integer, and the start of week reads monday though the
		// test never set it.
		assertEquals("monday", listed.get(UserAccess.startweek));

		// A password mail that can't be sent leaves no account, so the name can be tried again.
		Hashtable bob = new Hashtable();
		bob.put(UserAccess.username, "bob");
		bob.put(UserAccess.email, "bob@calmezo.test");
		// The socket takes a free port and closes it, so mail sent there finds nothing listening
		// and fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("mail.smtp.port", Integer.toString(closed.getLocalPort()));
		}
		assertFalse(access.addUser(bob));
		// The real SMTP port is restored, so the retry of the same name must now succeed and yield
		// a working login.
		System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
		assertTrue(access.addUser(bob));
		assertEquals("bob@localhost", login("bob", (String) bob.get(UserAccess.password)));
	}
}
