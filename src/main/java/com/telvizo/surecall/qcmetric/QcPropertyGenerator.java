/*
 * Turns per-chromosome coverage data into lists of low-coverage intervals and of the annotated
 * exons they touch, with the share of each exon's bases below the threshold.
 * createBadIntervalsFileNew fills allBadIntervals, badExonList and badExonTableList, which callers
 * then read through the getters. These lists are only appended to, so repeated calls accumulate
 * entries. Exon lookup uses an ExonIntervalTree rebuilt from the annotation path on each call.
 */
package com.telvizo.surecall.qcmetric;

import com.telvizo.surecall.ChromSorter;
import com.telvizo.surecall.bamprocessor.CombinedCoverage;
import com.telvizo.surecall.bamprocessor.CombinedCoverageProvider;

import htsjdk.samtools.util.Interval;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class QcPropertyGenerator {

    private String annotationFolderPath;
    /**
     * Passed unchanged to getBadIntervals for every coverage record.
     */
    private int badIntervalThreshold;
    private List<String> allBadIntervals;
    private List<String> badExonList;
    /**
     * Flat table with four entries per exon: three annotation columns, then the percentage text.
     */
    private ArrayList<String> badExonTableList = new ArrayList<>();

    /**
     * @return the badExonTableList
     */
    public ArrayList<String> getBadExonTableList() {
        return badExonTableList;
    }

    /**
     * @param badExonTableList the badExonTableList to set
     */
    public void setBadExonTableList(ArrayList<String> badExonTableList) {
        this.badExonTableList = badExonTableList;
    }

    /**
     * @return the allBadIntervals
     */
    public List<String> getAllBadIntervals() {
        return allBadIntervals;
    }

    /**
     * @param allBadIntervals the allBadIntervals to set
     */
    public void setAllBadIntervals(List<String> allBadIntervals) {
        this.allBadIntervals = allBadIntervals;
    }

    /**
     * @return the badExonList
     */
    public List<String> getBadExonList() {
        return badExonList;
    }

    /**
     * @param badExonList the badExonList to set
     */
    public void setBadExonList(List<String> badExonList) {
        this.badExonList = badExonList;
    }

    public QcPropertyGenerator(String annotationFolderPath, int badIntervalThreshold) {

        this.annotationFolderPath = annotationFolderPath;
        this.badIntervalThreshold = badIntervalThreshold;
        this.allBadIntervals = new ArrayList<>();
        this.badExonList = new ArrayList<>();
    }

    public void createBadIntervalsFileNew(CombinedCoverageProvider coverageProvider) {
        Map<String, List<ExonIterval>> allExons;
        ExonIntervalTree eit = new ExonIntervalTree();
        allExons = eit.generateExonForest(this.annotationFolderPath);
        boolean areExonsPresent = true;
        // A null or empty forest switches off exon matching, but bad intervals are still
        // collected.
        if (allExons == null || allExons.keySet().size() == 0) {
            areExonsPresent = false;
        }
        try {
            if (coverageProvider == null || coverageProvider.getAllIntervals().isEmpty()) {
                return;
            }

            HashMap<String, ArrayList<CombinedCoverage>> allIntervals = coverageProvider.getAllIntervals();
            List<String> chroms = new ArrayList<>(allIntervals.keySet());
            // Orders exons by ExonIterval.compareTo and drops ones that compare equal, removing
            // repeats the List lookup returns when several intervals hit one exon.
            Set<ExonIterval> allExonBelowThreshold = new TreeSet<>();

            // Sort the chromosomes
            Collections.sort(chroms, new ChromSorter());
            for (String chrom : chroms) {

                List<CombinedCoverage> intervals = allIntervals.get(chrom);
                // One chromosome's bad intervals go to a single lookup, matching its rule that
                // only the first interval's chromosome is used.
                List<Interval> allBadIntervalsList = new ArrayList<>();
                for (CombinedCoverage coverage : intervals) {
                    List<Interval> badIntervals = coverage.getBadIntervals(this.badIntervalThreshold);
                    allBadIntervalsList.addAll(badIntervals);
                    badIntervals.forEach((interval) -> {
                        allBadIntervals.add(interval.getSequence() + "\t" + interval.getStart() + "\t" + interval.getEnd() + "\n");
                    });
                }
                if (areExonsPresent) {
                    List<ExonIterval> exonsBelowThreshold = eit.getExonBelowThreshold(allBadIntervalsList);
                    if (exonsBelowThreshold != null && exonsBelowThreshold.size() != 0) {
                        allExonBelowThreshold.addAll(exonsBelowThreshold);
                    }
                }
            }

            if (areExonsPresent) {
                for (ExonIterval exon : allExonBelowThreshold) {
                    String[] extraInfo = exon.getExtraInfo().split("\t");
                    // Split drops the trailing empty field left after the last column, so a
                    // six-column annotation line yields exactly three fields; other counts get no
                    // table row and no percentage.
                    if(extraInfo.length==3){
                        this.badExonTableList.add(extraInfo[0]);
                        this.badExonTableList.add(extraInfo[1]);
                        this.badExonTableList.add(extraInfo[2]);
                        // The bad-base count over the exon's size, times 100, formatted to at most
                        // two decimals; 11 bad bases of 19 are written as "57.89%".
                        double percentage = (double)(exon.getCountofBasesBelowThreshold()) / exon.getSizeOfExon();
                        DecimalFormat numberFormat = new DecimalFormat("###.##");
                        String percentageString = numberFormat.format(percentage * 100);
                        this.badExonTableList.add(percentageString + "%");
                        exon.setPercentage(percentageString + "%");
                    }
                    
                    // Every overlapped exon is listed, with its percentage appended when one was
                    // set.
                    this.badExonList.add(exon.toString());
                }

            }
        } catch (Exception e) {
            // Any failure, including parse errors from the exon lookup, is printed and ends
            // processing with whatever the lists hold so far.
            e.printStackTrace();
            System.out.println("Found");
        }

    }

}
