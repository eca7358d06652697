/*
 * Checks the message keys of I18N: no key's value may equal I18Ncaf.flagText of the key's own
 * name, and values put their arguments in order, as the two worked strings show.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.corebounce.caf.I18Ncaf;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.I18N;

/** Every message key has a text, and arguments are formatted into it. */
public class I18NTest {
	@Test
	void everyKeyHasATextWithItsArguments() {
		for (I18N key : I18N.values())
			assertNotEquals(I18Ncaf.flagText(key.toString()), key.value(), key.toString());

		assertEquals("Replacing 'a' with 'b'", I18N.REPLACING_node_WITH_newText.value("a", "b"));
		// The count 2 with the plural word from _OCCURENCES and the node "Lot" gives the plural
		// sentence.
		assertEquals("Found 2 occurrences of 'Lot'",
				I18N.FOUND_count_count_1_OCCURENCE_OCCURENCES_OF_node.value(2, I18N._OCCURENCES.value(), "Lot"));
	}
}
