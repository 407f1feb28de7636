/*
 * Checks chromosome ranking. X, Y and M follow the numbered chromosomes as 23, 24 and 25 in any
 * letter case, numbered names compare by their number, and a name without a plain number throws
 * NumberFormatException.
 */
package com.telvizo.surecall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChromSorterTest {

	@Test
	void mapsSexAndMitochondrialChromosomesAfterNumberedOnes() {
		assertEquals(23, ChromSorter.getChromIndex("chrX"));
		assertEquals(24, ChromSorter.getChromIndex("CHRY"));
		assertEquals(25, ChromSorter.getChromIndex("chrM"));
		assertEquals(7, ChromSorter.getChromIndex("chr7"));
		ChromSorter sorter = new ChromSorter();
		// Numeric ranking puts chr2 before chr10, unlike string order.
		assertTrue(sorter.compare("chr2", "chr10") < 0);
		assertTrue(sorter.compare("chrX", "chr22") > 0);
		assertEquals(0, sorter.compare("chr5", "CHR5"));
		assertThrows(NumberFormatException.class, () -> ChromSorter.getChromIndex("chrUn_gl000220"));
	}
}
