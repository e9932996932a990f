package com.calmezo.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class VCardServerExampleTest {
	/** The README example stores both posted vCards and lists them with the ids it answered. */
	@Test
	void exampleStoresPostedVCards() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			VCardServerExample.main(new String[] { Integer.toString(port) });
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\\R");
		assertEquals("posted Doe;John, id 1", lines[0]);
		assertEquals("posted Roe;Jane, id 2", lines[1]);
		assertEquals("  1: BEGIN:VCARD VERSION:2.1 N:Doe;John END:VCARD ", lines[3]);
		assertEquals("  2: BEGIN:VCARD VERSION:2.1 N:Roe;Jane END:VCARD ", lines[4]);
	}
}
