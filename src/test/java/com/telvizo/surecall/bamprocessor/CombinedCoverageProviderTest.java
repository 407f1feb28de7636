/*
 * Tests CombinedCoverageProvider and CombinedCoverage on BED files written into a temporary
 * folder. The provider's base counts, its per-chromosome blocks, the merging of user intervals and
 * the lookup of a read's interval are checked. A block built from raw positions then receives a
 * two-base read, and its bad locations and coverage-info line are checked. Each block's positions
 * list starts as they are and ends negated.
 */
package com.telvizo.surecall.bamprocessor;

import static com.telvizo.surecall.Sam.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombinedCoverageProviderTest {

	@TempDir
	Path dir;

	@Test
	void buildsCountsAndCombinedIntervalsFromBedFiles() throws Exception {
		// Lines starting with track carry no interval, so covered counts 1000 + 500 + 100 bases
		// and analyzable counts 300.
		String covered = write(dir, "covered.bed", "track name=covered", "chr1\t1000\t2000", "chr1\t3000\t3500", "chr2\t500\t600");
		String analyzable = write(dir, "analyzable.bed", "track name=analyzable", "chr1\t1200\t1500");
		CombinedCoverageProvider provider = new CombinedCoverageProvider(covered, analyzable, null, null, null, null);

		assertEquals(1000 + 500 + 100, provider.coveredBaseCnt);
		assertEquals(300, provider.analyzableBaseCnt);
		// chr1 forms two blocks. 1000-2000 holds the analyzable 1200-1500, and 3000-3500 has no
		// analyzable part.
		ArrayList<CombinedCoverage> chr1 = provider.getAllIntervals().get("chr1");
		assertEquals(2, chr1.size());
		CombinedCoverage first = chr1.get(0);
		assertEquals(1000, first.getStart());
		assertEquals(2000, first.getEnd());
		assertFalse(first.isCoveredAnalyzableSame());
		// The analyzable bounds are passed as the start and the negated stop, as
		// MiniInterval.getStream yields them.
		assertTrue(first.getPostionIndex(1200, -1500));
		assertEquals(3000, chr1.get(1).getStart());
		assertEquals(3500, chr1.get(1).getEnd());
		assertTrue(chr1.get(1).isOnlyCovered());
		assertEquals(1, provider.getAllIntervals().get("chr2").size());
	}

	static SAMRecord read(String contig, int start) {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord(contig, 100000));
		SAMRecord read = new SAMRecord(header);
		read.setReferenceName(contig);
		read.setAlignmentStart(start);
		read.setCigarString("50M");
		return read;
	}

	@Test
	void mergesUserIntervalsAndFindsIntervalsForReads() throws Exception {
		String covered = write(dir, "covered.bed", "chr1\t1000\t1100", "chr1\t5000\t5100");
		String user = write(dir, "user.bed", "chr1\t1000\t1100", "chr1\t1050\t1200", "chr1\t1200\t1300", "chr1\t2000\t2100");
		CombinedCoverageProvider provider = new CombinedCoverageProvider(covered, covered, user, null, null, null);
		// Overlapping or touching user intervals merge, so 1000-1100, 1050-1200 and 1200-1300
		// become 1000-1300, while 2000-2100 stays apart.
		assertEquals("[[1000 - 1300], [2000 - 2100]]", provider.getUserProvidedCoverageIntervals().get("chr1").toString());

		HashMap<String, ArrayList<CombinedCoverage>> all = provider.getAllIntervals();
		assertNotNull(provider.getIntervalsForRead(read("chr1", 1050), all));
		// padded spans reach 800-1300 and 4800-5300
		assertNull(provider.getIntervalsForRead(read("chr1", 3000), all));
		// A contig missing from the map gives null.
		assertNull(provider.getIntervalsForRead(read("chrUn", 1050), all));
	}

	@Test
	void paddedBlockReportsCoveredPositionsAndUnsignedDepths() {
		// covered 1000-1010, analyzable 1003-1006, padding rings of 100 and 200; one read over 1004-1005
		CombinedCoverage block = new CombinedCoverage("chr1", new int[] { 1000, 1003, -1006, -1010 }, new int[] { 100, 200 }, null);
		SAMRecord read = read("chr1", 1004);
		read.setCigarString("2M");
		block.updateDepthsNew(read);
		assertEquals(1000, block.getBadLocations(2).get(0));
		// The block spans 11 positions, 1000-1010, and receives two read bases. So the average is
		// 2/11, shown as 0.2, the minimum is 0, the maximum is 1, and 9 of 11 positions, 81.82%,
		// lie below threshold 1.
		assertEquals("chr1\t1000\t1011\t0.2\t0\t1\t81.82\tchr1:1000-1003; chr1:1005-1010\n", block.getDataForCoverageInfoFile(1));
	}
}
