/*
 * Checks that IntervalComparator orders intervals by chromosome rank, then by start, then by stop.
 */
package com.telvizo.surecall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntervalComparatorTest {

	@Test
	void ordersByChromosomeThenStartThenStop() {
		MiniInterval x = new MiniInterval("chrX", "1", "2");
		MiniInterval chr10 = new MiniInterval("chr10", "5", "9");
		MiniInterval chr2Late = new MiniInterval("chr2", "50", "60");
		MiniInterval chr2Long = new MiniInterval("chr2", "10", "40");
		MiniInterval chr2Short = new MiniInterval("chr2", "10", "20");
		List<MiniInterval> list = new ArrayList<>(List.of(x, chr10, chr2Late, chr2Long, chr2Short));
		list.sort(new IntervalComparator());
		// chr2 comes before chr10 by number, and chrX comes last. The two chr2 intervals starting
		// at 10 are split by stop, 20 before 40.
		assertEquals(List.of(chr2Short, chr2Long, chr2Late, chr10, x), list);
	}
}
