/*
 * Tests the depth statistics classes. ReadDepthStatistics combines bad counts and ranges, and a
 * null chromosome queues the end marker on a ReadDepthStatisticsList. FrequencyDist counts values
 * in single-column mode. InnerInterval nests a child in a root and tracks depths through
 * updateDepths and adjustDepths.
 */
package com.telvizo.surecall.bamprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DepthStatisticsTest {

	@Test
	void combinedStatisticsKeepBadCountsAndEnclosingRanges() {
		int threshold = ReadDepthStatistics.badThreshold;
		// badThreshold is static and shared, so it is restored in finally to keep other tests
		// unaffected.
		ReadDepthStatistics.badThreshold = 1;
		try {
			ReadDepthStatistics first = new ReadDepthStatistics();
			for (int pos = 1; pos <= 5; pos++)
				first.accept(new int[] { pos, 0 });
			ReadDepthStatistics second = new ReadDepthStatistics();
			second.accept(new int[] { 2, 0 });
			first.combine(second);
			// Bad counts add, 5 + 1 = 6. Position 2 lies inside 1-5, so the bad ranges stay one
			// range, 1-5.
			assertEquals(6, first.getBadCount());
			assertEquals(1, first.getBadBases().size());
			assertArrayEquals(new int[] { 1, 5 }, first.getBadBases().get(0));
		} finally {
			ReadDepthStatistics.badThreshold = threshold;
		}
	}

	@Test
	void aNullChromosomeQueuesTheEndMarker() {
		ReadDepthStatisticsList list = new ReadDepthStatisticsList();
		list.addDataPoint(null, 0, 0, null, 0);
		assertTrue(list.dataPoints.poll() instanceof ReadDepthStatisticsList.PoisonRecord);
	}

	@Test
	void singleColumnFrequenciesAddBothSigns() {
		// In single-column mode -5 and 5 are counted together, so the count under key 4 is 3.
		assertEquals(3, new FrequencyDist(new short[] { -5, 5, 5 }, true).frequencies.get((short) 4)[0]);
	}

	@Test
	void innerIntervalsCountTheirLastBaseAndCompareMagnitudes() {
		InnerInterval root = new InnerInterval(null, 100, 109);
		InnerInterval child = new InnerInterval(root, 104, 105);
		root.initDepths();
		// two reads over 100-102 of the root's own span, one over the whole child: stored values are reads + 1
		root.updateDepths(100, 103);
		root.updateDepths(100, 103);
		child.updateDepths(104, 106);
		assertEquals(3, root.getMaxCoverage());
		assertEquals(2, child.getMinCoverage());
		assertEquals(2.0, child.getAvgCoverage());
		root.adjustDepths();
		// The child's single read is stored as depth 2, so after adjustDepths none of its bases
		// lie below threshold 1.
		assertEquals(0, child.getNumberOfBasesBelowThreshold(1));
	}
}
