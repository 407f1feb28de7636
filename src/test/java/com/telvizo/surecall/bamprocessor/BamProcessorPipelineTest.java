package com.telvizo.surecall.bamprocessor;

import static com.telvizo.surecall.Sam.pair;
import static com.telvizo.surecall.Sam.sam;
import static com.telvizo.surecall.Sam.unpaired;
import static com.telvizo.surecall.Sam.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
		assertEquals(List.of("a", "a", "b", "b"), recs.stream().map(SAMRecord::getReadName).toList());
		assertEquals(List.of(1100, 1300, 1500, 1700), recs.stream().map(SAMRecord::getAlignmentStart).toList());

		// the writer thread builds out.bai after main() may have returned: query through it once it is read
		List<String> found = List.of();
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
		String baseInfo = Files.readString(Path.of("baseInfo.txt"));
		assertTrue(baseInfo.contains("ANALYZABLE_COUNT=1000\n") && baseInfo.contains("COVERED_COUNT=1000\n"), baseInfo);
	}

	@Test
	void mainEndsOnMoreRegionsThanTheStatisticsQueueHolds() throws Exception {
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
		assertEquals("6", qc.get("NumAllReads"));
		assertEquals("5 (83.33%)", qc.get("NumReadsCovered"));
		assertEquals("4 (66.67%)", qc.get("NumTargetReads"));
		// depth 3 on 1300-1304 and 4 on 1305-1309: 35 bases over 10
		assertEquals("3", qc.get("ReadDepthAvg"));
	}

	@Test
	void qcFailsWithoutHighQualityOrTargetReads() throws Exception {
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
		Map<String, Object> result = p.updateHeaderInfo(info, "x", "");
		String path = dir.resolve("out_reHeader_Sorted_x_mdup.bam").toString();
		assertEquals(path, result.get("filePath"));
		p.doJob();
		SAMReadGroupRecord rg = BamReader.factory.open(new File(path)).getFileHeader().getReadGroup("rg1");
		assertEquals(List.of("pu2", "lib2", "IONTORRENT", "s2"), List.of(rg.getPlatformUnit(), rg.getLibrary(), rg.getPlatform(), rg.getSample()));
	}

	@Test
	void userCoverageStatsFileHasOneLinePerMergedInterval() throws Exception {
		BamProcessorPipeline p = pipeline(sortedReads(), null);
		String stats = dir.resolve("stats.txt").toString();
		p.setUserDefinedCoverageFile(write(dir, "user.bed", "chr1\t1000\t1100", "chr1\t1050\t1200", "chr1\t1290\t1320"), stats, "HEADER");
		p.doJob();
		List<String> lines = Files.readAllLines(Path.of(stats));
		assertEquals(3, lines.size());
		assertEquals("HEADER", lines.get(0));
		assertTrue(lines.get(1).startsWith("chr1\t1000\t1201\t"), lines.get(1));
		assertTrue(lines.get(2).startsWith("chr1\t1290\t1321\t"), lines.get(2));
	}
}
