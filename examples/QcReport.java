/*
 * Computes read coverage for a BAM and prints the intervals and annotated exons whose depth falls
 * below a threshold. Every read is passed to a coverage provider built from the covered and
 * analyzable BED files. The reader is closed before the generator, given the annotation file and
 * threshold, evaluates the provider and fills the three lists printed here.
 */
import com.telvizo.surecall.bamprocessor.BamReader;
import com.telvizo.surecall.bamprocessor.CombinedCoverageProvider;
import com.telvizo.surecall.qcmetric.QcPropertyGenerator;

import htsjdk.samtools.SAMRecord;

/**
 * Lists the intervals of a BAM whose coverage lies below a threshold, and the annotated exons under
 * them. Arguments: bam covered.bed analyzable.bed annotation.bed threshold
 */
public class QcReport {
	public static void main(String[] args) throws Exception {
		CombinedCoverageProvider provider = new CombinedCoverageProvider(args[1], args[2], null, null, null, null);
		BamReader reader = new BamReader(args[0]);
		// Casting the stream's iterator method to Iterable lets the for loop consume the stream
		// once. The provider must see every read before createBadIntervalsFileNew runs.
		for (SAMRecord read : (Iterable<SAMRecord>) reader.records()::iterator)
			provider.updateInterval(read);
		reader.close();

		QcPropertyGenerator generator = new QcPropertyGenerator(args[3], Integer.parseInt(args[4]));
		generator.createBadIntervalsFileNew(provider);
		System.out.println("Intervals below threshold:");
		generator.getAllBadIntervals().forEach(System.out::print);
		System.out.println("Exons below threshold:");
		generator.getBadExonList().forEach(System.out::print);
		System.out.println("Exon table: " + generator.getBadExonTableList());
	}
}
