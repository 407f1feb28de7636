/*
 * Scans one BAM file and prints tab-separated details of each read whose alignment start is in a
 * tracked set of positions. Each printed read adds its mate's start to the set, so that mate is
 * printed too when it appears later in the file. The reader skips validation errors but checks
 * block CRCs.
 */
package com.telvizo.surecall;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CheckReadScores {
	public static void main(String[] args) {

		SAMRecordIterator it = SamReaderFactory.makeDefault()
				.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
				.validationStringency(ValidationStringency.SILENT)
				.open(new File("C:/agilent/Data/QXT/L001_N701-N501_MCSC6614DNA1_Sorted_01Jul2014_12_05_15_07.bam")).iterator();

		int recsFound = 0;
		// Seeded with three starting positions. It grows during the scan and never shrinks.
		Set<Integer> allowedFirstPositions = new HashSet<Integer>();
		allowedFirstPositions.add(957566);
		allowedFirstPositions.add(957655);
		allowedFirstPositions.add(957472);
		while (it.hasNext()) {
			SAMRecord rec = it.next();
			if (allowedFirstPositions.contains(rec.getAlignmentStart())) {
				// Follow the chain of mates, adding each mate's position to the tracked set
				while (allowedFirstPositions.contains(rec.getAlignmentStart())) {
					System.out.println(rec.getReadName() + "\t" + rec.getAlignmentStart() +"\t"+rec.getInferredInsertSize()+"\t"+rec.getMateAlignmentStart()+"\t"+rec.getMateReferenceIndex()+"\t"+rec.getReadLength()+"\t"+new String(rec.getReadBases()));
					// Matching is by position only. A mate on another reference at the same start
					// is also tracked.
					allowedFirstPositions.add(rec.getMateAlignmentStart());
					if (!it.hasNext())
						break;
					rec = it.next();
				}
			}
		}
	}

	/**
	 * Sums only base qualities of 15 or more. For example, qualities 10, 20 and 30 give 50. The
	 * sum wraps negative once it passes 32767.
	 */
	private static short getScore(SAMRecord rec) {
		short score = 0;
		for (byte quality : rec.getBaseQualities())
			if (quality >= 15)
				score = (short) (score + quality);
		return score;
	}
}
