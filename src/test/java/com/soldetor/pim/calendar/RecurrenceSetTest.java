/*
 * Checks that RecurrenceSet.parse reads both rule notations and that format(false) and
 * format(true) write each pair in the other one, that ordinals given per day in BYDAY stay in
 * getByDay with no set position, and that malformed text parses to an empty set.
 */
package com.soldetor.pim.calendar;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RecurrenceSetTest
{
	@Test
	void convertsBetweenTheTwoRuleForms()
	{
		String[][] rules = {{"MP1 2+ FR #0", "FREQ=MONTHLY;BYDAY=FR;BYSETPOS=2"}, {"MD1 1- #0", "FREQ=MONTHLY;BYMONTHDAY=-1"},
			{"YM1 6 #0", "FREQ=YEARLY;BYMONTH=6"}, {"D3 20241231T000000Z", "FREQ=DAILY;INTERVAL=3;UNTIL=20241231T000000Z"},
			{"W1 MO TU #10", "FREQ=WEEKLY;COUNT=10;BYDAY=MO,TU"}};
		for (String[] rule : rules) {
			assertEquals(rule[1], RecurrenceSet.parse(rule[0]).format(false), rule[0]);
			assertEquals(rule[0], RecurrenceSet.parse(rule[1]).format(true), rule[1]);
		}
		RecurrenceSet mixed = RecurrenceSet.parse("FREQ=MONTHLY;BYDAY=1MO,-1FR");
		assertArrayEquals(new String[] {"1MO", "-1FR"}, mixed.getByDay());
		assertEquals(0, mixed.getBySetPos());
		assertTrue(RecurrenceSet.parse("Q9 nonsense").isEmpty());
		assertTrue(RecurrenceSet.parse("FREQ=WEEKLY;COUNT=x").isEmpty());
	}
}
