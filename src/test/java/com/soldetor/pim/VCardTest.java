/*
 * Tests parsing and writing of vCard 2.1 and 3.0 through VCardBuilderFactory, and the Property API
 * used by the contact stores. parse feeds UTF-8 bytes with a content type or a bare version
 * string, and the type given to newVCard picks the version written. Several tests write a card,
 * parse the text back and compare. Reader and writer must therefore agree on escaping,
 * quoted-printable, folding and parameter forms. The last tests cover replacement rules, bad input
 * and Profile filtering.
 */
package com.soldetor.pim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class VCardTest
{
	static VCard parse(String text, String type) throws Exception
	{
		return VCardBuilderFactory.getInstance().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), type);
	}

	/** The fields the jdbc and simjdbc ContactItems read, through their calls. */
	@Test
	void readsTheContactFieldsTheStoresUse() throws Exception
	{
		VCard vCard = parse("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John;Quincy;Dr.;Jr.\r\nFN:John Doe\r\n"
			+ "ADR;HOME:;;1 Main St;Springfield;IL;62701;USA\r\nADR;WORK:;;2 Work Rd;Chicago;IL;60601;USA\r\n"
			+ "TEL;HOME;VOICE:+1 (555) 010-0100\r\nTEL;WORK;VOICE;PREF:555-0200\r\nTEL;CELL:555-0300\r\nTEL;FAX;HOME:555-0400\r\n"
			+ "EMAIL;INTERNET:a@example.org\r\nEMAIL;PREF;INTERNET:b@example.org\r\nBDAY:19800315\r\n"
			+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Line one=0D=0ALine two, M=C3=BC=\r\nller\r\nEND:VCARD\r\n", "text/x-vCard");

		Property n = vCard.getProperty("N");
		// N has five fields here, so asking for field 5 gives null, not an exception.
		assertArrayEquals(new String[] {"Doe", "John", "Quincy", "Dr.", "Jr.", null},
			new String[] {n.getField(0), n.getField(1), n.getField(2), n.getField(3), n.getField(4), n.getField(5)});
		// getProperty with a type picks the TEL whose TYPE values include it.
		assertEquals("555-0200", vCard.getProperty("TEL", "WORK").getString());
		assertEquals("+1 (555) 010-0100", vCard.getProperty("TEL", "HOME").getString());
		assertEquals("555-0300", vCard.getProperty("TEL", "CELL").getString());
		Property[] tel = vCard.getProperties("TEL");
		// Bare 2.1 parameters such as PREF become TYPE values. Both the parameter name and the
		// value match without regard to case.
		assertTrue(tel[1].containsParameter("TYPE", "PREF") && tel[1].containsParameter("type", "voice"));
		assertTrue(tel[3].containsParameter("TYPE", "FAX") && tel[3].containsParameter("TYPE", "HOME"));
		assertFalse(tel[2].containsParameter("TYPE", "VOICE"));

		Property[] adr = vCard.getProperties("ADR");
		assertTrue(adr[0].containsParameter("TYPE", "HOME"));
		// ADR fields are indexed from 0, so 2 is the street, 3 the city and 6 the country.
		assertEquals("1 Main St", adr[0].getField(2));
		assertEquals("Springfield", adr[0].getField(3));
		assertEquals("USA", vCard.getProperty("ADR", "WORK").getField(6));

		Property[] emails = vCard.getProperties("EMAIL");
		assertEquals("a@example.org", emails[0].getString());
		assertTrue(emails[1].isPreferred() && !emails[0].isPreferred());
		assertEquals("19800315", vCard.getProperty("BDAY").getString());
		// The "=" at a line end is a soft break that joins the next line. =0D=0A becomes a single
		// newline, and CHARSET=UTF-8 decodes the escaped bytes.
		assertEquals("Line one\nLine two, Müller", vCard.getProperty("NOTE").getString());
		assertEquals("QUOTED-PRINTABLE", vCard.getProperty("NOTE").getParameterValue("ENCODING"));
		assertArrayEquals(new String[] {"QUOTED-PRINTABLE"}, vCard.getProperty("NOTE").getParameterValues("encoding"));
		// Parameter names come back in the order they appear.
		assertArrayEquals(new String[] {"ENCODING", "CHARSET"}, vCard.getProperty("NOTE").getParameterTypes());
	}

	/** The simjdbc ContactAccess's way of building a card, written as 2.1 and read back. */
	@Test
	void writesACardBuiltLikeContactAccess() throws Exception
	{
		VCard vCard = VCardBuilderFactory.getInstance().newVCard("text/x-vCard");
		// Starts with an empty FN and an empty N. setProperty then replaces that N, so only one N
		// is written.
		vCard.addProperty(vCard.createProperty("FN", ""));
		vCard.addProperty(vCard.createProperty("N", ";;;;"));
		vCard.setProperty(vCard.createProperty("N", "Doe;John;;Dr.;Jr."));
		Property org = vCard.createProperty("ORG");
		// A semicolon inside a field is written as "\;" so it is not read as a field separator.
		org.setField(0, "Smith; Sons");
		vCard.setProperty(org);
		Property home = vCard.createProperty("ADR");
		home.setParameter("TYPE", "HOME");
		// Field 0 is never set and field 1 is empty. The written ADR keeps both as empty slots and
		// writes nothing after the last set field.
		home.setField(1, "");
		home.setField(2, "1 Main St");
		home.setField(3, "Springfield");
		vCard.addProperty(home);
		Property tel = vCard.createProperty("TEL");
		tel.setString("555-0100");
		tel.setParameter("TYPE", "VOICE");
		// setParameter followed by two addParameter calls gives three TYPE values, written in 2.1
		// as bare "VOICE;PREF;HOME".
		tel.addParameter("TYPE", "PREF");
		tel.addParameter("TYPE", "HOME");
		vCard.addProperty(tel);
		Property email = vCard.createProperty("EMAIL");
		email.setString("j@example.org");
		email.setPreferred(true);
		vCard.setProperty(email);
		// A value with a newline or "=" is written quoted-printable: the newline as =0D=0A and "="
		// as =3D.
		vCard.setProperty(vCard.createProperty("NOTE", "Call\nafter 5 = soon"));

		String text = vCard.getString();
		assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:\r\nN:Doe;John;;Dr.;Jr.\r\nORG:Smith\\; Sons\r\n"
			+ "ADR;HOME:;;1 Main St;Springfield\r\nTEL;VOICE;PREF;HOME:555-0100\r\nEMAIL;PREF:j@example.org\r\n"
			+ "NOTE;ENCODING=QUOTED-PRINTABLE:Call=0D=0Aafter 5 =3D soon\r\nEND:VCARD\r\n", text);

		VCard back = parse(text, "text/x-vCard");
		// Parsing the text and writing it again yields identical text.
		assertEquals(text, back.getString());
		assertEquals("Smith; Sons", back.getProperty("ORG").getField(0));
		assertEquals("Call\nafter 5 = soon", back.getProperty("NOTE").getString());
		assertTrue(back.getProperty("TEL", "HOME").isPreferred());
		assertEquals("", back.getProperty("FN").getString());
	}

	@Test
	void foldsEscapesAndReadsNamesInAnyCase() throws Exception
	{
		// "TEXT/VCARD" in upper case still selects 3.0.
		VCard vCard = VCardBuilderFactory.getInstance().newVCard("TEXT/VCARD");
		String longValue = "x".repeat(100) + "ü" + "y".repeat(100);
		vCard.addProperty(vCard.createProperty("X-SOLDETOR-ANNIVERSARY", "20000101"));
		vCard.addProperty(vCard.createProperty("NOTE", "a\nb, c\\d"));
		vCard.addProperty(vCard.createProperty("X-LONG", longValue));
		String text = vCard.getString();
		assertTrue(text.contains("VERSION:3.0\r\n"));
		// In 3.0 a newline is escaped as \n and a backslash is doubled, while the comma stays as
		// is.
		assertTrue(text.contains("\r\nNOTE:a\\nb, c\\\\d\r\n"));
		// Lines longer than 75 characters are folded, and continuation lines start with a space,
		// as the " x" check shows.
		for (String line : text.split("\r\n"))
			assertTrue(line.length() <= 75, line);
		assertTrue(text.contains("\r\n x"));

		VCard back = parse(text, "text/x-vcard");
		// Names match in any case when reading back, and the folded value with the ü comes back
		// whole.
		assertEquals(longValue, back.getProperty("x-long").getString());
		assertEquals("a\nb, c\\d", back.getProperty("Note").getString());
		assertEquals("20000101", back.getProperty("X-SOLDETOR-Anniversary").getString());

		// 3.0 parameters: TYPE lists, repeated TYPE, quoted values; groups are dropped
		VCard card = parse("begin:vcard\nversion:3.0\nitem1.tel;type=work,voice;TYPE=pref;X-A=\"a;b:c\":1\nend:vcard\n", "3.0");
		// The lowercase name with a group prefix is still found as TEL with type WORK.
		Property tel = card.getProperty("TEL", "WORK");
		assertTrue(tel.isPreferred() && tel.containsParameter("TYPE", "VOICE"));
		assertEquals("a;b:c", tel.getParameterValue("X-A"));
		// toString merges both TYPE parameters into one list in their original case and writes the
		// value containing ";" and ":" in quotes.
		assertEquals("TEL;TYPE=work,voice,pref;X-A=\"a;b:c\":1", tel.toString());
		tel.setPreferred(false);
		// setPreferred(false) removes only the pref value from the list.
		assertArrayEquals(new String[] {"work", "voice"}, tel.getParameterValues("TYPE"));
	}

	@Test
	void setPropertyReplacesOnlyTheSameTypes() throws Exception
	{
		VCard vCard = parse("BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;HOME;VOICE:1\r\nTEL;WORK:2\r\nEMAIL:a@x\r\nEND:VCARD\r\n", "2.1");
		Property home = vCard.createProperty("TEL", "3");
		home.setParameter("TYPE", "VOICE");
		home.addParameter("TYPE", "home");
		// home's types VOICE and home match the existing TEL;HOME;VOICE regardless of case and
		// order, so "3" replaces "1" in place.
		vCard.setProperty(home);
		Property cell = vCard.createProperty("TEL", "4");
		cell.setParameter("TYPE", "CELL");
		// CELL matches no existing TEL type set, so it is appended after "2".
		vCard.setProperty(cell);
		// A null property is ignored.
		vCard.setProperty(null);
		Property[] tel = vCard.getProperties("TEL");
		assertEquals("3 2 4", tel[0].getString() + " " + tel[1].getString() + " " + tel[2].getString());

		Property pref = vCard.createProperty("EMAIL", "b@x");
		pref.setPreferred(true);
		// PREF gives b@x a type set that the plain EMAIL lacks, so it is added rather than
		// replacing it.
		vCard.setProperty(pref);
		assertEquals(2, vCard.getProperties("EMAIL").length);
		// getProperty("EMAIL") returns the first one, a@x, not the preferred one, so removing it
		// leaves pref.
		vCard.removeProperty(vCard.getProperty("EMAIL"));
		assertSame(pref, vCard.getProperty("EMAIL"));
		// Removing by name drops every TEL, matching "tel" without regard to case.
		vCard.removeProperty("tel");
		assertEquals(0, vCard.getProperties("TEL").length);
	}

	@Test
	void badContentGivesPIMException() throws Exception
	{
		// Each input fails differently: a line with no colon, a missing END, a calendar instead of
		// a card, empty text, a name with a space, and an END for the wrong object.
		String[] bad = {"BEGIN:VCARD\r\nVERSION:2.1\r\nthis is no content line\r\nEND:VCARD\r\n",
			"BEGIN:VCARD\r\nVERSION:2.1\r\nFN:x\r\n", "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", "",
			"BEGIN:VCARD\r\nBAD NAME:x\r\nEND:VCARD\r\n", "BEGIN:VCARD\r\nEND:VEVENT\r\n"};
		for (String text : bad)
			assertThrows(PIMException.class, () -> parse(text, "text/x-vCard"), text);
		// text/plain is not a vCard type, so newVCard refuses it.
		assertThrows(PIMException.class, () -> VCardBuilderFactory.getInstance().newVCard("text/plain"));
	}

	@Test
	void profileLeavesOutWhatItDoesNotSupport() throws Exception
	{
		VCard vCard = parse("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\nBDAY:19800315\r\nTEL;CELL:1\r\n"
			+ "PHOTO;ENCODING=BASE64;TYPE=GIF:R0lGODlh\r\n AQABAA==\r\n\r\nEND:VCARD\r\n", "text/x-vCard");
		// The BASE64 value is folded over two lines, ends at the blank line, and is joined before
		// decoding.
		assertArrayEquals(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0}, vCard.getProperty("PHOTO").getBinary());
		Profile profile = new Profile()
		{
			public String getContentType()
			{
				return "text/x-vcard";
			}

			public boolean supports(Property property)
			{
				// The == comparison relies on getInstance returning the same instance for a name.
				// Only CHR or datetime properties pass, which keeps N and BDAY and leaves out TEL
				// and PHOTO.
				return property.getDataType() == DataType.getInstance("CHR") || property.getDataType() == DataType.getInstance("datetime");
			}
		};
		assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\nBDAY:19800315\r\nEND:VCARD\r\n", vCard.getString(profile));
		// Without a profile, PHOTO is written unfolded on one line, with TYPE=GIF as a bare GIF
		// and a blank line after the BASE64 value.
		assertTrue(vCard.getString().contains("PHOTO;ENCODING=BASE64;GIF:R0lGODlhAQABAA==\r\n\r\n"));
	}
}
