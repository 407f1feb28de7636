/*
 * Accumulates read coverage for one target on a chromosome: a covered region, optional analyzable
 * sub-regions inside it, and nested padding layers around it. The constructor encodes these as
 * signed boundaries, with starts positive and ends negated, and builds a per-base depth array
 * whose sign marks analyzable bases. update is called once per aligned read to count reads per
 * region and, for reads touching the covered region, to add their aligned blocks to the depths.
 * The per-base reports read the depth array, so they must run before process or
 * getDataForCoverageInfoFile, which both release it. process folds depths and read counts into
 * frequency distributions and per-region statistics, and add merges processed blocks into one
 * summary.
 */
package com.telvizo.surecall.bamprocessor;

import com.telvizo.surecall.ChromSorter;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.Interval;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.Frequency;

public class CombinedCoverage {
    /**
     * Per-base values over the covered region only, with index 0 at the covered start, stored as
     * depth + 1 with a sign: positive for analyzable bases, negative for the rest, so -3 is a
     * non-analyzable base at depth 2. Set to null by process and by getDataForCoverageInfoFile.
     */
    private short[] depths;
    /**
     * Reads passed to updateDepthsNew, summed across blocks by add.
     */
    private int numTotalReads;
    /**
     * Within this class only add changes it, by summing.
     */
    private long nearBaitTargetBases;
    /**
     * Region boundaries: padded starts, the covered start, analyzable start/end pairs, the covered
     * end, then padded ends, each end negated; e.g. {900, 950, 1000, -2000, -2050, -2100} for
     * padding 50 and 100 around 1000-2000.
     */
    private int [] positions;
    /**
     * Number of padding layers on each side, taken from the tiling array length.
     */
    private int paddingCnt; 
    private boolean isEligibleForQcFiles = true;
    /**
     * Read counts per interval, index-aligned with intervalIndex: padding layers outermost first,
     * then the covered region, then each analyzable region. Nulled by process.
     */
    private AtomicInteger [] numReads;
    /**
     * True when the covered region is itself the only analyzable region; the depth array then
     * starts all positive and update uses one slot instead of two.
     */
    private boolean coveredAnalyzableSame = false;
    /**
     * Set for a two-entry boundary array; process then skips the per-region statistics.
     */
    private boolean isOnlyCovered = false;
    /**
     * Number of blocks folded into this one by add, counting itself.
     */
    public int numRegions = 1;
    public Frequency analyzableDist;
    private ReadDepthStatisticsList readDepthStatsList;
    private String  chr;
    private int chrIndex;
    /**
     * Built by process from the depth array; add treats null as not yet processed.
     */
    public FrequencyDist depthFrequency = null;
    /**
     * Indices into positions set by getPostionIndex; both stay -1 until a match, which makes
     * getBadLocationsForBadIntervalFile return an empty list.
     */
    private int analyzableStart = -1;
    private int analyzableStop = -1;
    /**
     * For each start entry in positions, its own index and the index of its matching end.
     */
    private int [][] intervalIndex;
    private int numberOfAnlyzableRegion = 0;

    public boolean isEligibleForQcFiles() {
        return isEligibleForQcFiles;
    }

    public void setEligibleForQcFiles(boolean isEligibleForQcFiles) {
        this.isEligibleForQcFiles = isEligibleForQcFiles;
    }

    public int getPaddingCnt() {
        return paddingCnt;
    }
    
    public void setPaddingCnt(int paddingCnt) {
        this.paddingCnt = paddingCnt;
    }
    
    public void setOnlyCovered(boolean isOnlyCovered) {
        this.isOnlyCovered = isOnlyCovered;
    }
    
    public int getNumberOfAnlyzableRegion() {
        return numberOfAnlyzableRegion;
    }

    public void setNumberOfAnlyzableRegion(int numberOfAnlyzableRegion) {
        this.numberOfAnlyzableRegion = numberOfAnlyzableRegion;
    }

    public String getChr() {
        return chr;
    }

    public void setChr(String chr) {
        this.chr = chr;
    }

    public int getChrIndex() {
        return chrIndex;
    }

    public void setChrIndex(int chrIndex) {
        this.chrIndex = chrIndex;
    }

    public boolean isOnlyCovered() {
        return isOnlyCovered;
    }



