/*
 * Tests BamFileComparator.compareBams through the text it prints. compare swaps System.out for an
 * in-memory stream and restores it in finally, even if the comparison throws. One case adds an
 * extra pair to the second BAM. The other compares two single-read BAMs whose read names differ.
 */
package com.telvizo.surecall.bamprocessor;

import static com.telvizo.surecall.Sam.pair;
import static com.telvizo.surecall.Sam.unpaired;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.surecall.Sam;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BamFileComparatorTest {

	@TempDir
	Path dir;

	String bam(String name, String... records) throws Exception {
		return Sam.bam(dir, name, records);
	}

	String compare(String first, String second) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BamFileComparator.compareBams(first, second);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	@Test
	void reportsTheReadsFoundOnOneSideOnly() throws Exception {
		String first = bam("first", pair("p1", 1100, 1300, 'I'), pair("p2", 1500, 1700, 'I'));
		// p3 has both mates at 1400, so the second file holds 6 records against 4. At the point
		// where the files' positions are 1500 and 1400, the report counts 2 reads missing from
		// File1 and none from File2.
		String second = bam("second", pair("p1", 1100, 1300, 'I'), pair("p3", 1400, 1400, 'I'), pair("p2", 1500, 1700, 'I'));
		String text = compare(first, second);
		assertTrue(text.contains("2 reads missing in File1 and 0 reads missing in File2 at index:3, 3 Pos: 1500, 1400\n"), text);
		assertTrue(text.endsWith("Found 4 records in " + first + "\nFound 6 records in " + second + "\nMismatches found: true\n"), text);
		assertTrue(compare(first, first).endsWith("Mismatches found: false\n"));
	}

	@Test
	void lastGroupsWithDifferentNamesArePrintedOnce() throws Exception {
		String text = compare(bam("x", unpaired("x", 100, 60)), bam("y", unpaired("y", 100, 60)));
		// Splitting on the message and subtracting one counts how often it occurs, so the final
		// mismatching group must be reported exactly once.
		assertEquals(1, text.split("1 reads missing in File1 and 1 reads missing in File2 at index:", -1).length - 1, text);
		assertTrue(text.endsWith("Mismatches found: true\n"), text);
	}
}
