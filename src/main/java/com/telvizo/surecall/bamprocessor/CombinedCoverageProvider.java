/*
 * Builds per-chromosome interval lists from tab-separated target files and records, for each
 * aligned read, which of those intervals it touches. The constructor reads the covered,
 * analyzable, optional padded and optional user files once through buildIntervals. Overlapping or
 * touching intervals are folded into CombinedCoverage groups in position order, and then the
 * readers are closed. After that, updateInterval finds each read by binary search in the combined,
 * user and padded maps, and every interval it hits updates its own depth data. Shared atomic
 * counters record how many reads reach each padding level, the covered region and the analyzable
 * region, and the getters read them back.
 */
package com.telvizo.surecall.bamprocessor;

import com.telvizo.surecall.MiniInterval;
import com.telvizo.surecall.SamBamUtil;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloserUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class CombinedCoverageProvider {

	private BufferedReader coveredReader;
	private BufferedReader analyzableReader;
	private BufferedReader userCoverageFileReader;
	private BufferedReader coveredPaddedFileReader ;
	public int analyzableBaseCnt;
	public int coveredBaseCnt;
	/**
	 * Stays -1 unless a padded file was given; in that case buildIntervals sets it to the summed
	 * length of the padded intervals.
	 */
	public int coveredPaddedBasecnt= -1;
	private Map<String, List<MiniInterval>> analyzableIntervals;
	/**
	 * Null when no user file was given or none of its lines gave an interval, which updateInterval
	 * checks before using it.
	 */
	private HashMap<String,ArrayList<CombinedCoverage>> userProvidedCoverageIntervals;
	private int[] padding;
	private ReadDepthStatisticsList readDepthStatsList;
	private boolean isSureSelectSample = false;
	private String coveredPaddedFile;
	public HashMap<String, ArrayList<CombinedCoverage>> getPaddedIntervals() {
		return paddedIntervals;
	}

	private HashMap<String,ArrayList<CombinedCoverage>> allIntervals;

	private HashMap<String,ArrayList<CombinedCoverage>> paddedIntervals;
	/**
	 * Holds one counter per padding level, then the covered counter at length-2 and the analyzable
	 * counter at length-1.
	 */
	private AtomicInteger[] numReadsInRegion;
	/**
	 * Index i holds the name for which getSequenceNumberForChromosome returns i, for example chr7
	 * at 6 and chrX at 22.
	 */
	public static final String[] chrNames = new String[] { "chr1", "chr2",
		"chr3", "chr4", "chr5", "chr6", "chr7", "chr8", "chr9", "chr10",
		"chr11", "chr12", "chr13", "chr14", "chr15", "chr16", "chr17",
		"chr18", "chr19", "chr20", "chr21", "chr22", "chrX", "chrY", "chrM" };
	public CombinedCoverageProvider(String coveredIntervalsPath, String analyzableIntervalsPath, String userProvidedCovFilePath,int[] padding, ReadDepthStatisticsList readDepthStatsList, String coveredPaddedFilePath) throws NumberFormatException, IOException {
		coveredReader = SamBamUtil.getReader(coveredIntervalsPath);
		analyzableReader = SamBamUtil.getReader(analyzableIntervalsPath);
		if(coveredPaddedFilePath!=null )
		{
			coveredPaddedFile=coveredPaddedFilePath;
			coveredPaddedFileReader= SamBamUtil.getReader(coveredPaddedFilePath);
		}
		if(userProvidedCovFilePath!=null )
		{
			userCoverageFileReader= SamBamUtil.getReader(userProvidedCovFilePath);
		}
		if(readDepthStatsList!=null)this.readDepthStatsList=readDepthStatsList;
		// A null padding, or one whose first value is zero, falls back to the two levels 100 and
		// 200, which gives four counters below.
		if(padding!=null&& padding[0]!=0) this.padding= padding;
		else this.padding= new int[]{100,200};
		numReadsInRegion=new  AtomicInteger[this.padding.length+2];
		for(int i=0;i<numReadsInRegion.length;i++)
		{
			numReadsInRegion[i]= new AtomicInteger();
		}
		// The interval files are read only here, so their readers are closed after it.
		try {
			buildIntervals(this.padding);
		} finally {
			CloserUtil.close(Arrays.asList(coveredReader, analyzableReader, userCoverageFileReader, coveredPaddedFileReader));
		}
	}
	public HashMap<String, ArrayList<CombinedCoverage>> getAllIntervals() {
		return allIntervals;
	}

	/**
	 * Returns a contiguous view of the sorted list for the read's chromosome, covering every
	 * interval whose padded span the read meets, or null when there is none.
	 */
	public List<CombinedCoverage> getIntervalsForRead(SAMRecord read, HashMap<String, ArrayList<CombinedCoverage>> intervalArray) {

		String refName= read.getReferenceName();
		// Names that give -1 or more than 24 are rejected here, so chrNames is never indexed out
		// of range; for example "chr7" passes as 6, while "1" gives -1.
		if(getSequenceNumberForChromosome(refName)<0||getSequenceNumberForChromosome(refName)>24)return null;
		int seqNum= getSequenceNumberForChromosome(refName);
		ArrayList<CombinedCoverage>  list =  intervalArray.get(chrNames[seqNum]);
		if(list==null || list.isEmpty())
			return null;
		int startIdx = findIntersectingInterval(list, read.getAlignmentStart(), true);
		int endIdx = findIntersectingInterval(list, read.getAlignmentEnd(), false);
		// A read lying wholly in a gap gives inverted indices. With padded spans [100,200] and
		// [300,400], a read at 220-250 gets a first index of 1 and a last index of 0.
		if(endIdx< startIdx) return null;
		if(startIdx==endIdx && (read.getAlignmentEnd() < list.get(startIdx).getPaddedStart() || read.getAlignmentStart() > list.get(startIdx).getPaddedEnd())) return null;
		// The sublist is backed by the stored list, so the CombinedCoverage objects it returns are
		// the shared ones.
		return list.subList(startIdx, endIdx+1);
	}

	/**
	 * Uppercase or lowercase chrX, chrY and chrM map to 22, 23 and 24. Any other name has
	 * everything after its first three characters parsed as a number minus one, and any exception,
	 * such as a name shorter than three characters, gives -1.
	 */
	private int getSequenceNumberForChromosome(String refName) {

		try {
			switch (refName.toLowerCase()) {
			case "chrx":
				return 22;
			case "chry":
				return 23;
			case "chrm":
				return 24;
			default:
				return Integer.parseInt(refName.substring(3,
						refName.length())) - 1;
			}

		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Binary search on padded bounds, which relies on the list being ordered by position with
	 * non-overlapping groups.
	 */
	private int findIntersectingInterval(ArrayList<CombinedCoverage> list, int test, boolean first) {
		int start = 0;
		int end = list.size() - 1;

		while (start <= end) {
			int middle = (start + end) >>> 1;
			CombinedCoverage full = list.get(middle);
			if (full.getPaddedEnd() < test) {
				start = middle + 1;
			} else if (full.getPaddedStart() > test) {
				end = middle - 1;
			} else {
				//Finds the mininum of all intersecting intervals
				if (first) {
					// Only neighbours whose padded span strictly contains the test position are
					// taken in; a neighbour that merely ends or starts on it is left out.
					while (middle > 0 && list.get(middle - 1).getPaddedStart() < test	&& list.get(middle - 1).getPaddedEnd() > test) {
						middle--;
					}
				}else
				{
					//Finds the maxinum of all intersecting intervals
					while (middle < list.size()-1 && list.get(middle + 1).getPaddedStart() < test
							&& list.get(middle + 1).getPaddedEnd() > test) {
						middle++;
					}
				}
				return middle;
			}
		}
		// With no hit, start is the index of the first interval past the position, so the first
		// search gets that interval and the last search gets the one before it.
		return first ? start : (start - 1);
	}

	/**
	 * Widens the per-interval counts to the counter layout when update returns one slot fewer,
	 * filling in the analyzable slot.
	 */
	private Object createResponse(CombinedCoverage combCov, SAMRecord record) {
		int[] covArray= combCov.update(record);
		if(covArray.length== numReadsInRegion.length) return covArray;
		else
		{
			int[] revisedArray= new int[numReadsInRegion.length];
			for(int i=0;i< covArray.length;i++)
			{
				revisedArray[i]= covArray[i];
			}
			// An interval with only covered data adds nothing to the analyzable count. Any other
			// interval repeats its covered count there, taken from the last returned slot.
			if(combCov.isOnlyCovered())
			{
				revisedArray[covArray.length]= 0;
			}
			else
			{
				revisedArray[covArray.length]= covArray[covArray.length-1];
			}
			return revisedArray;
		}
	}
	
	public void updateInterval(SAMRecord record) throws NumberFormatException, IOException {
		if(record.getReadName().equals("HWI-ST525:305:D1D4CACXX:4:2313:2446:85825"))
		{
			System.out.println();
		}
	
		// Only the combined covered and analyzable map feeds the shared read counters.
		List<CombinedCoverage>	intersectingIntervalList = getIntervalsForRead(record, allIntervals );
		if(intersectingIntervalList!=null && intersectingIntervalList.size()>0)
		{
			Object[] readCnts= intersectingIntervalList.parallelStream().map(e->createResponse(e,record)).toArray();
			// Each flag ensures that a read touching several intervals adds at most one to each
			// counter.
			boolean[] covered= new boolean[numReadsInRegion.length];
			for(int i=0;i< readCnts.length;i++)
			{
				int[] responsePerInterval= (int[]) readCnts[i];
				for(int j=0;j< responsePerInterval.length;j++)
				{
					if(!covered[j]&& responsePerInterval[j]>0)
					{
						numReadsInRegion[j].getAndIncrement();
						covered[j]= true;
					}
				}
			}
		}
		if(userProvidedCoverageIntervals!=null && userProvidedCoverageIntervals.size()>0)
		{
			intersectingIntervalList= getIntervalsForRead(record,userProvidedCoverageIntervals);

			// User and padded intervals keep their own depths and do not affect the read counters.
			if(intersectingIntervalList!=null && intersectingIntervalList.size()>0)
				intersectingIntervalList.parallelStream().forEach(e-> e.updateDepthsNew(record));
		}

		if(paddedIntervals!=null && paddedIntervals.size()>0)
		{
			intersectingIntervalList= getIntervalsForRead(record,paddedIntervals);
			
			if(intersectingIntervalList!=null && intersectingIntervalList.size()>0)
				intersectingIntervalList.parallelStream().forEach(e-> e.updateDepthsNew(record));
		}
	}

	/**
	 * Each file keeps only non-blank lines that begin with "chr" and reads their first three
	 * tab-separated fields as chromosome, start and end.
	 */
	public void buildIntervals(int[] padding) throws NumberFormatException,
	IOException {
		   Map<String, List<MiniInterval>> coveredIntervals;
		   coveredIntervals =
	                    coveredReader
	                    .lines().parallel()
	                    .filter(l-> l.trim().length()>0 && l.startsWith("chr"))
	                    .map(l -> l.split("\t"))
	                    .map(t -> new MiniInterval(t[0], t[1], t[2]))
	                    .collect(Collectors.groupingBy(MiniInterval::getChr));
		   Map<String, List<MiniInterval>> coveredPaddedIntervals=new HashMap<String, List<MiniInterval>>();
		   //In case of SS sample
		   if(coveredPaddedFileReader!=null)
		   {
			   coveredPaddedIntervals=
		                	coveredPaddedFileReader
		                    .lines().parallel()
		                    .filter(l-> l.trim().length()>0 && l.startsWith("chr"))
		                    .map(l -> l.split("\t"))
		                    .map(t -> new MiniInterval(t[0], t[1], t[2]))
		                    .collect(Collectors.groupingBy(MiniInterval::getChr));
			   // The summed lengths of the padded, covered and analyzable intervals are sums over
			   // all intervals, so overlapping intervals count their shared bases again.
			   coveredPaddedBasecnt = coveredPaddedIntervals
		                                .values().parallelStream().flatMap(e -> e.stream())
		                        		.mapToInt(MiniInterval::length)
		                                .sum();
		   }
		  
		   coveredBaseCnt = coveredIntervals
	                                .values().parallelStream().flatMap(e -> e.stream())
	                        		.mapToInt(MiniInterval::length)
	                                .sum();
		   analyzableIntervals =
	                	analyzableReader
	                    .lines()
	                    .parallel()
	                    .filter(l->l.trim().length()>0 && l.startsWith("chr"))
	                    .map(l -> l.split("\t"))
	                    .map(t -> new MiniInterval(t[0], t[1], t[2]))
	                    .collect(Collectors.groupingBy(MiniInterval::getChr));
		   analyzableBaseCnt= analyzableIntervals
	                    .values().parallelStream().flatMap(e -> e.stream())
	            		.mapToInt(MiniInterval::length)
	                    .sum();
		   Map<String, List<MiniInterval>> userCoverageIntervals= null;
		   if(userCoverageFileReader!=null)
		   {
			   userCoverageIntervals = 
						userCoverageFileReader
	                    .lines()
	                    .parallel()
	                    .filter(l ->l.trim().length()>0  && l.startsWith("chr"))
	                    .map(l -> l.split("\t"))
	                    .parallel()
	                    .filter(l -> !l[1].equalsIgnoreCase(l[2]))
	                    .map(t -> new MiniInterval(t[0], t[1], t[2]))
	                    .collect(Collectors.groupingBy(MiniInterval::getChr));
		   }
		   else
		   {
			   userCoverageIntervals= new HashMap<>();
		   }
		   allIntervals= new HashMap<>();
		   // Only chromosomes in the covered file get entries, and analyzable intervals are
		   // appended into the covered list itself before the groups are built.
		   for (String chr : coveredIntervals.keySet()) {
				List<MiniInterval> list = coveredIntervals.get(chr);
				List<MiniInterval> list2 = analyzableIntervals.get(chr);
				if(list2!=null) list.addAll(list2);
				ArrayList<CombinedCoverage> coverages= getCoverageList(chr,getPositionArray(list),padding);
				allIntervals.put(chr, coverages);
				
			}
		   if(userCoverageIntervals!=null && userCoverageIntervals.size()>0)
			{
				userProvidedCoverageIntervals=  new HashMap<>();
			for (String chr : userCoverageIntervals.keySet()) {
				// User intervals are reduced to one merged span per group, built with null
				// padding.
				ArrayList<CombinedCoverage> currentUserProvidedCoverageIntervals= getCoverageListMergingOverlaps(chr,getPositionArray(userCoverageIntervals.get(chr)),null);
				userProvidedCoverageIntervals.put(chr,currentUserProvidedCoverageIntervals);
			}
			}
		   paddedIntervals=new HashMap<>();
		   for (String chr : coveredPaddedIntervals.keySet())
		   {
			   isSureSelectSample=true;
			   // Padded intervals are built without padding and are marked as not only covered.
			   ArrayList<CombinedCoverage> currentPaddedIntervals = getCoverageList(chr,getPositionArray(coveredPaddedIntervals.get(chr)),null);
			    currentPaddedIntervals.parallelStream().forEach(e->e.setOnlyCovered(false));
			 
			    paddedIntervals.put(chr, currentPaddedIntervals);
				// When a padded file has intervals, every combined interval is marked ineligible
				// for the QC files; repeating this for each chromosome gives the same result.
				makeIntervalsUnavailableForRegionBelowFile(allIntervals);
		   }
		
	}
	/**
	 * Clears the QC-file flag on every interval of every chromosome in the given map.
	 */
	public void makeIntervalsUnavailableForRegionBelowFile(HashMap<String, ArrayList<CombinedCoverage>> coverages) {
		ArrayList<CombinedCoverage> list;
		for (String chr : coverages.keySet()) {
			
			 list = coverages.get(chr);
			 for (CombinedCoverage combinedCoverage : list) {
				 combinedCoverage.setEligibleForQcFiles(false);
			}
		}
	}
	private ArrayList<CombinedCoverage> getCoverageListMergingOverlaps(String chr, int[] intervalsArray, int[] padding)
	{
		int endCounter = 0;
		int start = 0;
		// The sort is stable, so values at the same position keep the order getPositionArray gave
		// them.
		int[] positions = Arrays.stream(intervalsArray).boxed().sorted(new Comparator<Integer>(){
			@Override
			public int compare(Integer o1, Integer o2) {
				return Integer.compare(Math.abs(o1), Math.abs(o2));
			}
		}).mapToInt(e->e).toArray();
		ArrayList<CombinedCoverage> coverages = new ArrayList<>();
		for (int i = 0; i < positions.length; i++) {
			// Unlike getCoverageList, zero counts here as a closing value.
			if (positions[i] > 0) endCounter = endCounter + 1; else endCounter = endCounter - 1;
			if (endCounter == 0) {
				// Only the first and last values of the group are kept. For example, 10, 20, -20,
				// -30 becomes {10, -30}.
				coverages.add(new CombinedCoverage(chr, new int[] {positions[start], positions[i]},padding, readDepthStatsList));
				start=i+1;
			}
		}
		return coverages ;
	}

	/**
	 * Sweeps the sorted signed values and closes a group each time the open count returns to zero.
	 * For example, 10, 15, -20, -25, 40, -50 gives one group [10, 15, -20, -25] and another group
	 * [40, -50].
	 */
	public ArrayList<CombinedCoverage> getCoverageList(String chr,int[] intervalsArray,int[] padding)
	{
		int endCounter = 0;
		int start = 0;
		ArrayList<CombinedCoverage> coverages = new ArrayList<>();
		for (int i = 0; i < intervalsArray.length; i++) {
			// Values at or above zero open an interval and negative values close one.
			if (intervalsArray[i] >= 0) endCounter = endCounter + 1; else endCounter = endCounter - 1;
			if (endCounter == 0) {
				// The group keeps every boundary in its range, not just the outer two.
				coverages.add(new CombinedCoverage(chr, Arrays.copyOfRange(intervalsArray, start, i+1),padding, readDepthStatsList));
				start=i+1;
			}
		}
		return coverages ;
	}
	/**
	 * Because of the tie rule, an interval opening where another closes stays in the same group.
	 * For example, 10, -20, 20, -30 sorts to 10, 20, -20, -30, and the open count runs 1, 2, 1, 0,
	 * giving one group.
	 */
	public int[] getPositionArray(List<MiniInterval> trackList)
	{
		// Sorted by absolute position; on equal positions the positive value comes first
		int[] positions = trackList.parallelStream().flatMapToInt(e -> e.getStream()).boxed().sorted(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				int diff = Integer.compare(Math.abs(o1), Math.abs(o2));
				if (diff == 0 ) {
					diff = -1 * Integer.compare(o1, o2);
				}
				return diff;
			}
		}).mapToInt(e->e).toArray();
		return positions;
	}
	/**
	 * Builds a provider from one design directory, using the same file for the covered, user and
	 * padded inputs, and prints each user interval.
	 */
	public static void main(String[] args) throws NumberFormatException, IOException {
		String dir= "C:/agilent/Agilent_SureCall_3.1.1.11/Server/CommonStorage/gprdesigns/OneSeqDesign1442438511212401620133";
		CombinedCoverageProvider obj= new CombinedCoverageProvider(dir+"/OneSeq Constitutional Panel_Covered.bed", dir+"/OneSeq Constitutional Panel_analyzableTarget.bed",dir+"/OneSeq Constitutional Panel_Covered.bed",new int[]{100,200},null,dir+"/OneSeq Constitutional Panel_Covered.bed");
		for (String key: obj.userProvidedCoverageIntervals.keySet())
		{
			for (CombinedCoverage coverage : obj.userProvidedCoverageIntervals.get(key)) {
				System.out.println(coverage);
			}
		}
	
}
	
	public HashMap<String, ArrayList<CombinedCoverage>> getUserProvidedCoverageIntervals() {
		return userProvidedCoverageIntervals;
	}
	public Map<String, List<MiniInterval>> getAnalyzableIntervals() {
		return analyzableIntervals;
	}
	public void setAnalyzableIntervals(
			Map<String, List<MiniInterval>> analyzableIntervals) {
		this.analyzableIntervals = analyzableIntervals;
	}
	public int getNumReadsOnCovered() {
		return numReadsInRegion[numReadsInRegion.length-2].get();
	}
	public int getNumReadsOnAnalyzable() {
		// When no read reached the analyzable counter, the covered count is returned in its place.
		return numReadsInRegion[numReadsInRegion.length-1].get()>0?numReadsInRegion[numReadsInRegion.length-1].get():getNumReadsOnCovered();
	}
	/**
	 * Copies the per-padding-level counters in padding order.
	 */
	public int[] getNumReadsOnPadded() {
		
		if(this.padding.length>0)
		{
			int[] numReadsInPadded= new int[this.padding.length];
			for(int i=0;i< numReadsInPadded.length;i++)
			{
				numReadsInPadded[i]= numReadsInRegion[i].get();
			}
			return numReadsInPadded;
		}
		else return new int[0];
	}


}
