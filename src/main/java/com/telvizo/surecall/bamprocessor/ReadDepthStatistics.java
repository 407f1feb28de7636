/*
 * Accumulates count, sum, min and max over (position, depth) pairs passed to accept, and collects
 * positions whose depth is below the shared static badThreshold as merged inclusive ranges. Each
 * bad position enters as a one-base range, and pack then re-sorts and coalesces the whole list, so
 * the list is sorted and non-overlapping after every call. combine folds another instance in the
 * same way.
 */
package com.telvizo.surecall.bamprocessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.Consumer;

public class ReadDepthStatistics implements Consumer<int[]>
{

	private long count;
	private long sum;
	/**
	 * These start at opposite extremes so the first accepted value replaces both; with no input
	 * they keep those values.
	 */
	private int min = Integer.MAX_VALUE;
	private int max = Integer.MIN_VALUE;

	// parameters to track "bad" bases
	public static int badThreshold;
	private long badCount;
	private ArrayList<int[]> badBases = new ArrayList<int[]>();

	public ArrayList<int[]> getBadBases()
	{
		return badBases;
	}

	@Override
	public void accept(int[] point)
	{
		count++;
		sum += point[1];
		min = Math.min(min, point[1]);
		max = Math.max(max, point[1]);

		// find any bad bases
		if (point[1] < badThreshold)
		{
			badCount++;
			badBases.add(new int[] { point[0], point[0] });
			pack();
		}
	}

	private void pack()
	{
		if (badBases.size() > 1)
		{
			Collections.sort(badBases, new Comparator<int[]>()
			{
				@Override
				public int compare(int[] first, int[] second)
				{
					int ret = Integer.compare(first[0], second[0]);
					if (ret == 0)
						ret = Integer.compare(first[1], second[1]);
					return ret;
				}
			});
			Iterator<int[]> iter = badBases.iterator();
			int[] prev = iter.next();
			while (iter.hasNext())
			{
				int[] curr = iter.next();
				// Adjacent ranges merge too: [4,4] followed by [5,5] becomes [4,5], since 5 <= 4 +
				// 1.
				if (curr[0] <= prev[1] + 1)
				{
					// A range inside prev leaves prev's end as it is.
					prev[1] = Math.max(prev[1], curr[1]);
					iter.remove();
				}
				else
					prev = curr;
			}
		}
	}

	public final long getCount()
	{
		return count;
	}

	public final long getBadCount()
	{
		return badCount;
	}

	public final long getSum()
	{
		return sum;
	}

	public final int getMin()
	{
		return min;
	}

	public final int getMax()
	{
		return max;
	}

	public final double getAverage()
	{
		return getCount() > 0 ? ((double) getSum()) / getCount() : 0.0;
	}

	public void combine(ReadDepthStatistics other)
	{
		count += other.count;
		sum += other.sum;
		badCount += other.badCount;
		min = Math.min(min, other.min);
		max = Math.max(max, other.max);
		badBases.addAll(other.badBases);
		pack();
	}

	@Override
	public String toString()
	{
		return String.format("%s{count=%d, sum=%d, min=%d, average=%f, max=%d}", getClass()
				.getSimpleName(), getCount(), getSum(), getMin(), getAverage(), getMax());
	}

	public float getPerBasesBelowThresh()
	{
		// With no accepted points this is 0 * 100 / 0 in float arithmetic, which gives NaN rather
		// than throwing.
		return this.getBadCount() * 100f / this.getCount();
	}
}
