package com.telvizo.surecall.bamprocessor;

import static com.telvizo.surecall.Sam.pair;
import static com.telvizo.surecall.Sam.sam;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BamFileComparatorTest {

	@TempDir
	Path dir;

	String bam(String name, String... records) throws Exception {
		File out = dir.resolve(name + ".bam").toFile();
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(sam(dir, name + ".sam", "coordinate", records)));
				SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(reader.getFileHeader(), true, out)) {
			for (SAMRecord rec : reader)
				writer.addAlignment(rec);
		}
		return out.getPath();
	}

	@Test
	void reportsTheReadsFoundOnOneSideOnly() throws Exception {
		String first = bam("first", pair("p1", 1100, 1300, 'I'), pair("p2", 1500, 1700, 'I'));
		String second = bam("second", pair("p1", 1100, 1300, 'I'), pair("p3", 1400, 1400, 'I'), pair("p2", 1500, 1700, 'I'));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BamFileComparator.compareBams(first, second);
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString();
		assertTrue(text.contains("2 reads missing in File1 and 0 reads missing in File2 at index:3, 3 Pos: 1500, 1400\n"), text);
		assertTrue(text.contains("Found 4 records in " + first + "\nFound 6 records in " + second + "\n"), text);
	}
}