    /**
     * Pairs each start (non-negative entry) with its end by counting nesting: starts open,
     * negative entries close, and the index where the count returns to zero is the match. For
     * {100, 110, -120, -150} this gives [[0,3],[1,2]]. The result has pos.length/2 slots, one per
     * start when starts and ends balance; a padded start clamped to 0 still counts as a start.
     */
    private int[][] getIntervalIndexes(int[] pos) {
	    int[][] retValue = new int[pos.length/2][];
	    int counter =0;
        int [] tmpPos = new int[2];
        for(int i =0; i < pos.length; i++) {
            if(pos[i] >=0) { 
                int openIntervals = 0;
                for(int j =i; j < pos.length; j++) {
                    if (pos[j] >=0) {
                        if(openIntervals == 0) {
                            // Only reached at j == i, because the scan stops as soon as the count
                            // falls back to zero.
                            tmpPos[0] = j;
                        }
                        openIntervals ++;
                    } else if (pos[j] < 0) {
                        openIntervals --;
                    }
                    if(openIntervals == 0) {
                        tmpPos[1] = j;
                        retValue[counter++] = tmpPos;
                        // A fresh pair is needed because the previous array is kept by reference
                        // in the result.
                        tmpPos = new int[2];
                        break;
                    }
                }
            }
            
        }
        return retValue;
    }

    /**
     * pos holds the covered start, optional analyzable start/end pairs and the covered end, with
     * ends negated; tilingCovCnt holds one padding width per layer.
     */
    public CombinedCoverage(String chr, int [] pos, int [] tilingCovCnt, ReadDepthStatisticsList readDepthStatsList) {
        if(pos.length == 2) {
            setCoveredAnalyzableSame(true);
            isOnlyCovered = true;
        }
        // A four-entry array whose analyzable region equals the covered region is reduced to the
        // two-entry form, e.g. {1000, 1000, -2000, -2000} becomes {1000, -2000}.
        if(pos !=null && pos.length ==4 && pos[0] == pos[1] && pos[2] == pos[3]) {
            pos = new int[]{pos[0], pos[3]} ;
            coveredAnalyzableSame = true;
        }
        this.chr = chr;
        this.chrIndex = ChromSorter.getChromIndex(chr);
        
        if(tilingCovCnt != null) {
            paddingCnt = tilingCovCnt.length;
        } else if(tilingCovCnt == null){
            paddingCnt = 0;
        }
        if(!coveredAnalyzableSame) {
            // One slot per padding layer plus one per interval in pos; e.g. a six-entry pos
            // (covered plus two analyzable regions) with no padding gives three slots and two
            // analyzable regions.
            numReads = new AtomicInteger[paddingCnt + pos.length/2];
            numberOfAnlyzableRegion = pos.length/2 -1;
        } else {
            numReads = new AtomicInteger[paddingCnt + 1];
            numberOfAnlyzableRegion = 1;
        }
        for (int i = 0; i < numReads.length; i++) {
            numReads[i] = new AtomicInteger();
        }
        // Covered end minus covered start plus one, e.g. 1000 to 2000 gives 1001 bases.
        depths = new short[-1 * pos[pos.length -1]- pos[0]+1];
        // Depth zero is stored as 1 or -1 so that the sign can mark analyzable bases.
        int analyzableFill = 1;
        int nonAnalyzableFill = -1;
        if(coveredAnalyzableSame) {
            Arrays.fill(depths, (short)analyzableFill);
        } else {
            Arrays.fill(depths, (short)nonAnalyzableFill);
            for (int i =1; i < pos.length -1; i+=2) {
                // Inclusive fill of each analyzable pair relative to the covered start; for pos
                // {100, 110, -120, -150} indices 10 through 20 become 1.
                int fillStart = pos[i] - pos[0];
                int fillEnd = (-1*pos[i+1] -pos[0]);
                Arrays.fill(depths, fillStart , fillEnd +1, (short)analyzableFill);
            }
        }
        
        if(paddingCnt ==0) {
            positions = pos;
        } else {
            positions = new int[pos.length+2*paddingCnt];
     
            for(int i = 0; i < tilingCovCnt.length; i++) {
                // Leading starts use the widths in reverse and clamp to 0 when a width reaches
                // past the start; trailing ends subtract from the negated end, widening the
                // region. With widths {50, 100} around 1000-2000 this yields starts 900, 950 and
                // ends -2050, -2100, so layer 0 is the widest.
                positions[i] = pos[0] > tilingCovCnt[tilingCovCnt.length - i -1] ? pos[0] - tilingCovCnt[tilingCovCnt.length - i -1] : 0 ;
                positions[pos.length +paddingCnt+i] = pos[pos.length -1] - tilingCovCnt[i];
            }

            System.arraycopy(pos, 0, positions, paddingCnt, pos.length);
        }
        this.readDepthStatsList = readDepthStatsList;
        // Built from the padded array, so interval indices 0 to paddingCnt - 1 are the padding
        // layers and paddingCnt is the covered region.
        intervalIndex = getIntervalIndexes(positions);
    }
    
