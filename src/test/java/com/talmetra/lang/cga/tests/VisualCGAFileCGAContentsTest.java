/*
 * Checks that VisualCGAFileCGAContents.get reads the cgaTs and cga fields of JSON text. Text
 * lacking the cga field, or text that is not JSON, yields INVALID_CONTENT with cgaTs at
 * Long.MAX_VALUE.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.VisualCGAFileCGAContents;

/** Reading the CGA of a Visual CGA file. */
public class VisualCGAFileCGAContentsTest {
	@Test
	void readsValidJsonAndFallsBackToTheInvalidContent() {
		VisualCGAFileCGAContents contents = VisualCGAFileCGAContents.get("{\"cgaTs\": 42, \"cga\": \"Lot --> X\", \"graph\": {}}");
		assertEquals(42, contents.getCgaTs());
		assertEquals("Lot --> X", contents.getCga());

		// A cgaTs alone, with no cga field, counts as invalid.
		VisualCGAFileCGAContents invalid = VisualCGAFileCGAContents.get("{\"cgaTs\": 42}");
		assertEquals(VisualCGAFileCGAContents.INVALID_CONTENT, invalid.getCga());
		assertEquals(Long.MAX_VALUE, invalid.getCgaTs());
		// Non-JSON text returns the very same instance as the earlier invalid result.
		assertSame(invalid, VisualCGAFileCGAContents.get("Lot --> X"));
	}
}
