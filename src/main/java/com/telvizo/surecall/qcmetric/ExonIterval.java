/*
 * Holds one annotation record: chromosome, raw start and stop, the columns after them, and a
 * running count of bases below the coverage threshold. getStart returns the stored start plus one,
 * which the overlap scans use, while toString, getPosition and compareTo use the raw value.
 */
package com.telvizo.surecall.qcmetric;

public class ExonIterval implements Comparable<ExonIterval> {

    private String chrom;
    private String extraInfo;
    private boolean isAddedIntable = false;
    private int start;
    private int stop;
    //This will add all base count havin coverage less than the threashold defined by the user
    private int badBaseCount;

    private String percentage;

    public void setPercentage(String percentage) {
        this.isAddedIntable = true;
        this.percentage = percentage;
    }

    public boolean isAddedIntable() {
        return isAddedIntable;
    }

    public String getPosition() {
        return chrom + "\t" + start + "\t" + stop;
    }

    public String getChrom() {
        return chrom;
    }

    public void setChrom(String chrom) {
        this.chrom = chrom;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        // A null or empty current value is replaced outright; otherwise the new text is appended
        // followed by a tab.
        if (this.extraInfo == null || this.extraInfo.isEmpty()) {
            this.extraInfo = extraInfo;
        } else {
            this.extraInfo += extraInfo + "\t";
        }

    }

    public int getStart() {
        return start + 1;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public ExonIterval(String chrom, String start, String stop, String extraInfo) {
        this.chrom = chrom;
        this.extraInfo = extraInfo;
        this.start = Integer.parseInt(start);
        this.stop = Integer.parseInt(stop);
    }

    public void markBaseAsRegionBelow(int start, int stop) {
        // A clipped range whose ends are equal still counts one base; otherwise the width stop -
        // start is added, so 150..200 adds 50.
        if (stop - start == 0) {
            badBaseCount++;
        } else {
            badBaseCount += stop - start;
        }
    }

    @Override
    public String toString() {
        // Ends with the text null when setPercentage was never called.
        return chrom + "\t" + start + "\t" + stop + "\t" + extraInfo + this.percentage + "\n";
    }

    @Override
    public int compareTo(ExonIterval o) {
        // Chromosomes rank by the number after "chr", with X, Y and M as 23, 24 and 25, then by
        // raw start and stop; any other name whose remainder is not an integer throws
        // NumberFormatException.
        String chr = this.chrom.toLowerCase();
        String chr2 = o.chrom.toLowerCase();

        int chrInt, chrInt2;

        if (chr.equalsIgnoreCase("chrx")) {
            chrInt = 23;
        } else if (chr.equalsIgnoreCase("chry")) {
            chrInt = 24;
        } else if (chr.equalsIgnoreCase("chrm")) {
            chrInt = 25;
        } else {
            chrInt = Integer.parseInt(chr.replaceFirst("chr", ""));
        }

        if (chr2.equalsIgnoreCase("chrx")) {
            chrInt2 = 23;
        } else if (chr2.equalsIgnoreCase("chry")) {
            chrInt2 = 24;
        } else if (chr2.equalsIgnoreCase("chrm")) {
            chrInt2 = 25;
        } else {
            chrInt2 = Integer.parseInt(chr2.replaceFirst("chr", ""));
        }

        int value = chrInt - chrInt2;
        if (value == 0) {
            value = this.start - o.start;
        }
        if (value == 0) {
            value = this.stop - o.stop;
        }
        return value;
    }

    public int getSizeOfExon() {
        // Uses the one-based start, so a record stored as 100..200 has size 99.
        return getStop() - getStart();
    }

    public int getCountofBasesBelowThreshold() {
        return badBaseCount;
    }

    

}
