package com.telvizo.surecall.bamprocessor;

import static com.telvizo.surecall.Sam.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombinedCoverageProviderTest {

	@TempDir
	Path dir;

	@Test
	void buildsCountsAndCombinedIntervalsFromBedFiles() throws Exception {
		String covered = write(dir, "covered.bed", "track name=covered", "chr1\t1000\t2000", "chr1\t3000\t3500", "chr2\t500\t600");
		String analyzable = write(dir, "analyzable.bed", "track name=analyzable", "chr1\t1200\t1500");
		CombinedCoverageProvider provider = new CombinedCoverageProvider(covered, analyzable, null, null, null, null);

		assertEquals(1000 + 500 + 100, provider.coveredBaseCnt);
		assertEquals(300, provider.analyzableBaseCnt);
		ArrayList<CombinedCoverage> chr1 = provider.getAllIntervals().get("chr1");
		assertEquals(2, chr1.size());
		CombinedCoverage first = chr1.get(0);
		assertEquals(1000, first.getStart());
		assertEquals(2000, first.getEnd());
		assertFalse(first.isCoveredAnalyzableSame());
		assertTrue(first.getPostionIndex(1200, -1500));
		assertEquals(3000, chr1.get(1).getStart());
		assertEquals(3500, chr1.get(1).getEnd());
		assertTrue(chr1.get(1).isOnlyCovered());
		assertEquals(1, provider.getAllIntervals().get("chr2").size());
	}
}
