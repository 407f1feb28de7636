/*
 * Walks two BAM files side by side and groups each file's consecutive records that share reference
 * index and alignment start. Groups are compared by read name, and reads found in only one file
 * are reported. Groups line up only if both files follow coordinateComparator's order. Each round
 * prints counts, the record index where each group starts, and the position. The run stops after
 * more than 100 counted mismatches or when either file runs out. Remaining records are then
 * counted, and totals and a mismatch flag are printed.
 */
package com.telvizo.surecall.bamprocessor;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BamFileComparator {
	/**
	 * Shared by both readers: validation is silent, block CRCs are checked, and each record keeps
	 * its source.
	 */
	final static SamReaderFactory factory = SamReaderFactory.makeDefault()
			.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
			.validationStringency(ValidationStringency.SILENT);

	public static void main(String[] args) {
		long start = new Date().getTime();
		compareBams(
				"C:/agilent/Data/QXT/sorted.bam",
				"C:/agilent/Data/QXT/L001_N701-N501_MCSC6614DNA1_Sorted_22Jan2015_13_18_41_772.mdup.bam");

		System.out.println("Total Time Taken: " + (new Date().getTime() - start));
	}

	public static Comparator<SAMRecord> coordinateComparator = new Comparator<SAMRecord>() {
		@Override
		public int compare(SAMRecord samRecord1, SAMRecord samRecord2) {
		
			// Negating makes an unmapped index (-1) become 1, and any mapped index becomes 0 or
			// less. So unmapped records sort after mapped ones, and two unmapped records compare
			// equal.
			if(samRecord1.getReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX || samRecord2.getReferenceIndex() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
				return Integer.compare(samRecord1.getReferenceIndex()*-1, samRecord2.getReferenceIndex()*-1);
			}else {
				int referenceIndex1 = samRecord1.getReferenceIndex();
				int referenceIndex2 = samRecord2.getReferenceIndex();
				if (referenceIndex1 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
					return (referenceIndex2 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX ? 0 : 1);
				} else if (referenceIndex2 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
					return -1;
				}
				final int referenceComparison = referenceIndex1 - referenceIndex2;
				if (referenceComparison != 0) {
					return referenceComparison;
				}
				// Records on the same reference are ordered by alignment start alone, so reads
				// sharing a start form one group.
				return samRecord1.getAlignmentStart() - samRecord2.getAlignmentStart();
			}
		}
	};

	public static void compareBams(String path1, String path2) {
		SamReader reader_1 = factory.open(new File(path1));
		SamReader reader_2 = factory.open(new File(path2));
		SAMRecordIterator it1 = reader_1.iterator();
		SAMRecordIterator it2 = reader_2.iterator();
		// Counts records read from each file, including the look-ahead record. It starts at 1
		// because one record is read before the loop.
		int index1 = 1;
		int index2 = 1;
		boolean filesMatch = true;
		int missingCount = 0;
		int mismatchLimit = 100;
		boolean loopFlag = true;

		// Each file must hold at least one record, or next throws NoSuchElementException.
		SAMRecord rec1 = it1.next();
		SAMRecord rec2 = it2.next();
		boolean iterate1 = true;
		boolean iterate2 = true;
		ArrayList<SAMRecord> list1 = new ArrayList<SAMRecord>();
		ArrayList<SAMRecord> list2 = new ArrayList<SAMRecord>();
		while (loopFlag) {
			if (missingCount > mismatchLimit) {
				System.out.println("Lots of mismatches found. Exiting.");
				break;
			}
			// Collect all records sharing the same coordinate from each file
			if (iterate1) {
				list1.add(rec1);
				// Reads ahead until a record's coordinate differs. That record stays in rec1 and
				// starts the next group. After records 1 and 2 match and record 3 differs, index1
				// is 3, so index1 - list1.size() gives 1, the group's first record.
				while (it1.hasNext()) {
					rec1 = it1.next();
					index1++;
					if (coordinateComparator.compare(rec1, list1.get(0)) == 0) {
						list1.add(rec1);
					} else {
						break;
					}
				}
			}
			if (iterate2) {
				list2.add(rec2);
				while (it2.hasNext()) {
					rec2 = it2.next();
					index2++;
					if (coordinateComparator.compare(rec2, list2.get(0)) == 0) {
						list2.add(rec2);
					} else {
						break;
					}
				}
			}

			int comp = coordinateComparator.compare(list1.get(0), list2.get(0));
			// Every round adds one, and a clean match takes it back at 409. So each round with a
			// difference adds exactly one toward the limit.
			missingCount++;
			if (comp == 0) {
				Set<String> list1Names = new HashSet<String>();
				for (SAMRecord samRecord : list1) {
					list1Names.add(samRecord.getReadName());
				}
				Set<String> list2Names = new HashSet<String>();
				for (SAMRecord samRecord : list2) {
					list2Names.add(samRecord.getReadName());
				}
				Set<String> commonNames = new HashSet<>(list1Names);
				commonNames.retainAll(list2Names);
				// Names can match while sizes differ when a name repeats within a group. For
				// example, {a, a, b} against {a, b} reports 1 read missing in File2.
				if (commonNames.size() == list1Names.size() && commonNames.size() == list2Names.size()) {
					if (list1.size() > list2.size()) {
						System.out.println("0 reads missing in File1 and " + (list1.size() - list2.size())
								+ " reads missing in File2 at index:" + (index1 - list1.size()) + ", " + (index2 - list2.size()) + " Pos: "
								+ list1.get(0).getAlignmentStart() + ", " + list2.get(0).getAlignmentStart());
						missingCount++;
						filesMatch = false;
					} else if (list2.size() > list1.size()) {
						System.out.println((list2.size() - list1.size()) + " reads missing in File1 and 0 reads missing in File2 at index:"
								+ (index1 - list1.size()) + ", " + (index2 - list2.size()) + " Pos: " + list1.get(0).getAlignmentStart() + ", "
								+ list2.get(0).getAlignmentStart());
						missingCount++;
						filesMatch = false;
					}
					// Both files have more records, so both advance. rec1 and rec2 already hold
					// the next groups' first records.
					if (it1.hasNext() && it2.hasNext()) {
						missingCount--;
						iterate1 = true;
						iterate2 = true;
						list1.clear();
						list2.clear();
					} else {
						loopFlag = false;
						break;
					}
				} else {
					// Each set is left with the names found only in its own file. For example, {a,
					// b, c} against {b, c, d} leaves {a} and {d}, giving 1 missing in each file.
					list1Names.removeAll(commonNames);
					list2Names.removeAll(commonNames);
					System.out.println(list2Names.size() + " reads missing in File1 and " + list1Names.size() + " reads missing in File2 at index:"
							+ (index1 - list1.size()) + ", " + (index2 - list2.size()) + " Pos: " + list1.get(0).getAlignmentStart() + ", "
							+ list2.get(0).getAlignmentStart());
					filesMatch = false;
					list1.clear();
					list2.clear();
					iterate1 = true;
					iterate2 = true;
					if (!(it1.hasNext() && it2.hasNext())) {
						loopFlag = false;
						break;
					}
				}
			} else if (comp < 0) {
				System.out.println("0 reads missing in File1 and " + (list1.size()) + " reads missing in File2 at index:" + (index1 - list1.size())
						+ ", " + (index2 - list2.size()) + " Pos: " + list1.get(0).getAlignmentStart() + ", " + list2.get(0).getAlignmentStart());
				filesMatch = false;
				if (it1.hasNext() && it2.hasNext()) {
					iterate1 = true;
					iterate2 = false;
					list1.clear();
				} else {
					loopFlag = false;
					break;
				}
			} else if (comp > 0) {
				System.out.println((list2.size()) + " reads missing in File1 and 0 reads missing in File2 at index:" + (index1 - list1.size()) + ", "
						+ (index2 - list2.size()) + " Pos: " + list1.get(0).getAlignmentStart() + ", " + list2.get(0).getAlignmentStart());
				filesMatch = false;
				if (it1.hasNext() && it2.hasNext()) {
					iterate1 = false;
					iterate2 = true;
					list2.clear();
				} else {
					loopFlag = false;
					break;
				}
			} else {
				System.err.println("Invalid value:" + comp);
				System.exit(-1);
			}
		}
		// Drains the rest of each file so the printed totals cover every record.
		while (it1.hasNext()) {
			index1++;
			it1.next();
		}
		while (it2.hasNext()) {
			index2++;
			it2.next();
		}
		CloserUtil.close(List.of(it1, it2, reader_1, reader_2));

		System.out.println("Found " + index1 + " records in " + path1);
		System.out.println("Found " + index2 + " records in " + path2);
		// Prints true when any difference was reported.
		System.out.println("Mismatches found: " + !filesMatch);
	}

}
