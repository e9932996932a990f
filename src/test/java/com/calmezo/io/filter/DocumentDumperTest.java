/*
 * Wraps an in-memory incoming document and a buffered outgoing document in dumpers that write to a
 * captured PrintStream, then compares the captured text character for character. The outgoing side
 * is observed through closedStream, which receives the buffered bytes once the stream is closed.
 */
package com.calmezo.io.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.io.spi.IncomingDocumentImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DocumentDumperTest {
	/** Both dumpers pass the content through unchanged and echo it, with headers unless meta info is off. */
	@Test
	void dumpersEchoContentWhileItPasses() throws IOException {
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(dump, true);
		// The length 5 given here is what the header reports, matching the five bytes set next.
		IncomingDocumentImpl doc = new IncomingDocumentImpl("in.vcf", "text/x-vcard", 5);
		doc.setByteArray("hello".getBytes());
		assertEquals("hello", new String(new IncomingDocumentDumper(doc, ps).getInputStream().readAllBytes()));
		String nl = System.lineSeparator();
		assertEquals("== Incoming Document Headers ==" + nl + "   Name    : in.vcf" + nl + "   Length  : 5" + nl
				+ "   MimeType: text/x-vcard" + nl + "== Incoming Document Content ==" + nl + "hello" + nl
				+ "== End of Incoming Document ==" + nl, dump.toString());

		dump.reset();
		// A one-slot array lets the anonymous subclass hand the sent bytes back to the test.
		byte[][] sent = new byte[1][];
		AbstractBufferedOutgoingDocument out = new AbstractBufferedOutgoingDocument("out.vcf", "text/x-vcard") {
			public void closedStream(RequestOutputStream o) {
				sent[0] = o.toByteArray();
			}
		};
		OutgoingDocumentDumper dumper = new OutgoingDocumentDumper(out, ps);
		OutputStream os = dumper.getOutputStream();
		os.write("ab".getBytes());
		os.write('c');
		os.close();
		assertEquals("abc", new String(sent[0]));
		// The header is written before the length is known, hence -1, while the footer reports the
		// final count of 3.
		assertTrue(dump.toString().startsWith("== Outgoing Document Headers ==" + nl + "   Name                   : out.vcf" + nl
				+ "   Length (before sending): -1" + nl), dump.toString());
		assertTrue(dump.toString().endsWith("== Outgoing Document Content ==" + nl + "abc" + nl
				+ "== End of Outgoing Document - Final length: 3 ==" + nl), dump.toString());

		dump.reset();
		IncomingDocumentDumper plain = new IncomingDocumentDumper(doc, ps);
		plain.setMetaInfo(false);
		plain.getInputStream().readAllBytes();
		// With meta info off only the raw content is echoed, and a disabled dumper echoes nothing,
		// so the two reads together leave just hello.
		IncomingDocumentDumper off = new IncomingDocumentDumper(doc, ps);
		off.setEnabled(false);
		off.getInputStream().readAllBytes();
		assertEquals("hello", dump.toString());
	}
}
