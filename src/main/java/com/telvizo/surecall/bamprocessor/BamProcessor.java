/*
 * Runs BamProcessorPipeline once on a fixed input BAM and prints the elapsed time. The flags -rd
 * and -qc are set, an output BAM is named, and a covered-regions BED file from a design folder is
 * passed with -c.
 */
package com.telvizo.surecall.bamprocessor;

import com.telvizo.surecall.qcmetric.qcexceptions.NoReadsInTargetRegionException;
import com.telvizo.surecall.qcmetric.qcexceptions.ZeroHQReadsException;

import java.io.IOException;
import java.util.Date;

/**
 * Runs the BAM processing pipeline on a sample input bam and reports the time taken.
 * 
 */
public class BamProcessor {
	private static final String OUTPUT_FILE = "C:/agilent/Data/CytoSeq/sorted.bam";
	private static final String INPUT_FILE = "C:/agilent/Data/CytoSeq/L001_I003_KJSC120914KJ216C.bam";

	public static void main(String[] args) {
		// Start time in epoch milliseconds, so the final print reports milliseconds.
		long time = new Date().getTime();
		try {
			String designPath = "C:/agilent/Agilent_SureCall_3.0.1.4/Server/CommonStorage/gprdesigns/GPRDesign14305132722201253052933";
			try {
				// ZeroHQReadsException and NoReadsInTargetRegionException are printed and the run
				// carries on. An IOException is caught by the outer try. In both cases the total
				// time is still printed.
				BamProcessorPipeline.main(new String[] { "-rd", "-qc", "-ibam", INPUT_FILE, "-obam", OUTPUT_FILE, "-c", designPath + "/inherited_backbone.merged_Covered.bed" });
			} catch (ZeroHQReadsException e) {
				e.printStackTrace();
			} catch (NoReadsInTargetRegionException e) {
				e.printStackTrace();
			}

			System.out.println("\nComparing Files now...");

		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Total Time Taken: " + (new Date().getTime() - time));
	}
}