    /**
     * Records the last indices where start and end appear in positions. End entries are stored
     * negated, so end must be passed in that form to match one; when start equals end only
     * foundStart is set. Returns false and keeps the earlier indices if either is missing.
     */
    public boolean getPostionIndex(int start, int end) {
        int foundStart = -1;
        int foundEnd = -1;
        for(int i =0; i < positions.length; i++) {
            if(start == positions[i]) {
                foundStart = i;
            } else if(end == positions[i]) {
                foundEnd = i;
            }
        }
        if(foundStart == -1 || foundEnd == -1) {
            return false;
        } else {
            analyzableStart = foundStart;
            analyzableStop = foundEnd;
            return true;
        }
    }
    /**
     * Compares stored values, offset and sign included: an analyzable base at depth 4 is stored as
     * 5, and every non-analyzable base is negative.
     */
    public boolean isAnyBaseBelowThreshold(int threshold) {
        for(short d : depths) {
            if(d < threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same stored-value comparison as isAnyBaseBelowThreshold, counted over the whole covered
     * region.
     */
    public int getCountofBasesBelowThreshold(int threshold) {
        int coverageCnt = 0;
        for(short d : depths) {
            if(d < threshold) {
                coverageCnt ++;
            }
        }
        return coverageCnt;
    }

    /**
     * Sum of read depths over every covered base, analyzable or not.
     */
    public int getTotal() {
	int total = 0;
	for(int i =0 ; i < depths.length; i++){
	    total += depthOf(depths[i]);
	}
        return total;
    }

    /**
     * The read depth of a stored value: its magnitude less the +1 offset, whatever the analyzable
     * sign.
     */
    private static int depthOf(short stored) {
        return Math.abs(stored) - 1;
    }

    public int getTotalReadCnt() {
        return numTotalReads;
    }
    /**
     * Returns per-level hit counts: slots for each padding layer, one for the covered region and,
     * unless coveredAnalyzableSame, a last one for analyzable regions. A slot can exceed 1 when
     * the read overlaps several analyzable regions. Only reads touching the covered or an
     * analyzable interval reach updateDepthsNew.
     */
    public int [] update(SAMRecord record) {
       
        int [] counts = new int[paddingCnt + (coveredAnalyzableSame? 1 : 2) ];
        for (int i = intervalIndex.length -1; i >= paddingCnt; i--) {  //  Start from last interval and to only chek with analyzable interval.
                // Closed-range overlap test using the magnitudes of the stored bounds against the
                // read's alignment start and end.
                int startLoc = Math.max(Math.abs(positions[intervalIndex[i][0]]), record.getAlignmentStart());
                int endLoc = Math.min(Math.abs(positions[intervalIndex[i][1]]), record.getAlignmentEnd());
                if (startLoc <= endLoc) {
                    // A hit on interval i also counts for every enclosing level, capped at the
                    // last slot; with one padding layer, an analyzable hit (i = 2) raises slots 0
                    // to 2, a covered-only hit (i = 1) raises slots 0 and 1.
                    for (int j = 0; j <= Math.min(i, counts.length - 1); j++) {
                        counts[j]++;
                    }
                    numReads[i].getAndIncrement();
                    //   Now adding the reads to upstream tiling Coverage.
                    if(paddingCnt != 0 && i == paddingCnt) {
                        // A covered-region hit is also credited to every padding layer's read
                        // count.
                        for(int k = paddingCnt-1; k >=0; k--) {
                            numReads[k].getAndIncrement();
                        }
                    }
                }
            }
        boolean overlapsAnRegion = true;
        // counts[0] stays zero only when no covered or analyzable interval was hit; padding layers
        // are then tried innermost first, and the first hit is credited to that layer and every
        // wider one, since layers are nested.
        if (counts[0] == 0) {
            overlapsAnRegion = false;
            for(int i = paddingCnt-1; i >=0; i-- ) {  
                // Add the read to the tiling coverage
                int startLoc = Math.max(Math.abs(positions[intervalIndex[i][0]]), record.getAlignmentStart());
                int endLoc = Math.min(Math.abs(positions[intervalIndex[i][1]]), record.getAlignmentEnd());
                if(startLoc <= endLoc) {
                    for (int j = 0; j <=i; j++) {
                        counts[j]++;
                        numReads[j].getAndIncrement();
                    }
                break;
                }
            }
        } 
        // Reads that hit only padding are counted but add nothing to the depths.
        if (overlapsAnRegion) {
            updateDepthsNew(record);  
        }
        return counts;
    }

    /**
     * Updates the per-base depths according to the alignment blocks
     * @param record the aligned read
     */
    public void updateDepthsNew(SAMRecord record) {
        // Block ends are exclusive and clipped to the covered region. Increasing the magnitude
        // keeps the sign, so the analyzable marking survives. Values are shorts, so a depth stops
        // at Short.MAX_VALUE - 1.
        numTotalReads++;
        List<AlignmentBlock> blocks = record.getAlignmentBlocks();
        for (AlignmentBlock block : blocks) {
            int start = block.getReferenceStart();
            int localend = block.getLength() + start;
            int arrptr = 0;
            // Clips each block to the covered start and to the covered end + 1; e.g. covered start
            // 1000 and a block at 998 of length 5 touch indices 0 through 2.
            int startval = Math.max(positions[paddingCnt], start);
            int endval = Math.min(-1*positions[positions.length -1 - paddingCnt] + 1, localend);
            for (int i=startval; i<endval; i++) {
                arrptr = i - positions[paddingCnt];
                if(depths[arrptr]>0) {
                    if(depths[arrptr] < Short.MAX_VALUE)
                        depths[arrptr]++;
                } else if(depths[arrptr] > -Short.MAX_VALUE)
                    depths[arrptr]--;
            }
        }
    }

    /**
     * Covered bounds come from the entries just inside the padding, padded bounds from the
     * outermost entries; ends are negated back to positive.
     */
    public int getEnd() {
        return (-1 * positions[positions.length-1 - paddingCnt]);
    }
    public int getPaddedEnd() {
        return (-1 * positions[positions.length-1]);
    }
    
    public int getStart() {
        return (positions[paddingCnt]);
    }
    
    public int getPaddedStart() {
        return (positions[0]);
    }
    
    /**
     * Valid only after getPostionIndex has succeeded; the stop value is returned as stored, so an
     * end entry comes back negated.
     */
    public int getStartForBadInterval() {
        return (positions[analyzableStart]);
    }
    
    public int getStopForBadInterval() {
        return (positions[analyzableStop]);
    }
    
    /**
     * Builds the read-count distribution over analyzable regions (or the covered region when they
     * coincide), per-region depth statistics when a list was given and the block is eligible and
     * not covered-only, then the depth frequencies. numReads and depths are null afterwards, so
     * update and every per-base query fail after this call.
     */
    public CombinedCoverage process() {

        analyzableDist = new Frequency();
        for(int i = coveredAnalyzableSame ? paddingCnt : paddingCnt+1; i< numReads.length; i++){
            analyzableDist.addValue(numReads[i]
                                    .get());
        }
        numReads = null; // Should not need this anymore;
        if(readDepthStatsList != null && !isOnlyCovered && isEligibleForQcFiles) {
            for(int i = paddingCnt+(coveredAnalyzableSame? 0 : 1); i< intervalIndex.length ; i++) {
                int regstart = positions[intervalIndex[i][0]];
                int regstop = Math.abs(positions[intervalIndex[i][1]]);
                int firstPoint = positions[paddingCnt];
                // The range skips each region's start index and includes its end index, e.g.
                // region 1010-1020 in a block starting at 1000 gives indices 11 through 20; only
                // analyzable bases are kept, paired with their depth.
                ReadDepthStatistics rds = IntStream.range(regstart - firstPoint + 1,
                                                        regstop   - firstPoint + 1)
                                                                .filter(x -> depths[x] > 0)
                                                                .mapToObj(x -> new int[] {x, depths[x] - 1})
                                                                .collect(ReadDepthStatistics::new, 
                                                                        ReadDepthStatistics::accept, 
                                                                        ReadDepthStatistics::combine);
                readDepthStatsList.addDataPoint(this.chr, regstart, regstop, rds, firstPoint);
            }
        }
        depthFrequency = new FrequencyDist(this.depths, this.coveredAnalyzableSame);  // Converts the short array to frequencies.
        depths = null;          // Save the memory;
        return this;
    }

    /**
     * Processes both blocks if needed, merges aCovBlock into this one and returns this. Read-count
     * distributions merge only when both agree on coveredAnalyzableSame; a block whose covered
     * region is its analyzable region gives way to one with separate analyzable regions, and in
     * the reverse case the other's distribution is dropped.
     */
    public CombinedCoverage add(CombinedCoverage aCovBlock) {
        if(this.depthFrequency == null) {
            this.process();
        }
        if(aCovBlock.depthFrequency == null) {
            aCovBlock.process();
        }
        if(coveredAnalyzableSame  == aCovBlock.coveredAnalyzableSame) { //   If same, we merge.
            this.analyzableDist.merge(aCovBlock.analyzableDist);
            this.numberOfAnlyzableRegion+= aCovBlock.numberOfAnlyzableRegion;
        } else if (coveredAnalyzableSame) {
            // Takes the other block's Frequency object itself, so later merges into this one also
            // change aCovBlock's.
            this.analyzableDist =  aCovBlock.analyzableDist;
            this.coveredAnalyzableSame = aCovBlock.coveredAnalyzableSame;
            this.numberOfAnlyzableRegion = aCovBlock.numberOfAnlyzableRegion;
        }
        this.depthFrequency.merge(aCovBlock.depthFrequency);
        this.numTotalReads += aCovBlock.numTotalReads;
        this.nearBaitTargetBases += aCovBlock.nearBaitTargetBases;
        this.numRegions += aCovBlock.numRegions;
        // After the branches above, the flag stays true only if both blocks had it set.
        this.setCoveredAnalyzableSame(this.coveredAnalyzableSame && aCovBlock.isCoveredAnalyzableSame());
        return this;
    }

    /**
     * Starts print as "[start" and ends as " - end]", without the dash after another end, so
     * {1000, 1010, -1020, -1050} prints "[1000[1010 - 1020]1050]". A zero entry prints as an end.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        boolean comma = false;
        for(int i = 0; i < positions.length; i++) {
	    if(positions[i] > 0){
		buf.append("["+positions[i]);
                comma = false;
	    } else {
                if (!comma) {
                    buf.append(" - " + (-1 * positions[i])+"]");
                } else { 
                    buf.append( (-1 * positions[i])+"]");
                }
                comma = true;
            }
        }
        return buf.toString();
    }
    
    /**
     * Builds one tab-separated line: chromosome, covered start, covered end + 1, mean, min and max
     * depth, percent of bases below coverage and the below-coverage runs. Mean, min, max and runs
     * skip index 0 unless it is the only base, but the percent counts it over the full length; 5
     * bases with index 0 and two others below give 60.
     */
    public String getDataForCoverageInfoFile(int coverage) {
        int start = depths.length > 1 ? 1 : 0;
        IntSummaryStatistics summStats =  IntStream.range(start, depths.length)
                                              .map(x -> depthOf(depths[x]))
                                              .summaryStatistics();

        // Index 0 is the covered start, inside any padding.
        int [] belowCoveragePositions =  IntStream.range(start, depths.length)
                                              .map(x -> (depthOf(depths[x]) < coverage ? x : -1 ))
                                              .filter(x -> x >= 0)
                                              .map(x -> (x + getStart()))
                                              .toArray();
        StringBuffer belowCoverageRegion = new StringBuffer();
        if (belowCoveragePositions != null && belowCoveragePositions.length > 0) {
            // Each run starts one before its first base, e.g. bases 1001-1003 give chr:1000-1003.
            belowCoverageRegion.append(chr + ":" + (belowCoveragePositions[0] -1) + "-" );
            for(int i = 1; i < belowCoveragePositions.length; i++) {
                // A gap between neighbours closes the previous run and opens a new one.
                if( (belowCoveragePositions[i] - 1) != (belowCoveragePositions[i-1]) ) {
                    belowCoverageRegion.append( belowCoveragePositions[i-1] + "; " + chr + ":" + (belowCoveragePositions[i] - 1) + "-");
                }
            }
            belowCoverageRegion.append(belowCoveragePositions[belowCoveragePositions.length - 1]);
        }
        int numBelowCov = depthOf(depths[0]) < coverage && depths.length !=1? belowCoveragePositions.length + 1 : belowCoveragePositions.length;
        int minVal = summStats.getMin() , maxVal =  summStats.getMax();
        // These sentinels come from an empty statistics stream, only possible for a zero-length
        // array, and are reported as 0.
        if(minVal == Integer.MAX_VALUE && maxVal == Integer.MIN_VALUE) {
            minVal = 0;
            maxVal = 0;
        }
        StringBuffer statsLine = new StringBuffer(chr).append("\t")
                .append(getStart()).append("\t")
                .append(getEnd() + 1) .append("\t")
                .append(new DecimalFormat("###.##").format(summStats.getAverage())).append("\t")
                .append(minVal).append("\t")
                .append(maxVal).append("\t")
                .append(new DecimalFormat("###.##").format((float) (numBelowCov * 100)/depths.length)).append("\t")
                .append(belowCoverageRegion.toString()).append("\n");
        // After this no per-base call, process included, can follow.
        depths = null;    // Free for Garbage collection asap.
        return statsLine.toString();
        
    }

    /**
     * Collects below-threshold runs as intervals over the covered region when it is the analyzable
     * region, otherwise over each analyzable start/end pair, read as consecutive entries inside
     * the covered bounds. With no analyzable pairs it prints a message and returns an empty list.
     */
    public List<Interval> getBadIntervals(int coverage) {
        List<Integer > badBase;
        List<Interval> intervals = new ArrayList<Interval>();
        if (coveredAnalyzableSame) { // Only covered
            // Both branches pick the covered start index and the covered end index.
            int startIndex = paddingCnt == 0 ? 0 :paddingCnt;
            int endIndex = paddingCnt == 0 ? 1 : positions.length - (paddingCnt + 1);
                badBase = getBasesBelowThresholdForPostion(coverage, startIndex, endIndex);
                intervals = getBadIntervalList(getChr(), badBase, startIndex);
        } else {
            if(positions.length == 2+ paddingCnt*2) {
                System.out.println("This interval is not anlyzable interval :" + positions[0+paddingCnt] + "\t" + positions[positions.length - (paddingCnt+1)]);
                return intervals;
            }
            // Steps through the analyzable pairs; for {100, 110, -120, -150} without padding only
            // i = 1 runs, pairing 110 with -120.
            for (int i = 1 + paddingCnt; i < positions.length - (paddingCnt + 2); i += 2) {
                badBase = getBasesBelowThresholdForPostion(coverage, i, i + 1);
                List<Interval> subIntervals = getBadIntervalList(getChr(), badBase, i);
                intervals.addAll(subIntervals);
            }
        }
        return intervals;
    }

    /**
     * Turns ascending bad positions into runs reported as (first - 1, last). The region's own
     * start, if listed, is replaced by start + 1 unless that is already present; bases [100, 101,
     * 102, 105] with region start 100 become [101, 102, 105] and give (100, 102) and (104, 105).
     */
    private List<Interval> getBadIntervalList(String chr, List<Integer> base, int positionIndex) {
        List<Interval> ret = new ArrayList<Interval>();
        if (base == null || base.size() < 0) {
            return ret;
        }
        int idx = base.indexOf(positions[positionIndex]);
        if (base != null && idx != -1) {
            base.remove(idx);
            if (!base.contains(positions[positionIndex] + 1)) {
                base.add(idx, positions[positionIndex] + 1);
            }
        }
        for (int i = 0; i < base.size(); i++) {
            int start = base.get(i) - 1;
            int end = base.get(i);
            while (i + 1 < base.size() && (base.get(i) + 1) == (base.get(i + 1))) {
                end = base.get(i + 1);
                i++;
            }
            ret.add(new Interval(chr, start, end));
        }
        return ret;
    }  
    /**
     * Lists positions from the start entry at positionIndex to the end entry at endPositionIndex
     * whose depth is below threshold; region 1010-1020 in a covered region starting at 1000 checks
     * indices 10 through 20, eleven bases.
     */
    public List<Integer> getBasesBelowThresholdForPostion(int threshold, int positionIndex, int endPositionIndex) {
        
        List<Integer> badBases = new ArrayList<Integer>();
        int start = positions[positionIndex];
        int end = -positions[endPositionIndex];
        // Both branches give the covered start.
        int start1 = paddingCnt != 0 ? positions[paddingCnt] : positions[0];
        
        int length = end - start;
        // Both ends are inclusive, with indices relative to the covered start. The stored values
        // keep the +1 offset, which depthOf takes off before the comparison.
        for (int i = (start - start1), j = 0; i <= (start - start1) + length; i++, j++) {
            if (depthOf(depths[i]) < threshold) {
                badBases.add(positions[positionIndex] + j);
            }
        }
        return badBases;
    }
    
    /**
     * Like getBasesBelowThresholdForPostion, but over the pair chosen by getPostionIndex and
     * comparing stored values with offset and sign; returns an empty list if no pair was chosen.
     * The stop entry is negated back, so it must be an end entry for the range to run forward.
     */
    public List<Integer> getBadLocationsForBadIntervalFile (int threshold) {
        List<Integer > ret = new ArrayList<Integer>();
        if(analyzableStart == -1 && analyzableStop == -1 ) {
            return ret;
        }
        int start = positions[analyzableStart];
        int end = -positions[analyzableStop];
        int start1 = paddingCnt != 0 ? positions[paddingCnt] : positions[0];
        
        int length = end-start;
        for(int i = (start - start1), j=0; i<= (start - start1) + length; i++, j++) {
            if(depths[i] < threshold) {
                ret.add(positions[analyzableStart] + j);
            }
        }
        return ret;
    }
    
    /**
     * Covered positions whose stored value, offset and sign included, is below the threshold, in
     * ascending order.
     */
    public List<Integer> getBadLocations(int coverageThreshold) {
        List<Integer> regions = new ArrayList<Integer>();
        for(int i =0; i <depths.length; i++){
            if(depths[i] < coverageThreshold) {
                // Index 0 is the covered start, inside any padding.
                regions.add(getStart()+i);
            }
        }
        return regions;
    }
    
    /**
     * Formats the bad locations as chr:start-end ranges. A gap-free list gives one range without
     * separator; otherwise every run ends with ";", e.g. [5, 6, 9] gives chr:5-6;chr:9-9;.
     */
    public String getBasesBelowThreshold(int coverageThreshold) {
        String ret = "";
        List<Integer>  badLocations = getBadLocations(coverageThreshold);
        if(badLocations != null && badLocations.size() > 0) {
            // Ascending distinct positions span exactly size - 1 only when they have no gap, e.g.
            // [5, 6, 7].
            if(badLocations.get(badLocations.size() -1) - badLocations.get(0) == (badLocations.size()-1)) {
                ret = chr +":" +badLocations.get(0) + "-" + badLocations.get(badLocations.size() -1);
            } else {
                // runStart holds the first position of the current run
                long runStart = badLocations.get(0);
                long curr = runStart;
                // counter is the next location's expected offset from runStart, and a mismatch
                // ends the run at value. At the last element curr equals value, which never
                // matches, so the final run is always emitted.
                for(int i =0, counter =1; i < badLocations.size(); i++, counter++){
                    long value = badLocations.get(i); 
                    curr = value;
                    if(i != badLocations.size() - 1) {
                        curr = badLocations.get(i+1);
                    }

                    if(curr != runStart + counter) {
                        ret += chr +":" + runStart + "-" + value + ";";
                        runStart = curr;
                        counter = 0;
                    }
                }
            }
        }
        return ret;
    }

    public boolean isCoveredAnalyzableSame() {
        return coveredAnalyzableSame;
    }

    public void setCoveredAnalyzableSame(boolean coveredAnalyzableSame) {
        this.coveredAnalyzableSame = coveredAnalyzableSame;
    }

}
