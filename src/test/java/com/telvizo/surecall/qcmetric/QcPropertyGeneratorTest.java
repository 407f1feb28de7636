/*
 * Tests QcPropertyGenerator on a covered region 1000-1100 where two reads cover only 1000-1049.
 * generate feeds every read to the provider before createBadIntervalsFileNew runs, and the
 * generator then holds the bad intervals, the annotated exons under them and a flat table of gene,
 * transcript, exon and percentage.
 */
package com.telvizo.surecall.qcmetric;

import static com.telvizo.surecall.Sam.sam;
import static com.telvizo.surecall.Sam.unpaired;
import static com.telvizo.surecall.Sam.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.surecall.bamprocessor.BamReader;
import com.telvizo.surecall.bamprocessor.CombinedCoverageProvider;

import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QcPropertyGeneratorTest {

	@TempDir
	Path dir;

	/** Covered 1000-1100 with two reads over 1000-1049, so 1050-1100 lies below threshold 2. */
	QcPropertyGenerator generate(String annotation) throws Exception {
		String covered = write(dir, "covered.bed", "chr1\t1000\t1100");
		CombinedCoverageProvider provider = new CombinedCoverageProvider(covered, covered, null, null, null, null);
		for (SAMRecord read : (Iterable<SAMRecord>) new BamReader(sam(dir, "reads.sam", "coordinate",
				unpaired("r1", 1000, 60), unpaired("r2", 1000, 60))).records()::iterator)
			provider.updateInterval(read);
		QcPropertyGenerator generator = new QcPropertyGenerator(annotation, 2);
		generator.createBadIntervalsFileNew(provider);
		return generator;
	}

	@Test
	void listsBadIntervalsAndTheExonsUnderThem() throws Exception {
		QcPropertyGenerator qc = generate(write(dir, "annotation.bed", "chr1\t1010\t1030\tGENE0\tNM_0\texon0",
				"chr1\t1040\t1060\tGENE2\tNM_2\texon2", "chr1\t1060\t1080\tGENE1\tNM_1\texon1"));
		// The only interval below threshold 2 begins at the first uncovered base, 1050, and is
		// written with start 1049.
		assertEquals(List.of("chr1\t1049\t1100\n"), qc.getAllBadIntervals());
		// exon0 at 1010-1030 lies wholly within the covered reads and is left out. The two
		// remaining exons keep their order by position.
		assertEquals(2, qc.getBadExonList().size());
		assertEquals("chr1\t1060\t1080\tGENE1\tNM_1\texon1\t100%\n", qc.getBadExonList().get(1));
		// exon1 lies wholly below threshold; of the 19 bases of exon2, 11 (1050-1060) do
		assertEquals(List.of("GENE2", "NM_2", "exon2", "57.89%", "GENE1", "NM_1", "exon1", "100%"), qc.getBadExonTableList());
	}

	@Test
	void withoutAnnotationListsBadIntervalsOnly() throws Exception {
		// A missing annotation file does not fail the run. Bad intervals are still listed, and
		// both exon lists stay empty.
		QcPropertyGenerator qc = generate(dir.resolve("missing.bed").toString());
		assertEquals(List.of("chr1\t1049\t1100\n"), qc.getAllBadIntervals());
		assertTrue(qc.getBadExonList().isEmpty());
		assertTrue(qc.getBadExonTableList().isEmpty());
	}
}
