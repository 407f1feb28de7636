package com.telvizo.surecall.bamprocessor;

import htsjdk.samtools.SAMRecord;

final class SamRecordHolder implements Comparable<SamRecordHolder>
{
	SAMRecord record;
	SamRecordHolder pair;
	byte state;
	int indexInFile;

	public SamRecordHolder(SAMRecord record)
	{
		this.record = record;
		this.state = 0;
	}

	@Override
	public int compareTo(SamRecordHolder o)
	{
		return Integer.compare(getScore(), o.getScore());
	}

	/**
	 * For example, 1000 bases at quality 40 give 40000. Only qualities of 15 or more count,
	 * including the mate's.
	 */
	public int getScore()
	{
		int score = 0;
		for (byte q : record.getBaseQualities()) if (q >= 15) score += q;
		if (pair != null) for (byte q : pair.record.getBaseQualities()) if (q >= 15) score += q;
		return score;
	}
}
