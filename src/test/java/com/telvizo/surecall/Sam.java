/*
 * Formats SAM records and writes them, with header lines, into a test folder. unpaired and pair
 * build record text, sam adds the header lines, write stores any lines with a trailing newline,
 * and bam reads the SAM back through BamReader and copies its records into a BAM.
 */
package com.telvizo.surecall;

import com.telvizo.surecall.bamprocessor.BamReader;

import htsjdk.samtools.SAMFileWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the small SAM and BED files the tests read: one contig chr1 and one read group rg1,
 * reads of 50 bases.
 */
public final class Sam {
	static final String BASES = "A".repeat(50);

	public static String unpaired(String name, int pos, int mapq) {
		return name + "\t0\tchr1\t" + pos + "\t" + mapq + "\t50M\t*\t0\t0\t" + BASES + "\t" + "I".repeat(50) + "\tRG:Z:rg1";
	}

	/** A forward first mate at pos1 and a reverse second mate at pos2, base qualities all qual. */
	public static String pair(String name, int pos1, int pos2, char qual) {
		String q = String.valueOf(qual).repeat(50);
		// The template length spans from the first mate's start to the second mate's end, so pos1
		// 1100 and pos2 1300 give 250. The reverse mate carries it negated.
		int size = pos2 + 50 - pos1;
		return name + "\t99\tchr1\t" + pos1 + "\t60\t50M\t=\t" + pos2 + "\t" + size + "\t" + BASES + "\t" + q + "\tRG:Z:rg1\n"
				+ name + "\t147\tchr1\t" + pos2 + "\t60\t50M\t=\t" + pos1 + "\t" + -size + "\t" + BASES + "\t" + q + "\tRG:Z:rg1";
	}

	public static String sam(Path dir, String name, String sortOrder, String... records) throws Exception {
		return write(dir, name, "@HD\tVN:1.6\tSO:" + sortOrder, "@SQ\tSN:chr1\tLN:4000000",
				"@RG\tID:rg1\tSM:s1\tLB:lib1\tPL:ILLUMINA\tPU:pu1", String.join("\n", records));
	}

	/** The records as a coordinate-sorted BAM, written through BamReader.createNewFile. */
	public static String bam(Path dir, String name, String... records) throws Exception {
		File out = dir.resolve(name + ".bam").toFile();
		BamReader reader = new BamReader(sam(dir, name + ".sam", "coordinate", records));
		// The try closes the writer before the reader is closed, so the BAM is complete when its
		// path is returned.
		try (SAMFileWriter writer = reader.createNewFile(out)) {
			reader.records().forEach(writer::addAlignment);
		}
		reader.close();
		return out.getPath();
	}

	public static String write(Path dir, String name, String... lines) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, String.join("\n", lines) + "\n");
		return p.toString();
	}
}
