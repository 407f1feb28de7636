/*
 * Orders MiniInterval values by chromosome, then by start, then by stop. X, Y and M map to 23–25,
 * and other names map to the number after "chr".
 */
package com.telvizo.surecall;

import java.util.Comparator;

/**
 * Compares two genomic intervals based on chromosome and position and returns the result.
 * 
 */
public class IntervalComparator implements Comparator<MiniInterval> {

	@Override
	public int compare(MiniInterval o1, MiniInterval o2) {

		int index1;
		int index2;

		String chr1 = o1.chr.toLowerCase();
		String chr2 = o2.chr.toLowerCase();
		if (chr1.equalsIgnoreCase("chrx")) {
			index1 = 23;
		} else if (chr1.equalsIgnoreCase("chry")) {
			index1 = 24;
		} else if (chr1.equalsIgnoreCase("chrm")) {
			index1 = 25;
		} else {
			chr1 = chr1.replaceFirst("chr", "");
			// A name with no plain number after "chr", such as "chr1_random", makes parseInt throw
			// NumberFormatException.
			index1 = Integer.parseInt(chr1);
		}

		if (chr2.equalsIgnoreCase("chrx")) {
			index2 = 23;
		} else if (chr2.equalsIgnoreCase("chry")) {
			index2 = 24;
		} else if (chr2.equalsIgnoreCase("chrm")) {
			index2 = 25;
		} else {
			chr2 = chr2.replaceFirst("chr", "");
			index2 = Integer.parseInt(chr2);
		}

		// Only the sign matters. For example, chr2 against chrX gives 2 - 23 = -21, so chr2 sorts
		// first. A tie on chromosome falls through to start, then to stop.
		int chrComparison = index1 - index2;
		if (chrComparison == 0) {
			chrComparison = o1.start - o2.start;
			if (chrComparison == 0) {
				chrComparison = o1.stop - o2.stop;
			}
		}
		return chrComparison;
	}
}
