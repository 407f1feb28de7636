/*
 * Holds metric results for an interval: two fixed threshold ladders, each with a count array of
 * the same length, plus a zero-coverage fraction and read counts.
 */
package com.telvizo.surecall.bamprocessor;

public class IntervalMetrics
{
	public int[] noTargetReads =
			{ 1, 5, 10, 20, 50, 100, 200, 500, 1000, 5000, 10000 };
	public int[] noTargetReadsCnt = new int[noTargetReads.length];
	public int[] targetBases =
			{ 1, 5, 10, 20, 50, 100, 200, 500, 1000, 5000, 10000 };
	public int[] targetBasesCnt = new int[targetBases.length];
	public float fracZeroCoveredRegion;
	public int numSurePaddedBaitReads;
	public int numSurePadded2xBaitReads;
	public int[][] stenbergArray;
}
