/*
 * Passes region statistics from producers to a consumer through a bounded blocking queue of
 * DataPoint entries. A null chromosome, or an explicit triggerTermination call, enqueues a
 * PoisonRecord as an end marker. put blocks while the queue holds 100000 entries, and on interrupt
 * the stack trace is printed and the point is dropped.
 */
package com.telvizo.surecall.bamprocessor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class ReadDepthStatisticsList
{
	protected ArrayBlockingQueue<DataPoint> dataPoints = new ArrayBlockingQueue<>(100000);

	public void addDataPoint(String chr, int startOffset, int stopOffset,
			ReadDepthStatistics stats, int bedOffset)
	{
		try
		{
			if (chr != null)
				dataPoints.put(new DataPoint(chr, startOffset, stopOffset, stats, bedOffset));
			else
				triggerTermination();
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}

	public void triggerTermination()
	{
		try
		{
			dataPoints.put(new PoisonRecord(null, 0, 0, null, 0));
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}

	protected class DataPoint
	{
		String chr;
		int start;
		int stop;
		ReadDepthStatistics stats;
		int offset;

		public String getLocation()
		{
			return this.chr + ":" + this.start + "-" + this.stop;
		}

		public ReadDepthStatistics getStats()
		{
			return this.stats;
		}

		public int getOffset()
		{
			return this.offset;
		}

		public DataPoint(String chr, int offset, int stop, ReadDepthStatistics stats, int bedOffset)
		{
			this.chr = chr;
			this.start = offset;
			this.stop = stop;
			this.stats = stats;
			this.offset = bedOffset;
		}

		public String getBadIntervalList()
		{
			ArrayList<int[]> badBases = this.stats.getBadBases();
			if (badBases != null && badBases.size() > 0)
			{
				StringBuffer list = new StringBuffer();
				for (int c = 0; c < badBases.size(); c++)
				{
					// Each bad range [s, e] is printed as s + offset - 1 and e + offset, so with
					// offset 100 the range [3,5] becomes 102 and 105.
					list.append(this.chr + "\t" + (badBases.get(c)[0] + this.offset - 1) + "\t"
							+ (badBases.get(c)[1] + this.offset) + ";");
				}
				// This drops the trailing semicolon; a null or empty list returns null instead of
				// an empty string.
				return list.substring(0, list.length() - 1);
			}
			else
				return null;
		}

		public String getLocationTabSep()
		{
			return this.chr + "\t" + this.start + "\t" + this.stop;
		}
	}

	protected final class PoisonRecord extends DataPoint
	{
		public PoisonRecord(String chr, int startOffset, int stopOffset, ReadDepthStatistics st, int bedOffset)
		{
			super(chr, startOffset, stopOffset, st, bedOffset);
		}
	}
}
