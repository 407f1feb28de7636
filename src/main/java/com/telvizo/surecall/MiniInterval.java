/*
 * Holds one BED line with its bounds parsed to int, so a non-numeric start or stop throws
 * NumberFormatException. length is stop minus start, so chr1 1000 2000 gives 1000.
 */
package com.telvizo.surecall;

import java.util.stream.IntStream;

/**
 * One line of a BED file: chromosome, start and stop, kept as written.
 */
public class MiniInterval {
	public String chr;
	public int start;
	public int stop;

	public MiniInterval(String chr, String start, String stop) {
		this.chr = chr;
		this.start = Integer.parseInt(start);
		this.stop = Integer.parseInt(stop);
	}

	public String getChr() {
		return chr;
	}

	public int length() {
		return stop - start;
	}

	/**
	 * The start, then the stop negated, as CombinedCoverage stores positions.
	 */
	public IntStream getStream() {
		return IntStream.of(start, -stop);
	}
}
