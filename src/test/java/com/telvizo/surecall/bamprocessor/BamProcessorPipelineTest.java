/*
 * Runs BamProcessorPipeline end to end on small SAM inputs in a temporary folder, either through
 * main with command-line flags or through doJob on a configured instance. The cases cover sorting,
 * duplicate removal, an index written by a thread that may finish after main returns, QC values
 * and QC exceptions, header rewriting, a user coverage file, and read, temp-file and write
 * failures, each of which must end the job with IOException. Instances built here always get a job
 * folder and a ReadDepthStatisticsList before doJob.
 */
package com.telvizo.surecall.bamprocessor;

import static com.telvizo.surecall.Sam.bam;
import static com.telvizo.surecall.Sam.pair;
import static com.telvizo.surecall.Sam.sam;
import static com.telvizo.surecall.Sam.unpaired;
import static com.telvizo.surecall.Sam.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.surecall.qcmetric.qcexceptions.NoReadsInTargetRegionException;
import com.telvizo.surecall.qcmetric.qcexceptions.ZeroHQReadsException;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BamProcessorPipelineTest {

	@TempDir
	Path dir;

	/** An unsorted paired input: pair "dup" repeats pair "a" at the same positions with lower qualities. */
	String unsortedWithDuplicate() throws Exception {
		return sam(dir, "reads.sam", "unsorted", pair("b", 1500, 1700, 'I'), pair("dup", 1100, 1300, '5'), pair("a", 1100, 1300, 'I'));
	}

	String covered() throws Exception {
		return write(dir, "covered.bed", "chr1\t1000\t2000");
	}

	BamProcessorPipeline pipeline(String input, String output) throws Exception {
		// The analyzable region chr1 1300-1309 holds ten bases, which the depth values in
		// doJobComputesQcOnSortedInput are computed over.
		BamProcessorPipeline p = new BamProcessorPipeline(true, output != null, true, input, output, covered(),
				write(dir, "analyzable.bed", "chr1\t1300\t1309"), new int[] { 100, 200 });
		p.setJobFolderPath(dir.toString());
		p.setReadDepthStatsList(new ReadDepthStatisticsList());
		return p;
	}

	@Test
	void mainSortsRemovesDuplicatesAndIndexes() throws Exception {
		String out = dir.resolve("out").toString();
		BamProcessorPipeline.main(new String[] { "-rd", "-i", unsortedWithDuplicate(), "-o", out, "-c", covered() });

		List<SAMRecord> recs;
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(out + ".bam"))) {
			SAMFileHeader header = reader.getFileHeader();
			assertEquals(SAMFileHeader.SortOrder.coordinate, header.getSortOrder());
			assertNotNull(header.getProgramRecord("SureCallMarkDuplicates"));
			recs = reader.iterator().stream().toList();
		}
		// Pair dup sits at the same positions as a with lower qualities and is dropped. The
		// unsorted input comes out in coordinate order.
		assertEquals(List.of("a", "a", "b", "b"), recs.stream().map(SAMRecord::getReadName).toList());
		assertEquals(List.of(1100, 1300, 1500, 1700), recs.stream().map(SAMRecord::getAlignmentStart).toList());

		// the writer thread builds out.bai after main() may have returned: query through it once it is read
		List<String> found = List.of();
		// The loop polls every 100 ms, up to 100 times, until the index file exists and a region
		// query through it succeeds.
		for (int i = 0; i < 100 && found.isEmpty(); i++) {
			Thread.sleep(100);
			try (SamReader indexed = SamReaderFactory.makeDefault().open(new File(out + ".bam"))) {
				if (new File(out + ".bai").exists() && indexed.hasIndex())
					found = indexed.query("chr1", 1500, 1800, false).stream().map(SAMRecord::getReadName).toList();
			} catch (RuntimeException e) {
				// index still being written
			}
		}
		assertEquals(List.of("b", "b"), found);
		// baseInfo.txt is read from the working directory. main was given only the covered file,
		// and both counts equal its 1000 bases.
		String baseInfo = Files.readString(Path.of("baseInfo.txt"));
		assertTrue(baseInfo.contains("ANALYZABLE_COUNT=1000\n") && baseInfo.contains("COVERED_COUNT=1000\n"), baseInfo);
	}

	@Test
	void mainEndsOnMoreRegionsThanTheStatisticsQueueHolds() throws Exception {
		// There are 100,001 ten-base regions spaced 30 apart. The preemptive timeout turns a main
		// that never returns into a test failure.
		String[] regions = new String[100_001];
		for (int i = 0; i < regions.length; i++)
			regions[i] = "chr1\t" + (1000 + i * 30) + "\t" + (1010 + i * 30);
		String covered = write(dir, "many.bed", regions);
		String reads = sam(dir, "few.sam", "unsorted", unpaired("r2", 1300, 60), unpaired("r1", 1000, 60));
		String out = dir.resolve("many").toString();
		assertTimeoutPreemptively(Duration.ofMinutes(1), () -> BamProcessorPipeline.main(new String[] { "-i", reads, "-o", out, "-c", covered }));
		assertTrue(new File(out + ".bam").length() > 0);
	}

	/** Coordinate-sorted, unpaired: one read on covered only, four on the analyzable 1300-1309, one outside. */
	String sortedReads() throws Exception {
		return sam(dir, "sorted.sam", "coordinate", unpaired("r1", 1100, 60), unpaired("r2", 1300, 60), unpaired("r3", 1300, 60),
				unpaired("r4", 1300, 60), unpaired("r5", 1305, 60), unpaired("r6", 5000, 60));
	}

	@Test
	void doJobComputesQcOnSortedInput() throws Exception {
		HashMap<String, Object> qc = pipeline(sortedReads(), null).doJob();
		// r1 at 1100 lies only in the covered region and r6 at 5000 lies outside it. So 5 of 6
		// reads, 83.33%, are covered and 4 of 6, 66.67%, are on target, and the 3.5 average depth
		// is reported as 3.
		assertEquals("6", qc.get("NumAllReads"));
		assertEquals("5 (83.33%)", qc.get("NumReadsCovered"));
		assertEquals("4 (66.67%)", qc.get("NumTargetReads"));
		// depth 3 on 1300-1304 and 4 on 1305-1309: 35 bases over 10
		assertEquals("3", qc.get("ReadDepthAvg"));
		// no analyzable base reaches 5
		assertEquals("0.00", qc.get("PctTargetBases5x"));
	}

	@Test
	void qcFailsWithoutHighQualityOrTargetReads() throws Exception {
		// MAPQ 0 on every read leaves no high-quality reads. Reads at 5000 and 6000 lie beyond
		// covered 1000-2000, so none reach the target.
		String zeroMapq = sam(dir, "mapq0.sam", "coordinate", unpaired("r1", 1300, 0), unpaired("r2", 1400, 0));
		assertThrows(ZeroHQReadsException.class, () -> pipeline(zeroMapq, null).doJob());
		String outside = sam(dir, "outside.sam", "coordinate", unpaired("r1", 5000, 60), unpaired("r2", 6000, 60));
		assertThrows(NoReadsInTargetRegionException.class, () -> pipeline(outside, null).doJob());
	}

	@Test
	void updateHeaderInfoRenamesOutputAndRewritesReadGroups() throws Exception {
		BamProcessorPipeline p = pipeline(unsortedWithDuplicate(), dir.resolve("out").toString());
		Map<String, String> info = Map.of("jobId", "j1", "platformUnit", "pu2", "libInfo", "lib2", "platform", "IONTORRENT",
				"Server Name", "srv", "sampleName", "s2");
		// The returned path joins the output prefix, _reHeader_Sorted_, the tag x and _mdup. The
		// file itself only exists once doJob has run.
		Map<String, Object> result = p.updateHeaderInfo(info, "x", "");
		String path = dir.resolve("out_reHeader_Sorted_x_mdup.bam").toString();
		assertEquals(path, result.get("filePath"));
		p.doJob();
		// Read group rg1 keeps its id while its platform unit, library, platform and sample take
		// the map's values.
		SAMReadGroupRecord rg = BamReader.factory.open(new File(path)).getFileHeader().getReadGroup("rg1");
		assertEquals(List.of("pu2", "lib2", "IONTORRENT", "s2"), List.of(rg.getPlatformUnit(), rg.getLibrary(), rg.getPlatform(), rg.getSample()));
	}

	@Test
	void userCoverageStatsFileHasOneLinePerMergedInterval() throws Exception {
		BamProcessorPipeline p = pipeline(sortedReads(), null);
		String stats = dir.resolve("stats.txt").toString();
		// The first two user intervals overlap and merge into 1000-1200. Each stats line shows the
		// merged end plus one, so 1200 is written as 1201 and 1320 as 1321.
		p.setUserDefinedCoverageFile(write(dir, "user.bed", "chr1\t1000\t1100", "chr1\t1050\t1200", "chr1\t1290\t1320"), stats, "HEADER");
		p.doJob();
		List<String> lines = Files.readAllLines(Path.of(stats));
		assertEquals(3, lines.size());
		assertEquals("HEADER", lines.get(0));
		assertTrue(lines.get(1).startsWith("chr1\t1000\t1201\t"), lines.get(1));
		assertTrue(lines.get(2).startsWith("chr1\t1290\t1321\t"), lines.get(2));
	}

	/** The writer thread makes the index after the job returns: wait for its file before the folder is removed. */
	static void awaitIndexFile(String out) throws InterruptedException {
		while (!new File(out + ".bai").exists())
			Thread.sleep(10);
	}

	/** Runs main with -rd on unsorted records and returns the names it writes, in order. */
	List<String> removeDuplicates(String name, String... records) throws Exception {
		String out = dir.resolve(name).toString();
		BamProcessorPipeline.main(new String[] { "-rd", "-i", sam(dir, name + ".sam", "unsorted", records), "-o", out, "-c", covered() });
		awaitIndexFile(out);
		try (SamReader reader = BamReader.factory.open(new File(out + ".bam"))) {
			return reader.iterator().stream().map(SAMRecord::getReadName).toList();
		}
	}

	/**
	 * Builds an unpaired record of any flag and length with all base qualities set to qual, so the
	 * length scales the quality sum used to rank duplicates.
	 */
	static String read(String name, int flag, int pos, int length, char qual) {
		return name + "\t" + flag + "\tchr1\t" + pos + "\t60\t" + length + "M\t*\t0\t0\t" + "A".repeat(length) + "\t"
				+ String.valueOf(qual).repeat(length) + "\tRG:Z:rg1";
	}

	@Test
	void duplicateRemovalKeepsTheBestReadAndOtherReadsSecondaryAlignments() throws Exception {
		// 1000 bases at quality 40 score 40000, past what a short holds
		assertEquals(List.of("hi"), removeDuplicates("long", read("lo", 0, 1100, 1000, '5'), read("hi", 0, 1100, 1000, 'I')));
		// Flag 256 marks a secondary alignment. Both secondaries share position 1500, yet both are
		// kept, and they follow the primaries.
		assertEquals(List.of("r1", "r2", "r1", "r2"), removeDuplicates("secondary", read("r1", 0, 1100, 50, 'I'),
				read("r2", 0, 1200, 50, 'I'), read("r1", 256, 1500, 50, 'I'), read("r2", 256, 1500, 50, 'I')));
	}

	/** 3000 reads over several BGZF blocks; the CRC of the last one, just before the 28-byte end block, is spoilt. */
	File badCrcBam() throws Exception {
		String[] reads = new String[3000];
		for (int i = 0; i < reads.length; i++)
			reads[i] = unpaired("r" + i, 1000 + i, 60);
		Path bam = Path.of(bam(dir, "bad", reads));
		byte[] bytes = Files.readAllBytes(bam);
		// In BGZF the 28-byte end block comes last, and each block ends with its CRC32 and then a
		// 4-byte size. Stepping back 28 plus 8 bytes reaches the first CRC byte of the last data
		// block, where one bit is flipped.
		bytes[bytes.length - 28 - 8] ^= 1;
		Files.write(bam, bytes);
		return bam.toFile();
	}

	/** Duplicate removal without QC or output, so that only the lost records can fail the job. */
	BamProcessorPipeline removeDuplicatesOnly(String input, String jobFolder) throws Exception {
		BamProcessorPipeline p = new BamProcessorPipeline(true, true, false, input, null, covered(), covered(), null);
		p.setJobFolderPath(jobFolder);
		return p;
	}

	@Test
	void readSortAndWriteFailuresFailTheJob() throws Exception {
		File bad = badCrcBam();
		// The corrupt block must fail the job rather than silently drop records.
		assertThrows(IOException.class, removeDuplicatesOnly(bad.getPath(), dir.toString())::doJob);
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			// Popping BinaryFileBuffer to its end must also raise IOException. The timeout fails
			// the test if a read error would leave the loop running forever.
			BinaryFileBuffer buffer = new BinaryFileBuffer(bad, null, 0);
			assertThrows(IOException.class, () -> { while (!buffer.empty()) buffer.pop(); });
		});

		// the chunk's temp file cannot be made under a folder that does not exist
		assertThrows(IOException.class, removeDuplicatesOnly(unsortedWithDuplicate(), dir.resolve("missing/job").toString())::doJob);

		// a header that claims coordinate order over unsorted reads: the writer refuses the second read
		String misSorted = sam(dir, "missorted.sam", "coordinate", unpaired("r2", 1300, 60), unpaired("r1", 1100, 60));
		BamProcessorPipeline p = new BamProcessorPipeline(true, false, true, misSorted, dir.resolve("missorted").toString(), covered(), covered(), null);
		p.setJobFolderPath(dir.toString());
		p.setReadDepthStatsList(new ReadDepthStatisticsList());
		assertThrows(IOException.class, p::doJob);
		// Even after the failed write the writer thread still produces the index, so the test
		// waits for it before the temporary folder is removed.
		awaitIndexFile(dir.resolve("missorted").toString());
	}

	@Test
	void setSamHeaderReplacesTheReadersHeader() throws Exception {
		SamReader samReader = BamReader.factory.open(new File(sortedReads()));
		SAMFileHeader header = new SAMFileHeader();
		new BamReader(samReader).setSamHeader(header);
		// The SamReader now returns the very header instance passed to setSamHeader.
		assertSame(header, samReader.getFileHeader());
	}
}
