/*
 * Loads an annotation file into a map from chromosome name to exon records, then finds which exons
 * overlap low-coverage intervals and adds the overlapped bases to each exon's count. The map lives
 * in a field, so generateExonForest or setExonForest must run before either getExonBelowThreshold
 * overload. Both overloads change the same exon objects. For each bad interval the scan walks the
 * chromosome's exon list, resumes from the last overlapping exon where it can, and stops once
 * exons start past the interval.
 */
package com.telvizo.surecall.qcmetric;

import com.telvizo.surecall.SamBamUtil;

import htsjdk.samtools.util.Interval;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExonIntervalTree {

    /**
     * Keyed by the first tab-separated column; each list keeps the file's line order, since
     * groupingBy on the ordered line stream preserves encounter order even in parallel.
     */
    private Map<String, List<ExonIterval>> exonForest;

    public Map<String, List<ExonIterval>> generateExonForest(String annotationFilePath) {
        // Replaces any earlier forest; on an IOException the method returns null while this field
        // stays the empty map.
        exonForest = new HashMap<>();
        try (BufferedReader br = SamBamUtil.getReader(annotationFilePath)) {
            if (br == null) {
                System.err.println("ExonBelow Threashold is not created");
                return exonForest;
            }

            exonForest = br.lines().parallel()
                    .filter(line -> {
                        // Only non-blank lines starting with "chr" are kept; any other line, such
                        // as one starting with "#", is skipped.
                        if (line.trim().length() > 0 && line.startsWith("chr")) {
                            return true;
                        } else {
                            return false;
                        }
                    })
                    .map(line -> line.split("\t"))
                    .map((String[] lineSplitByTab) -> {
                        int length = lineSplitByTab.length;
                        String extraInfo = "";
                        // Columns from index 3 on are joined, each followed by a tab, so a
                        // three-column line gives an empty string; fewer than three columns or
                        // non-numeric coordinates throw an unchecked exception out of this method.
                        for (int j = 3; j < length; j++) {
                            extraInfo += lineSplitByTab[j] + "\t";
                        }
                        return new ExonIterval(lineSplitByTab[0], lineSplitByTab[1], lineSplitByTab[2], extraInfo);
                    })
                    .collect(Collectors.groupingBy(ExonIterval::getChrom));

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return exonForest;
    }

    /**
     * Takes "chrom\tstart\tend" strings, all matched against the first string's chromosome, so
     * callers pass one chromosome's intervals sorted by start; each exon is returned at most once,
     * keyed by chromosome, start and stop.
     */
    public List<ExonIterval> getExonBelowThreshold(String[] badIntervals) {

        List<ExonIterval> exonsBelowThreshold = new ArrayList<>();
        LinkedHashMap<String, ExonIterval> regionExonsBelowThreshold =  new LinkedHashMap<>();
        if (exonForest == null || exonForest.size() == 0 || badIntervals.length == 0) {
            return exonsBelowThreshold;
        }

        int baseLine = 0, toBegin = 0;
        boolean flag = false;
        boolean previousFlag = false;

        String[] splittedBadInterval = null;
        List<ExonIterval> chromExons = exonForest.get(badIntervals[0].split("\t")[0]);
        if (chromExons == null) {
            return exonsBelowThreshold;
        }
        ExonIterval exon = null;
        int badIntStart = 0, badIntStop = 0;
        for (int x = 0; x < badIntervals.length; x++) {
            String interval = badIntervals[x];
            splittedBadInterval = interval.split("\t");
            // Resume from the last exon reached only when the previous scan stopped after leaving an overlapping run
            if (previousFlag && !flag) {
                baseLine = toBegin;
            } else {
                baseLine = 0;
            }
            toBegin = baseLine;
            previousFlag = false;
            for (int y = baseLine; y < chromExons.size(); y++) {
                exon = chromExons.get(y);
                flag = false;
                badIntStart = Integer.parseInt(splittedBadInterval[1]);
                badIntStop = Integer.parseInt(splittedBadInterval[2]);
                // Closed-interval overlap using the one-based start: an exon stored as 100..200
                // (getStart 101) and an interval 150..250 mark the clipped range 150..200, adding
                // 50 bad bases.
                if (exon.getStart() <= badIntStop && exon.getStop() >= badIntStart) {
                    
                    exon.markBaseAsRegionBelow(Math.max(exon.getStart(), badIntStart), Math.min(exon.getStop(), badIntStop));
                    if(!regionExonsBelowThreshold.containsKey(exon.getChrom() + exon.getStart() + exon.getStop())){
                        exonsBelowThreshold.add(exon);
                        regionExonsBelowThreshold.put(exon.getChrom() + exon.getStart() + exon.getStop(), exon);
                    }
                    flag = true;
                }
                // Stops once a run of overlapping exons has ended or the exon starts past the
                // interval's end, which relies on exons being in ascending start order.
                if ((previousFlag && !flag) || badIntStop < exon.getStart()) {
                    break;
                }

                previousFlag = flag;
                toBegin = y;
            }
        }
        return exonsBelowThreshold;
    }

    /**
     * Same scan over htsjdk Intervals, but without the duplicate check: an exon hit by several
     * intervals is added once per interval, and its count grows each time.
     */
    public List<ExonIterval> getExonBelowThreshold(List<Interval> badIntervals) {

        List<ExonIterval> exonsBelowThreshold = new ArrayList<>();
        if (exonForest == null || exonForest.size() == 0 || badIntervals.size() == 0) {
            return exonsBelowThreshold;
        }

        int toBegin = 0, baseLine = 0;
        boolean flag = false;
        boolean previousFlag = false;

        Interval interval = badIntervals.get(0);

        List<ExonIterval> chromExons = exonForest.get(interval.getSequence());
        if (chromExons == null) {
            return exonsBelowThreshold;
        }
        ExonIterval exon = null;
        for (int x = 0; x < badIntervals.size(); x++) {
            interval = badIntervals.get(x);
            // Resume from the last exon reached only when the previous scan stopped after leaving an overlapping run
            if (previousFlag && !flag) {
                baseLine = toBegin;
            } else {
                baseLine = 0;
            }
            toBegin = baseLine;
            previousFlag = false;
            for (int y = baseLine; y < chromExons.size(); y++) {
                exon = chromExons.get(y);
                flag = false;
                if (exon.getStart() <= interval.getEnd() && exon.getStop() >= interval.getStart()) {
                    exon.markBaseAsRegionBelow(Math.max(exon.getStart(), interval.getStart()), Math.min(exon.getStop(), interval.getEnd()));
                    exonsBelowThreshold.add(exon);
                    flag = true;
                }
                if ((previousFlag && !flag) || interval.getEnd() < exon.getStart()) {
                    break;
                }

                previousFlag = flag;
                toBegin = y;
            }
        }
        return exonsBelowThreshold;
    }

    /**
     * @return the exonForest
     */
    public Map<String, List<ExonIterval>> getExonForest() {
        return exonForest;
    }

    /**
     * @param exonForest the exonForest to set
     */
    public void setExonForest(Map<String, List<ExonIterval>> exonForest) {
        this.exonForest = exonForest;
    }

}
