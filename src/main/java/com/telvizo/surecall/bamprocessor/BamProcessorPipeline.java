/*
 * Reads a SAM/BAM input with htsjdk, optionally coordinate-sorts it and marks duplicate reads,
 * computes QC metrics over covered and analyzable regions, and writes the surviving records to a
 * new indexed BAM. The constructor reads the header and flags to decide whether sorting and
 * duplicate removal run. doJob then takes one of two routes: it splits the input into mate-paired
 * chunks that are sorted in parallel, saved as temp BAMs and merged through a priority queue, or
 * it streams records straight into QC or a plain copy. Each surviving record goes through
 * processReads, which updates counters and the CombinedCoverageProvider and puts the record on a
 * bounded queue drained by a single writer thread; a PoisonRecord ends that thread, which then
 * counts down writerFinished for the producers to await. Duplicates are marked as a side effect of
 * DuplicateRemoverComparator, which sets a holder's state to -1 when two reads tie on position and
 * mates.
 */
package com.telvizo.surecall.bamprocessor;

import com.telvizo.surecall.SamBamUtil;
import com.telvizo.surecall.qcmetric.qcexceptions.NoReadsInTargetRegionException;
import com.telvizo.surecall.qcmetric.qcexceptions.ZeroHQReadsException;

import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMValidationError;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.SamReaderFactory.Option;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.math3.stat.Frequency;

/**
 * Each instance handles one input: doJob consumes inputFileReader and shuts down threadPool, so a
 * second doJob call has neither a fresh reader nor a running pool.
 */
public class BamProcessorPipeline {
    
    /**
     * Records per chunk handed to sortAndSave; chunks() picks this or SAM_CHUNK_SIZE via isBam. A
     * mate pair adds two at once, so a chunk can end one record over, e.g. 199999 + 2 = 200001.
     */
    protected static int BAM_CHUNK_SIZE = 200000 ;
    protected static int SAM_CHUNK_SIZE = 200000 ;
    /**
     * Names of unpaired records marked as duplicates; the writer thread drops one mapped record
     * per name. Concurrent, since parallel sorts add names while the writer removes them.
     */
    Set <String> readNamesPossibleDuplicates = ConcurrentHashMap.newKeySet();
    
    /**
     * Pool that writes sorted chunks to temp files and runs the user coverage stats task; at most
     * five of these run at once.
     */
    private static final int THREAD_POOL_SIZE = 5;
    /**
     * Joins the values read from the header file in updateHeaderInfo before they are split apart
     * again, so a value that contains this text would split into extra pieces.
     */
    private final String separator = "###!!";    
    private SAMFileWriter outputWriter;
    private String coveredPaddedFile;
    private String jobFolderPath;
    private boolean writeToInputLoc;
    /* flag to determining whther the provided file is bam file*/
    private boolean isBam  = true;

	/**
	 * Set to the size of the first chunk built by chunks(); stays -1 until then.
	 */
	private int outputCacheLength = -1;
	/**
	 * Capacity of writerQueue: once this many records wait for the writer, put blocks the producer
	 * until the writer catches up.
	 */
	private final int defaultOutputCacheLength = 250000;
	/**
	 * removeDuplicates and sort are fixed by the constructor's header checks and can differ from
	 * the constructor arguments.
	 */
	private final boolean removeDuplicates;
	private final boolean calcQC;
	private final boolean sort;
	/**
	 * Cleared by decidePairedRunFlag when the first input record is unpaired. It switches off mate
	 * comparison and the unmapped-mate score penalty, and it lets every tie mark a duplicate.
	 */
	private boolean PAIRED_RUN_FLAG = true;
	/**
	 * True when an output path was given; updateHeaderInfo clears it when the header, sort and
	 * duplicate settings would leave the file unchanged.
	 */
	private boolean writeFile;

	/**
	 * Counted by chunks() and calcOnlyQC, but not by writeReads. It is the denominator of the
	 * NumReadDuplicates percentage.
	 */
	private int readsInInputFile=0;
	private int unpairedReadsInInputFile=0;
	/**
	 * Equals duplicateRemovedWhileSorting plus duplicateRemovedWhileMerging, because every place
	 * that adds to one of those also adds the same amount here.
	 */
	private AtomicInteger duplicateRemoved=new AtomicInteger(0);
	private AtomicInteger duplicateRemovedWhileSorting=new AtomicInteger(0);
	private AtomicInteger duplicateRemovedWhileMerging=new AtomicInteger(0);
	private int readsInOutPutFile=0;
	/**
	 * Counts reads whose XA tag contains "chr" plus reads flagged as non-primary; calcReadMetrics
	 * excludes these before total_reads is incremented.
	 */
	private AtomicInteger multiplyMappedReads = new AtomicInteger(0);
	/**
	 * Filled by calcReadMetrics; HQ means mapped, mapping quality not 0 and not vendor-failed.
	 */
	public AtomicLong totalHQreads = new AtomicLong(0);
	public AtomicLong totalHQbases = new AtomicLong(0);
	public AtomicLong total_reads = new AtomicLong(0);
	public AtomicLong total_uncollapsedreads = new AtomicLong(0);
	public AtomicLong total_coveredUncollapsedreads = new AtomicLong(0); 
	/**
	 * Per-base quality counts of HQ reads only; writeQCMetrics walks it to find the median QV.
	 */
	private Frequency baseQVHist = new Frequency();
	/**
	 * Created by startWriterThread and counted down once the writer has closed the output; null
	 * when no writer was started.
	 */
	private CountDownLatch writerFinished;
	/**
	 * Created on the first startWriterThread call; it stays null when writeFile is false, which is
	 * why producers check writeFile before putting.
	 */
	private ArrayBlockingQueue<SAMRecord> writerQueue;
	
	// Daemon threads, so that a job ending in an exception does not keep the program alive.
	private ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE, r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	/** The first chunk, read or write failure; doJob throws it once the job has ended. */
	private volatile Throwable jobFailure;
	/**
	 * Built in doJob only when coveredFile is set; processReads, calcOnlyQC and writeQCMetrics all
	 * use it.
	 */
	private CombinedCoverageProvider intervalProvider;
	/**
	 * Built from the input header; each run path puts it on writerQueue once, and its arrival ends
	 * the writer loop.
	 */
	private final PoisonRecord poisonRecord;
	/**
	 * Moves from SORTING to MERGING to QC. DuplicateRemoverComparator reads it and, during
	 * MERGING, marks a duplicate on every full tie.
	 */
	private BamProcessorPipelineProgramState programState;
	private int badIntervalThreshold;
	private String perReadsCovered;
	private String userCoverageStatsFile;
	private String userCoverageStatsFileHeaderLine;
	private ReadDepthStatisticsList readDepthStatsList;
	private String userProvidedCoverageFile;
	/**
	 * The flanks passed to the constructor. padding[0] widens each covered region on both ends in
	 * readCoveredBedFile, and the whole array goes to CombinedCoverageProvider.
	 */
	private int[] padding;

	private String coveredFile;
	private String analyzableFile;
	/**
	 * Contig name to its regions sorted by start; loaded on the first calcReadMetrics call and
	 * reused after that.
	 */
	Map< String,ArrayList<Region> > covered;

    public String getCoveredPaddedFile() {
        return coveredPaddedFile;
    }

    public void setCoveredPaddedFile(String coveredPaddedFile) {
        this.coveredPaddedFile = coveredPaddedFile;
    }

	public int getDuplicateRemoved() {
		return duplicateRemoved.get();
	}
	public BamProcessorPipelineProgramState getProgramState() {
		return programState;
	}
	public ReadDepthStatisticsList getReadDepthStatsList() {
		return readDepthStatsList;
	}
	public void setReadDepthStatsList(ReadDepthStatisticsList readDepthStatsList) {
		this.readDepthStatsList = readDepthStatsList;
	}

	/**
	 * Stays "0" until writeQCMetrics has stored a formatted percentage.
	 */
	public String getPerReadsCovered() {
		return perReadsCovered==null?"0":perReadsCovered;
	}
	
	public int getBadIntervalThreshold() {
		return badIntervalThreshold;
	}
	/**
	 * Also writes the static ReadDepthStatistics.badThreshold, so the value reaches every
	 * ReadDepthStatistics in the JVM, not only this pipeline.
	 */
	public void setBadIntervalThreshold(int badIntervalThreshold) {
		this.badIntervalThreshold = badIntervalThreshold;
		ReadDepthStatistics.badThreshold = badIntervalThreshold;
	}
	public String getJobFolderPath() {
		return jobFolderPath;
	}
	public void setJobFolderPath(String jobFolderPath) {
		this.jobFolderPath = jobFolderPath;
	}
	
	public boolean isWriteToInputLoc() {
		return writeToInputLoc;
	}
	public void setWriteToInputLoc(boolean writeToInputLoc) {
		this.writeToInputLoc = writeToInputLoc;
	}
	
	public static void displayUsage() {
		System.out.println("java BamSort inputfile outputfile");
		System.out.println("Flags are:");
		System.out.println("-rd or --remdup: prune duplicate lines");
		System.out.println("-qc or --qcmetric: prune duplicate lines");
		System.out.println("-h or --help: display this message");
	}

	/**
	 * Strips quotes only when the string both starts and ends with one and has no quote inside:
	 * "\"a b\"" becomes a b, "\"a\"b\"" and a lone quote stay as they are.
	 */
	private static String stripLeadingAndTrailingQuotes(String str) {
		int length = str.length();
		if (length > 1 && str.startsWith("\"") && str.endsWith("\"") && str.substring(1, length - 1).indexOf('"') == -1)
			str = str.substring(1, length - 1);
		return str;
	}

	/**
	 * -i, -o, -c and -a each take the next argument as their value; unknown arguments are ignored
	 * and -h exits. When no analyzable file is given it defaults to the covered file.
	 */
	public static void main(String args[])throws IOException, ZeroHQReadsException, NoReadsInTargetRegionException{
		boolean onlyqc = false;
		boolean remDup = false;
		boolean calcQC = false;
		int sortbin = 512;
		Charset charset = Charset.defaultCharset();
		String inputfilestr = null;
		String outputfilestr = null;
		String coveredfile = null; // Required input
		String design = null;
		Integer flank5 = null;
		Integer flank3 = null;
		int[] padding = null;
                    
        // Only the flag is lower-cased, so "-IBAM" works, while the values that follow keep their
        // case.
        for(int ii=0;ii<args.length;++ii) {
            switch(args[ii].toLowerCase()) {
                case "-h": 
                case "--help":
                    displayUsage();
                    System.exit(0);
                case "-rd":
                case "--remdup":
                    remDup = true;
                    break;
                case "-qc":
                case "--qcmetric":
                	int dbugonly = 1; 
                    break;  
                case "-i":
                case "-ibam":
                        ++ii;
                        inputfilestr = stripLeadingAndTrailingQuotes(args[ii]);
                        break;                
                case "-o":
                case "-obam":
                        ++ii;
                        outputfilestr = stripLeadingAndTrailingQuotes(args[ii]);
                        break;
                case "-c":
                case "-covered":
                        ++ii;
                        coveredfile = stripLeadingAndTrailingQuotes(args[ii]);
                        break;
                case "-a":
                case "-analyzable":
                        ++ii;
                        design = stripLeadingAndTrailingQuotes(args[ii]);
                        break;
            }        
        }
        if (inputfilestr == null) {
                System.out.println("please provide input and output file name");
                displayUsage();
                return;
        }
        if (coveredfile == null) {
                System.out.println("please provide input and design file name");
                displayUsage();
                return;
        }
        if(design == null) {
        	design = coveredfile;
        }

        // Runs with sorting and QC requested and flanks 100 and 200. With no -o, outputfilestr is
        // null, writeFile is false and no BAM is written.
        BamProcessorPipeline bamprocobj = new BamProcessorPipeline(true, remDup, true, inputfilestr, outputfilestr, coveredfile, design, new int[]{100, 200});
        ReadDepthStatisticsList readDepthStatsList = new ReadDepthStatisticsList();
        // No file is named for the per-region points: take them off until the PoisonRecord, so the
        // bounded queue never blocks the pipeline. A daemon, so a failing doJob still ends the program.
        Thread drainThread = new Thread(() -> {
            try {
                while (!(readDepthStatsList.dataPoints.take() instanceof ReadDepthStatisticsList.PoisonRecord));
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        });
        drainThread.setDaemon(true);
        drainThread.start();
        bamprocobj.setReadDepthStatsList(readDepthStatsList);
        bamprocobj.doJob();
    }
	
	public int getReadsInInputFile( )
	{
		return readsInInputFile;
	}
	 
	public void print(){
		System.out.println("multiplyMapped: " +multiplyMappedReads);
		System.out.println("total_reads: " +total_reads);
		System.out.println("total_uncollapsedreads: " + total_uncollapsedreads);
		System.out.println("totalHQreads: " + totalHQreads);
		System.out.println("totalHQbases: " + totalHQbases);
		System.out.println("baseQVHist: " + baseQVHist);
	}
	
    /**
     * The writer thread closes outputWriter itself, so this method only drops the reference and
     * closes the input reader. It returns false when that close throws.
     */
    public boolean closeReaderWriter() {
        boolean retval = false;
        try {
            outputWriter = null;
            inputFileReader.close();
            System.gc();
            retval = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
	
	/**
	 * Opens a separate reader so inputFileReader still starts at the first record. Only that first
	 * record decides: an empty input keeps PAIRED_RUN_FLAG true.
	 */
	private void decidePairedRunFlag( String inputFilePath)
	{
		System.out.println("PAth in Decide "+inputFilePath);	
		BamReader reader = new BamReader(SamInputResource.of(SamBamUtil.getStreamReader(inputFilePath)));
		SamRecordHolder record = reader.next();
		if( record!=null && !record.record.getReadPairedFlag())
			PAIRED_RUN_FLAG = false;
		reader.close();
	}

	private final BamReader inputFileReader;
	private final long inputFileLength;
	private String outputFile;
	
	private HashMap<String, Object> qcMetricMap;

	/**
	 * The header is changed here, before any output is created. The flanks are kept for the
	 * coverage provider, and the paired-run check reads the input before the main reader is
	 * opened.
	 */
	public BamProcessorPipeline(boolean sort, boolean removeDuplicates, boolean calculateQC, String inputFilePath,
			String outputFilePath, String coveredFileName, String analyzableFileName, int[] flanks) throws NumberFormatException, IOException
			{	 
		coveredFile = coveredFileName;
		analyzableFile = analyzableFileName;
		this.padding = flanks;
		decidePairedRunFlag(inputFilePath);
		
		inputFileReader= new BamReader(SamInputResource.of(SamBamUtil.getStreamReader(inputFilePath)));
		inputFileLength = new File(inputFilePath).length();		
		outputFile = outputFilePath;
		// The poison record shares the input header so it can travel the same SAMRecord queue as
		// real records.
		poisonRecord= new PoisonRecord( inputFileReader.getSamHeader() );
		SAMFileHeader header = inputFileReader.getSamHeader();
		SortOrder intialSortOrder = header.getSortOrder();
		
		System.out.println("removeDuplicates:" + removeDuplicates);
		System.out.println("header.getProgramRecord(\"MarkDuplicates\"):" + header.getProgramRecord("MarkDuplicates"));
		System.out.println("header.getProgramRecord(\"SureCallMarkDuplicates\"):" + header.getProgramRecord("SureCallMarkDuplicates"));
		System.out.println("removeDuplicates");
		
		// Three outcomes. If removal is requested and the header has neither duplicate-marking
		// program record, the run both sorts and dedups and the header gains such a record. If
		// only sorting is requested and the header order is missing or unsorted, the run just
		// sorts. Otherwise it does neither, so an already coordinate-sorted or already marked
		// input is passed through.
		if (removeDuplicates && header.getProgramRecord("MarkDuplicates") == null
				&& header.getProgramRecord("SureCallMarkDuplicates") == null )
		{
			System.out.println("In A block:");
			this.removeDuplicates=true;
			this.sort=true;
			header.addProgramRecord(new SAMProgramRecord("SureCallMarkDuplicates"));
			header.setSortOrder(SortOrder.coordinate);
		} else if( sort && (intialSortOrder == null || intialSortOrder.equals(SortOrder.unsorted) ) )
		{
			System.out.println("In B block");
			this.removeDuplicates=false;
			this.sort=true;
			header.setSortOrder(SortOrder.coordinate);
		} else {
			System.out.println("In C block");
			this.removeDuplicates=false;
			this.sort=false;
		}
		
		if(outputFilePath!=null)
			writeFile = true;
		else
			writeFile = false;
		
		this.calcQC = calculateQC;
	}
	
	/**
	 * Must be called before doJob, which hands coverageFile to CombinedCoverageProvider; the stats
	 * file is written only when userStastFile is not null.
	 */
	public void setUserDefinedCoverageFile( String coverageFile, String userStastFile, String userStastFileHeader )
	{
		userProvidedCoverageFile=coverageFile;
		userCoverageStatsFile = userStastFile;
		userCoverageStatsFileHeaderLine = userStastFileHeader;
	}
	
	/**
	 * Call before doJob: it renames outputFile, which startWriterThread then opens. Read groups
	 * are rewritten from the map, and HG/IG attributes are filled from headerFile. The returned
	 * map gives the final BAM path and whether a new file will be written; it is null when the map
	 * is null or empty.
	 */
	public Map<String, Object> updateHeaderInfo( Map<String, String> sureCallHeaderInfoMap, String extention, String headerFile )
	{
		SAMFileHeader header = inputFileReader.getSamHeader();
		
		String jobId;
        String sampleName;
		String platformUnit;
		String libInfo;
		String platform;
		String serverName;
		
		boolean headerChanged = false;
		
		// Nothing in the header is touched and writeFile keeps its value when no info is supplied.
		if( sureCallHeaderInfoMap==null || sureCallHeaderInfoMap.size()==0 )
		{
			System.err.println("Header info is not updated");
			return null;
		}
		
		jobId = sureCallHeaderInfoMap.get("jobId");
		platformUnit = sureCallHeaderInfoMap.get("platformUnit");
		libInfo = sureCallHeaderInfoMap.get("libInfo");
		platform = sureCallHeaderInfoMap.get("platform");
		serverName = sureCallHeaderInfoMap.get("Server Name");
        sampleName = sureCallHeaderInfoMap.get("sampleName");
		
		List<SAMReadGroupRecord> readGroups = header.getReadGroups();
		// A read group is rewritten, including its Job Id and Server Name attributes, when any of
		// unit, platform, library or sample differs ignoring case.
		for( SAMReadGroupRecord sr : readGroups )
            if( 
            		!platformUnit.equalsIgnoreCase(sr.getPlatformUnit()) || 
            		!platform.equalsIgnoreCase(sr.getPlatform()) ||
            		!libInfo.equalsIgnoreCase(sr.getLibrary()) ||
                    !sampleName.equalsIgnoreCase(sr.getSample())
            		)
            {
				sr.setPlatformUnit(platformUnit);
				sr.setLibrary(libInfo);
				sr.setPlatform(platform);
                sr.setSample(sampleName);
				sr.setAttribute("Job Id", jobId);
				sr.setAttribute("Server Name", serverName);
				headerChanged = true;
            }
		
		File f = new File(headerFile);
		// An empty path or a missing file skips the HG/IG step and leaves headerChanged as set by
		// the read groups.
		if( !headerFile.isEmpty() && f.exists() )
		{
			SAMProgramRecord programRecord =header.getProgramRecord("locatit");                
			
			try 	{
				BufferedReader br = new BufferedReader(new FileReader(headerFile));
				String line;
				String headerFileValues="";
				// Each line adds the text after its first '=' (up to any second one) plus the
				// separator, e.g. "HG=abc" adds "abc". Lines with no value still add a separator,
				// so the first two slots stay aligned with the first two lines.
				while ((line = br.readLine()) != null) {
					if( line.split("=").length>1 )
					{
						headerFileValues+=line.split("=")[1];
						headerFileValues+=separator;
					}else
						headerFileValues+=separator;
				}
				
				// The first value is stored in brackets as HG and the second as IG on the program
				// record with ID "locatit".
				String valuesInHeaderFileList[]= headerFileValues.split(separator);
				if( valuesInHeaderFileList.length>=2 )
				{
					programRecord.setAttribute("HG",
							"["+valuesInHeaderFileList[0]+"]");
					programRecord.setAttribute("IG", valuesInHeaderFileList[1]);
				}
				headerChanged = true;
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Error wile writing headers for LoctIt");
			}
		}
		
		// Suffixes are stacked in this order; e.g. "out" with a changed header, sorting, extention
		// "x" and removal becomes "out_reHeader_Sorted_x_mdup", and the returned path adds ".bam".
		if( outputFile!=null )
		{
			outputFile = headerChanged == true ? outputFile+"_reHeader" : outputFile;
			outputFile = sort == true ? outputFile+"_Sorted" : outputFile;
			
			if( headerChanged == true || sort==true || removeDuplicates==true )
				outputFile = outputFile+"_"+extention;
			
			outputFile = removeDuplicates==true ? outputFile+"_mdup" : outputFile ;
		}
		// With nothing changed, the output would equal the input, so no file is written.
		if( headerChanged == false && sort == false && removeDuplicates==false )
			writeFile = false;
		
		Map<String,Object> jsonMap = new HashMap<>();
		jsonMap.put("filePath", outputFile+".bam");
		jsonMap.put("writeNewFile", writeFile);
		
		return jsonMap;
	}

	/**
	 * Places baseInfo.txt in the job folder, or next to the analyzable file when writeToInputLoc
	 * is set.
	 */
	private String getPathToWriteBaseInfo() {
		String path = null;
		if(!writeToInputLoc)
			path = new File(jobFolderPath,"baseInfo.txt").getAbsolutePath();
		else
			path = new File(new File(analyzableFile).getParent(),"baseInfo.txt").getAbsolutePath();

		return path;
	}

	/**
	 * Order matters: the coverage provider and base-count file come first, then the writer thread,
	 * then one processing path. The pool is drained and any stored failure is rethrown last.
	 * Returns qcMetricMap, which stays null unless writeQCMetrics ran.
	 */
	public HashMap<String,Object> doJob() throws IOException, ZeroHQReadsException, NoReadsInTargetRegionException {
		if(coveredFile!=null){				
			intervalProvider = new CombinedCoverageProvider(coveredFile,analyzableFile,userProvidedCoverageFile,padding,readDepthStatsList,coveredPaddedFile);
			try
			{
			// Writes the analyzable, covered-padded and covered base counts as KEY=value lines; a
			// write error is reported but does not stop the job.
			BufferedWriter br = new BufferedWriter( new FileWriter(getPathToWriteBaseInfo()) );
			if( intervalProvider.coveredPaddedBasecnt==-1 )
			{
				System.out.println("Base count of covered padded");
			}
			else
				System.out.println("Base count of analyzable target");
			
			br.write( "ANALYZABLE_COUNT="+ intervalProvider.analyzableBaseCnt + "\n" );
			br.write( "COVERED_PADDED_COUNT="+ intervalProvider.coveredPaddedBasecnt +"\n" );
			br.write( "COVERED_COUNT="+ intervalProvider.coveredBaseCnt +"\n" );
			br.flush();
			br.close();
			} catch(IOException e) {
				System.err.println( "Error while writing base count of analyzable file" );
			}
		}
			
		// The writer must be running before any path calls processReads or writeReads, since both
		// put into writerQueue and would block on a full queue.
		if(writeFile) {
			startWriterThread();
		}

		if(sort==true||removeDuplicates==true){
			programState = BamProcessorPipelineProgramState.SORTING;
			
			// The stream is sequential, so chunks are read and sorted one after another on this
			// thread; only the temp-file writes run on threadPool. Collecting into a list makes
			// every chunk be read before any future is awaited.
			@SuppressWarnings("resource")
			List<Future<File>> chunkfutures = chunks()
				.map(  
					(records)-> sortAndSave(records)
				)		
				.collect(Collectors.toCollection(ArrayList::new));
			
			List<File> tmpFiles= new ArrayList<File>();
			
			// A chunk whose future fails is logged and left out of tmpFiles, so its records are
			// not merged, and doJob fails at its end.
			for(Future<File> f: chunkfutures){
				try {
					tmpFiles.add(f.get());
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					jobFailure = e;
				}
			}
			
			// Each temp file gets a buffer with its position as index, in the order the futures
			// were submitted.
			ArrayList<BinaryFileBuffer> fbufs = new ArrayList<BinaryFileBuffer>();
			int i=0;
		    for (File f : tmpFiles) {
		    	BinaryFileBuffer bfb = new BinaryFileBuffer(f,inputFileReader.getSamHeader(),i++);
		        fbufs.add(bfb);
		    }
			
		    //Now that we have sorted bam files, we can start merge sort
			mergeSortedStreams(fbufs);
			
			// The merge has already drained every buffer and waited for the writer, so the temp
			// files can go.
			for(File f: tmpFiles)
				f.delete();
			
			// The temp folder is removed only if every file in it is gone.
			File tempDir = new File(jobFolderPath, "TEMP_DIRECTORY");
			if ( tempDir.exists() && tempDir.listFiles().length == 0 )
				tempDir.delete();
		} else if ( calcQC )
			calcOnlyQC();
		else if( writeFile && !calcQC && !sort && !removeDuplicates )
			writeReads();
		
		// Also waits for a still-running user coverage stats task before doJob checks jobFailure.
		shutdownPool(threadPool);
		if (jobFailure != null)
			throw new IOException("Records were lost while sorting, reading or writing", jobFailure);
		
		System.out.println("Duplicates Removed while sorting: " + duplicateRemovedWhileSorting.get() );
		System.out.println("Duplicates Removed while merging: " + duplicateRemovedWhileMerging.get() );
		
		return qcMetricMap;
	}

	/**
	 * Waits 20 seconds, then keeps alternating a 2 s sleep with a 2 s wait until the pool ends;
	 * there is no upper bound, and interrupts are printed and the waiting goes on.
	 */
	private void shutdownPool(ExecutorService pool) {
		pool.shutdown();
		boolean isTerminated = false;
		try {
			isTerminated = pool.awaitTermination(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Each pass costs about four seconds while chunk writes or the stats task are still
		// running.
		while(!isTerminated) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            try {
                isTerminated = pool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Vendor-failed reads are neither counted nor written. Every other read is queued for the
	 * writer when writeFile is set, whether or not it passed the QC checks.
	 */
	public void processReads(SAMRecord read){
		
		// reads failing vendor QC are skipped
		if( read.getReadFailsVendorQualityCheckFlag() )
            	return;
		
		// Only HQ reads reach the coverage intervals; parse and read errors there are printed and
		// the read is still written.
		if(calcReadMetrics(read)) {
			try {
				intervalProvider.updateInterval(read);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// put blocks while writerQueue is full, which throttles the merge to the writer's pace.
		if( writeFile ) {
			try {
				writerQueue.put(read);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns true for everything when no BED was loaded and false for a contig with no regions.
	 * Regions are half-open [start, stop). E.g. with [100,200) and [300,400), 350 is found at the
	 * second region, while 250 steers lo to 1 then hi to 0 and ends false.
	 */
	boolean isCovered (String contig, int pos )
	{
		if(null==covered) return true;
		final ArrayList<Region> res = covered.get(contig);
		if(null==res) return false;
	    // The search steers by start alone, so it finds a covering region when a contig's regions
	    // do not overlap.
	    int lo = 0;
	    int hi = res.size()-1;
	    // binary search over the sorted regions
	    while (hi >= lo) { 
	        int m = (hi + lo) / 2; 
	  
	        Region x = res.get(m);
	        // Check if position is covered by mid region
	        if( x.covers(pos) ) 
	            return true; 
	  
	        // If region starts before position, search right half
	        if( x.start < pos ) 
	        {
	            lo = m + 1; 
	            if( lo >= res.size() )
	                return false;
	        }
	  
	        // Otherwise search left half
	        else
	        {
	            hi = m - 1; 
	            if( 0 > hi )
	                return false;
	        }
	    } 
	  
	    // if we reach here, then no region covers the position
	    return false; 
	}
	
	/**
	 * Loads the BED only while the map is empty; later calls return at once. A missing file
	 * returns false and leaves the map empty, so isCovered reports nothing covered and the next
	 * call tries again.
	 */
	boolean readCoveredBedFile(String coveredFile) throws IOException {
		if( null==covered )
			covered = new HashMap<String,ArrayList<Region> >();
		if( covered.size() == 0 )
		{
			BufferedReader brTarget = null;
			try {
				brTarget = new BufferedReader(new FileReader(coveredFile));
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
				return false;
			}
			// ready() ends the loop once no buffered input is left; readLine returning null is
			// also checked.
			while(brTarget.ready()) {
				String line = brTarget.readLine();
				if( null==line ) break;
				String[] split = line.split("\t");
				// Lines with fewer than three tab-separated fields, such as blank lines, are
				// skipped.
				if (3 > split.length) continue;
				ArrayList<Region> regions = covered.get(split[0]);
				if( null==regions ) {
					regions = new  ArrayList<Region>();
					covered.put(split[0], regions);
				}
				// Both ends grow by padding[0]: "chr1\t1000\t2000" with flanks {100, 200} becomes
				// [900, 2100).
				int padf = 0;
				if( null != padding )
						padf = padding[0];
				regions.add(new Region( Integer.parseInt(split[1]) - padf , Integer.parseInt(split[2]) + padf ));
			}
			brTarget.close();
			// Sorting by start then stop gives the ordered lists that isCovered's binary search
			// needs.
			for( ArrayList<Region> regs : covered.values() ) {
				Collections.sort(regs);
			}
			return true;
		} else {
			return true;
		}
	}
	/**
	 * Returns true only for HQ reads. On the way it counts multi-mapped reads, total reads,
	 * uncollapsed reads and base qualities, so it must run once per read.
	 */
	private boolean calcReadMetrics(SAMRecord read) {
		
		boolean validationErrorFlag=true;
		// Validation errors whose message contains "SAMRecord not found in header" after its first
		// character are tolerated; any other error rejects the read before anything is counted.
		List<SAMValidationError> readValidationError = read.isValid();
		if(readValidationError!=null)
		{
			for( SAMValidationError e : readValidationError )
			{
				int res = e.getMessage().indexOf("SAMRecord not found in header");
				if( res>0 )
					validationErrorFlag &= true;
				else
					validationErrorFlag &= false;
			}
			if( validationErrorFlag==false )
				return false;
		}    	
		
		// only calculate stats for primary reads and not for multi-mapped reads
		if(read.getAttribute("XA") != null ) {
			// A multi-mapped read is counted here and returns before total_reads, so the two
			// counters never overlap.
			String XA = (String) read.getAttribute("XA");
			if( XA.indexOf("chr")>-1 )
			{
				multiplyMappedReads.incrementAndGet();
				return false;
			}
		}
		if(read.getNotPrimaryAlignmentFlag()){
			multiplyMappedReads.incrementAndGet();
			return false;
		}
		// Every read past this point adds to total_reads, HQ or not.
		total_reads.incrementAndGet();
		    
		String chr = read.getReferenceName();
		int pos = read.getAlignmentStart();
		Object oCntU = read.getAttribute("XI");
		// Loads the covered regions on first use; later calls return immediately because the map
		// is filled.
		try {
			readCoveredBedFile( coveredFile );
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// count of reads collapsed into this unique molecule is stored in the XI tag
		if( oCntU != null && oCntU instanceof Integer )
		{
			if( isCovered(chr,pos) ) {
				total_coveredUncollapsedreads.addAndGet( (Integer)oCntU );
			}
			total_uncollapsedreads.addAndGet( (Integer)oCntU );
			
			// The "al" string holds further collapsed entries. Each "XI:i:<n>," adds n, e.g.
			// "a,XI:i:3,b,XI:i:2," adds 5, and an entry with no trailing comma or a non-number
			// stops the scan.
			Object oal = read.getAttribute("al");
			if( null != oal && oal instanceof String )
			{
				String al = (String)oal;
				int cntAll = 0;
				int index = 0;
				// Covered counts test only the alignment start, not the whole read.
				while( 0<=index ) {
					index = al.indexOf( "XI:i:", index );
					if( 0>index ) break;
					index += 5;
					int indexE = al.indexOf(",",index);
					if( 0>indexE ) break;
					try {
						cntAll += Integer.parseInt(al.substring(index,indexE));
					} catch (NumberFormatException e) {
						break;
					}
				}
				if( isCovered(chr,pos) ) {
					total_coveredUncollapsedreads.addAndGet(cntAll);
				}
				total_uncollapsedreads.addAndGet( cntAll );
			}
		} 
		else 
		{
			// A read without an integer XI tag stands for one uncollapsed read.
			if( isCovered(chr,pos) ) {
				total_coveredUncollapsedreads.incrementAndGet();
			}
		    total_uncollapsedreads.incrementAndGet();
		}
	    // Vendor-failed reads are tested again here because calcReadMetrics can be reached only
	    // through processReads, which already skips them.
	    final boolean goodRead = !read.getReadUnmappedFlag()
	        &&  read.getMappingQuality()!=0 
	        && !read.getReadFailsVendorQualityCheckFlag();
	    
	    if ( goodRead ) {
	        totalHQreads.incrementAndGet();
	        totalHQbases.addAndGet( read.getReadLength() );
	        byte[] qualbytes = read.getBaseQualities();
	        for (int ii=0; ii<qualbytes.length; ++ii) {
	            baseQVHist.addValue(qualbytes[ii]);
	        }
	        return true;
	    }
	    return false;
	}

	/**
	 * CRC checks are on in both branches; the flag only adds INCLUDE_SOURCE_IN_RECORDS.
	 */
	private static SamReaderFactory getSamReaderFactory(final ValidationStringency validationStringency, final boolean enableIndexCaching) 
	{
	    SamReaderFactory factory = SamReaderFactory.makeDefault();
	    if (enableIndexCaching) 
	    {
	        factory
	                .enable(
	                		Option.INCLUDE_SOURCE_IN_RECORDS,
	                		Option.VALIDATE_CRC_CHECKSUMS);
	    } else {
	        factory.enable(Option.VALIDATE_CRC_CHECKSUMS);
	    }
	    factory.validationStringency(validationStringency);
	    return factory;
	}

	/**
	 * Re-reads the finished BAM and writes a .bai beside it, replacing the last extension:
	 * "/x/out_Sorted.bam" gives "/x/out_Sorted.bai". Errors are printed and give false.
	 */
	private static boolean createIndex(String inputBam) 
	{
	    File outputFile;
	    File inputBamFile = new File(inputBam);
	    SAMFileHeader header;
	    SamReader reader;
	    try {
	        reader = getSamReaderFactory(ValidationStringency.SILENT, true).open(inputBamFile);
	        header = reader.getFileHeader();
	        String bamFileName = inputBamFile.getName();
	        // A name with no dot gives -1 here, and substring then throws, which is caught and
	        // returns false.
	        int lastDotIndex = bamFileName.lastIndexOf(".");
	        outputFile = new File(inputBamFile.getParentFile().getAbsolutePath() + File.separator
	                + bamFileName.substring(0, lastDotIndex) + ".bai");
	        BAMIndexer indexer = new BAMIndexer(outputFile, header);
	        for (SAMRecord rec : reader)
	            indexer.processAlignment(rec);
	        indexer.finish();
	        reader.close();
	        return true;
	    }catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * Opens the output from the input header and starts one consumer thread. It runs until the
	 * PoisonRecord, closes the writer, publishes the writer-side duplicate count, counts down
	 * writerFinished, and only then builds the index, so waiters can go on while indexing runs.
	 */
	private void startWriterThread() 
	{		
		outputWriter = inputFileReader.createNewFile(new File(outputFile + ".bam"));
		String bamFilePath = new File(outputFile+".bam").getAbsolutePath();
        // The queue is reused if it already exists, so records put earlier are not lost.
        if (writerQueue == null) writerQueue = new ArrayBlockingQueue<>(defaultOutputCacheLength);
		writerFinished = new CountDownLatch(1);  
		new Thread(new Runnable(){
			int cnt=0;
			int dup=0;
			@Override
			public void run() {
        		while(true) {
					try {					    
						final SAMRecord rec = writerQueue.take();						
						if ( rec instanceof PoisonRecord ) break;
                        // A name in the set drops only the first mapped record with that name that
                        // reaches the writer, because the name is removed at that point; unmapped
                        // records are always written.
                        if(!rec.getReadUnmappedFlag() && readNamesPossibleDuplicates.contains(rec.getReadName())) {
                        		readNamesPossibleDuplicates.remove(rec.getReadName());
                        		dup++;
                        		continue;
                        }
						outputWriter.addAlignment(rec);
						cnt++;
					} catch (Throwable e) {
						e.printStackTrace();
						jobFailure = e;
					}	
        		}
				System.out.println("Total reads written in source file: " + readsInInputFile);
				System.out.println("Total reads written in final file: " + cnt);
				// Runs only after the poison record, so every queued record has been added before
				// the file is closed.
				outputWriter.close();
				duplicateRemoved.addAndGet(dup);
				duplicateRemovedWhileMerging.addAndGet(dup);
		        // Counted down before the index is built, so doJob can return while createIndex is
		        // still running on this thread.
		        writerFinished.countDown();
		        createIndex( bamFilePath );
        	}}).start();
	}	
	
    /**
     * Copies every record unchanged: no vendor filter, no metrics, no reference-index limit. Then
     * it ends the writer and waits for it.
     */
    private void writeReads() {
			inputFileReader.records().forEach(
					(rec)->{
						try {
							writerQueue.put(rec);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} 
			);
		try {
			writerQueue.put(poisonRecord);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if ( null != writerFinished ) {
			try {
				writerFinished.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
    
	/**
	 * Unsorted path: every record is counted, and those with reference index below 25 (unmapped
	 * ones, at -1, included) go through processReads. The writer is ended early so it can finish
	 * while intervals are processed, reduced and turned into metrics, and it is awaited at the
	 * end.
	 */
	public HashMap<String,Object> calcOnlyQC()throws ZeroHQReadsException, NoReadsInTargetRegionException
							{
    	long start = new Date().getTime();
    	programState = BamProcessorPipelineProgramState.QC;
		inputFileReader.records().forEach(
				(rec)->{
					++readsInInputFile;
					// Records at or above index 25 are neither measured nor written, since writing
					// happens inside processReads.
					if(rec.getReferenceIndex() < 25)
						processReads(rec);
				} 
		);

		// The poison follows the last processReads put, so the writer sees every record first.
		if(writeFile) {
			try {
				writerQueue.put(poisonRecord);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(userCoverageStatsFile!=null)
		{
			CreateUserCoverageStatsFile call = new CreateUserCoverageStatsFile(intervalProvider, userCoverageStatsFile, userCoverageStatsFileHeaderLine, badIntervalThreshold );
			threadPool.submit(call);
		}
		
		
		// Padded intervals are processed in parallel, per contig and per interval; they are
		// skipped when there are none.
		if( !(intervalProvider.getPaddedIntervals() == null) )
		intervalProvider.getPaddedIntervals().values().parallelStream().forEach(
				list->list.parallelStream().forEach(
						cci->cci.process()
					)
			);
		// Combines every interval with add into one CombinedCoverage; no intervals means no
		// metrics and qcMetricMap stays null.
		Optional<CombinedCoverage> reduce = intervalProvider.getAllIntervals().values().parallelStream().flatMap(
			(list)->list.stream()
		).reduce( (cci1,cci2) -> cci1.add(cci2) );
		if(reduce.isPresent()){
			writeQCMetrics(reduce.get());
		}
		
		// Ends the read-depth statistics stream that the drain thread in main waits on.
		readDepthStatsList.triggerTermination();
		
		if(writeFile && writerFinished != null ) {
			try {
				writerFinished.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Total Time Taken calcOnlyQC: " + ( new Date().getTime() - start) );
		return qcMetricMap;
	}

    /**
     * Pulls the merged, ordered records through processReads, with the same index-below-25 rule.
     * Only the QC branch builds metrics. The finally block always ends the writer and waits for
     * it, so the output is closed even when metrics throw.
     */
    public HashMap<String,Object> mergeSortedStreams( List<BinaryFileBuffer> fbufs ) throws ZeroHQReadsException, NoReadsInTargetRegionException
										{
        long start = new Date().getTime();
    	programState = BamProcessorPipelineProgramState.MERGING;
		
		try {
			if( calcQC ){
				if( removeDuplicates )
				{
					// Records marked -1 are left out, so neither metrics nor the output see
					// duplicates found during the merge.
					records(fbufs).filter((p)->p.state != -1).forEachOrdered(    			
							(rec)->{
								if(rec.record.getReferenceIndex() < 25)
									processReads(rec.record);
							} 
						);
				}
				else
					records(fbufs).forEach(
							(rec)->{
								if(rec.record.getReferenceIndex() < 25)
									processReads(rec.record);
							} 
						);
				programState = BamProcessorPipelineProgramState.QC;		
				
				
				if(userCoverageStatsFile!=null)
				{
					CreateUserCoverageStatsFile call = new CreateUserCoverageStatsFile(intervalProvider, userCoverageStatsFile, userCoverageStatsFileHeaderLine, badIntervalThreshold );
					threadPool.submit(call);
			    }
				Optional<CombinedCoverage> reduce = 
						intervalProvider.getAllIntervals().values().parallelStream().flatMap(
					(list)->list.stream()
				).reduce( (cci1,cci2) -> cci1.add(cci2) );
				
				if( !(intervalProvider.getPaddedIntervals() == null) )
					intervalProvider.getPaddedIntervals().values().parallelStream().forEach(
							list->list.parallelStream().forEach(
									cci->cci.process()
								)
						);
				
				if(reduce.isPresent())
					writeQCMetrics(reduce.get());
				readDepthStatsList.triggerTermination();
				
			} else if(removeDuplicates)
			{
				
				records(fbufs).filter((p)->p.state != -1).forEach(    			
								(rec)->{
									if(rec.record.getReferenceIndex() < 25)
										processReads(rec.record);
								} 
							);
											
			} else
				records(fbufs).forEach(
						(rec)->{
							if(rec.record.getReferenceIndex() < 25)
								processReads(rec.record);
						} 
					);
		} finally {
			// Runs even on an exception, so the writer thread is never left blocked on take.
			if( writeFile ) {
				try {
					writerQueue.put(poisonRecord);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if ( null != writerFinished ) {
				try {
					writerFinished.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		System.out.println("Total Time Taken MergeSortedFiles: " + ( new Date().getTime() - start) );
		return qcMetricMap;
	}
    
	/**
	 * Throws ZeroHQReadsException with no HQ reads and NoReadsInTargetRegionException when nothing
	 * is on covered regions; otherwise fills qcMetricMap with counts formatted like "1,234" and
	 * percentages like "(12.34%)".
	 */
	private void writeQCMetrics( CombinedCoverage uniqueCCI ) throws ZeroHQReadsException, NoReadsInTargetRegionException
	{
		NumberFormat format = new DecimalFormat("#,###,###");
		NumberFormat f= new DecimalFormat("0.00");
		
		if( uniqueCCI.depthFrequency == null )
			uniqueCCI.process();
		
		IntervalMetrics depthHist = uniqueCCI.depthFrequency.getIntervalMetrics();
		
		// Missing keys read as "-", so callers get a placeholder instead of null.
		qcMetricMap = new HashMap<String,Object>(){
				
				@Override
			    public Object get(Object key) {
			        Object value = super.get(key);
			        if (value == null) {
			        	value = "-";
			        }
			        return value;
			    }
			};

		if( uniqueCCI.getPaddingCnt()!= 0 ) {
			depthHist.numSurePaddedBaitReads = intervalProvider.getNumReadsOnPadded()[1];
			depthHist.numSurePadded2xBaitReads = intervalProvider.getNumReadsOnPadded()[0];
		}
		
		// Both checks come before any division by totalHQreads.
		if( totalHQreads.get() <= 0 ) {
	        throw new ZeroHQReadsException();
		}
		
		if( intervalProvider.getNumReadsOnCovered() <= 0 ) {
	        throw new NoReadsInTargetRegionException();
		}
		//Get Median Of QV on All HQ Base
		long qv_median =0;
		// Values come out in ascending order; the first whose cumulative share reaches half is the
		// median, e.g. counts {20:1, 30:2} give 1/3 then 1, so 30.
		for ( Iterator it = baseQVHist.valuesIterator(); it.hasNext();) {
			qv_median = (long) it.next();
			if( baseQVHist.getCumPct(qv_median) >= 0.5 )
				break;
		}
		
		qcMetricMap.put("NumAllReads", format.format( total_reads ));
		qcMetricMap.put("NumHQReads", format.format( totalHQreads ));
		// Percentages are float divisions, e.g. 50 duplicates of 1000 input reads give "5.00".
		qcMetricMap.put("NumReadDuplicates", format.format( duplicateRemoved ) + " (" + f.format(duplicateRemoved.get()*100.0f/readsInInputFile) + "%)" );
		qcMetricMap.put("NumMultiReads", format.format( multiplyMappedReads ) + " (" + f.format(multiplyMappedReads.get()*100.0f/totalHQreads.get()) + "%)" );
		qcMetricMap.put("ReadLengthAvg", format.format( (int)(totalHQbases.get()/totalHQreads.get()) ));
		qcMetricMap.put("TotalHQBases", format.format( totalHQbases ));
		qcMetricMap.put("QVMedian", format.format( qv_median ));
		qcMetricMap.put("NumReadsCovered", format.format( intervalProvider.getNumReadsOnCovered() ) + " (" + f.format(intervalProvider.getNumReadsOnCovered()*100.0f/totalHQreads.get()) + "%)" );
		
	    qcMetricMap.put( "NumReadsCoveredBefore" , format.format(total_coveredUncollapsedreads.get())	+ " (" + f.format(total_coveredUncollapsedreads.get()*100.0f/total_uncollapsedreads.get() ) + "%)");		
		perReadsCovered = f.format(intervalProvider.getNumReadsOnCovered()*100.0f/totalHQreads.get()); 
		qcMetricMap.put("PctZeroCoveredRegion",  f.format(depthHist.fracZeroCoveredRegion) );
		qcMetricMap.put("Numreads1xbp", format.format( depthHist.numSurePaddedBaitReads ) + " (" + f.format(depthHist.numSurePaddedBaitReads*100.0f/totalHQreads.get()) + "%)" );
		qcMetricMap.put("Numreads2xbp", format.format( depthHist.numSurePadded2xBaitReads ) + " (" + f.format(depthHist.numSurePadded2xBaitReads*100.0f/totalHQreads.get()) + "%)" );
		
		qcMetricMap.put("NumTargetReads", format.format( intervalProvider.getNumReadsOnAnalyzable() )   + " (" + f.format(intervalProvider.getNumReadsOnAnalyzable()*100.0f/totalHQreads.get()) + "%)" );
		
		long cntReadBases = 0;
		int nAll = 0;
		// Column 0 holds a depth. With three columns the count is column 1 and the running total
		// column 2; otherwise they are columns 2 and 4. Rows (10,5) and (20,5) give 150 read bases
		// over nAll 10.
		if( null != depthHist.stenbergArray && depthHist.stenbergArray.length > 0 ) {
			int colVal = depthHist.stenbergArray[0].length == 3 ? 1 : 2;
			for( int ii=0; ii<depthHist.stenbergArray.length; ++ii ) {
				cntReadBases += depthHist.stenbergArray[ii][0] * (long)depthHist.stenbergArray[ii][colVal];
				nAll += depthHist.stenbergArray[ii][colVal];
			}
		}
		qcMetricMap.put("NumTargetReadBases", format.format( cntReadBases ) );
		qcMetricMap.put("LenTargetBases", format.format( intervalProvider.analyzableBaseCnt ) );
		// Integer division: 150 / 10 gives an average depth of 15, and fractions are dropped.
		long readDepthAvg = cntReadBases / nAll;
		qcMetricMap.put("ReadDepthAvg", format.format( readDepthAvg ));
		qcMetricMap.put("avgReadDepth", readDepthAvg );
		// Median read depth: first depth whose cumulative count reaches half of the total
		int halfBase = depthHist.stenbergArray[depthHist.stenbergArray.length-1][ depthHist.stenbergArray[0].length == 3 ? 2 : 4 ] / 2;
		// Takes the first row whose running total reaches half the last row's total; running
		// totals 5 and 10 give halfBase 5 and stop at the first row, depth 10.
		int ii=0;
		for( ; ii<depthHist.stenbergArray.length; ++ii )
			if( depthHist.stenbergArray[ii][ depthHist.stenbergArray[0].length == 3 ? 2 : 4 ] >= halfBase )
				break;
		qcMetricMap.put("ReadDepthMedian", format.format( depthHist.stenbergArray[ii][0] ));	

		
		
		// For each threshold t, the share of analyzable regions counted at t or above: sumFreq 10
		// and cumFreq(t-1) 4 over 10 regions gives "60.00".
		long maxReadDepth =uniqueCCI.analyzableDist.getSumFreq();
		
		for( int i=0; i<depthHist.noTargetReads.length; i++ ){			
			qcMetricMap.put("PctRegion"+depthHist.noTargetReads[i]+"Read",
					f.format( ((maxReadDepth-uniqueCCI.analyzableDist.getCumFreq(depthHist.noTargetReads[i]-1))*100.0f)/ uniqueCCI.getNumberOfAnlyzableRegion() ));
		}

		// Add target coverage percentage at various Depth.
		for( int i=0; i<depthHist.targetBases.length; ++i ) {
			qcMetricMap.put("PctTargetBases"+depthHist.targetBases[i]+"x", f.format((depthHist.targetBasesCnt[i]*100.0f)/nAll));
		}
		qcMetricMap.put( "stenbergArray", depthHist.stenbergArray );
		
		// The share of uncollapsed reads not left as distinct reads: 1000 uncollapsed and 800
		// reads give "20.00".
		float f_molecularDupPer = ( total_uncollapsedreads.get() - total_reads.get() ) * 100.0f /  total_uncollapsedreads.get();
        qcMetricMap.put("MoleculeDuplPer",f.format(f_molecularDupPer));
	}
	
    //Gets The next record in lexicographical order of the files
	public Stream<SamRecordHolder> records( List<BinaryFileBuffer> fbufs ) {
	    // K-way merge of the sorted temp files: the queue keeps buffers ordered by their head
	    // record under defaultComparator, and the returned stream yields records in that order.
	    // The comparators also mark duplicates, and programState is MERGING here, so queue
	    // comparisons and batch sorts are what catch duplicates that landed in different chunks.
	    PriorityQueue<BinaryFileBuffer> pq = new PriorityQueue<BinaryFileBuffer>(
		        11, 
		        new Comparator<BinaryFileBuffer>() {
		            // The unclipped comparison runs only for its marking side effect; its result
		            // is discarded and the order comes from defaultComparator.
		            public int compare(BinaryFileBuffer i, BinaryFileBuffer j) {
		            	
		            	unclippedComparator.compare(i.peek(),j.peek());
		                return defaultComparator.compare(i.peek(),j.peek());
		            }
		        }
		        );
	    // Empty temp files, such as one from a final empty chunk, never enter the queue.
	    for (BinaryFileBuffer bfb : fbufs)
	    	if (!bfb.empty()) 
	    		pq.add(bfb);
	        
		Iterator<SamRecordHolder> iterator = 
			new Iterator<SamRecordHolder>() {
				
				// Holds the current sorted batch; reload runs only once it is empty.
				private Queue<SamRecordHolder> lastRecordList = new LinkedList<>();
				
				@Override
				public boolean hasNext() {
					// hasNext refills only when the batch is empty and buffers remain, so an empty
					// batch with an empty queue ends the stream.
					if(lastRecordList.isEmpty() && pq.size()>0){
						reload(pq);
					}
					return !lastRecordList.isEmpty();
				}
				
				// Pops heads in merge order into a batch, counting and skipping records already
				// marked. It stops after 1001 kept records, then sorts the batch with both
				// comparators so ties within it are marked, and keeps only unmarked records. A
				// read error ends the batch and is stored in jobFailure.
				private void reload( PriorityQueue<BinaryFileBuffer> pq ){
					try {
						ArrayList<SamRecordHolder> c = new ArrayList<SamRecordHolder>();
						//Poll pq for a chunk of 1000 record
						while( pq.size()>0 ) {
							BinaryFileBuffer bfb = pq.poll();
							SamRecordHolder r = bfb.pop();
							if(r==null)
								break;
							if(bfb.empty()){
						        bfb.fbr.close();
						    } else {
						    	// add it back
						    	pq.add(bfb);	    	
						    }
							
							// A record marked before it was popped counts as a duplicate here and
							// never joins the batch.
							if( r.state == -1 ){
								duplicateRemoved.incrementAndGet();
								duplicateRemovedWhileMerging.incrementAndGet();
							} else {
								c.add(r);
								// The batch ends once it exceeds 1000 kept records, bounding
								// memory while the merge goes on.
								if( c.size() > 1000 )
									break;
							}
						}
						// cntLastRecords is 0 on this path because reload runs only on an empty
						// list, so the count added below is just the batch records marked by these
						// sorts; e.g. 1001 kept and 3 marked adds 3.
						int cntOrigin = c.size(); 
						int cntLastRecords = lastRecordList.size();
						// The second sort is stable and decides the final order; the first only
						// adds marks from 5'-position ties.
						Collections.sort(c,unclippedComparator);
						Collections.sort(c,defaultComparator);
						c.stream().filter( (p)->p.state != -1 ).forEach((p)->lastRecordList.add(p));
						duplicateRemoved.addAndGet( cntOrigin - lastRecordList.size() + cntLastRecords );
						duplicateRemovedWhileMerging.addAndGet( cntOrigin - lastRecordList.size() + cntLastRecords );
					} catch (IOException e) {
						e.printStackTrace();
						jobFailure = e;
					}
				}
				@Override
				public SamRecordHolder next() {
					// next asks hasNext only when the batch is empty, which is the only time a
					// reload happens.
					if ( lastRecordList.isEmpty() || lastRecordList.peek() == null ) 
						if( !hasNext() )
							throw new NoSuchElementException();
					return lastRecordList.poll();
				}
			};
					
		Iterator<SamRecordHolder> singleRecordIterator = 
			new Iterator<SamRecordHolder>() {
				
				private SamRecordHolder lastRecord;
				
				@Override
				public boolean hasNext() {
					/*
					 * When Merging, if pq is not empty as well as lastRecord is not null then we have at least one more record
					 */
					if( lastRecord==null && pq.size()>0 ) {
						BinaryFileBuffer bfb = pq.poll();
						try {
							lastRecord = bfb.pop();
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
						if(bfb.empty()){
					        bfb.fbr.close();
					    } else {
					    	// add it back
					    	pq.add(bfb);	    	
					    }
					}
					
					if(lastRecord==null){
						return false;
			        } else{
						return true;
					}
				}
				@Override
				public SamRecordHolder next() {
					
					if ( this.lastRecord == null ) if( !hasNext() ) throw new NoSuchElementException();

					SamRecordHolder record = this.lastRecord;
					this.lastRecord = null;
						return record;
				}
			};
			// Sequential and ordered, so processReads sees records in merge order.
			return StreamSupport.stream( Spliterators.spliteratorUnknownSize(
					iterator,
					Spliterator.ORDERED | Spliterator.NONNULL),
					false);
	    }
	

    /**
     * Orders by reference index, then alignment start. Ties return 0 and leave the rest of the
     * order to DuplicateRemoverComparator.
     */
    public Comparator<SamRecordHolder> coordinateComparator = new Comparator<SamRecordHolder>(){
    	@Override
		public int compare(SamRecordHolder holder1, SamRecordHolder holder2) {
    		SAMRecord record1 = holder1.record;
    		SAMRecord record2 = holder2.record;
    		// If either index is -1, negated indexes are compared, so unmapped records sort after
    		// mapped ones: -1 vs 3 compares 1 with -3 and gives a positive result.
    		if((record1.getReferenceIndex().intValue() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) || (record2.getReferenceIndex().intValue() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)) {
                return Integer.compare(-1 * record1.getReferenceIndex(), -1 * record2.getReferenceIndex());
            }

            int i1 = record1.getReferenceIndex();
            int i2 = record2.getReferenceIndex();

            if ((i1 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) || (i2 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)) {
                if (i1 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
                    return (i2 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) ? 0 : 1;
                }
                return -1;
            }

            // Plain subtraction; only its sign is used.
            final int referenceIndexDifference = i1 - i2;
            if (referenceIndexDifference != 0) {
                return referenceIndexDifference;
            }
            final int readStart1 = record1.getAlignmentStart();
            final int readStart2 = record2.getAlignmentStart();
            final int refDiff = readStart1 - readStart2;
            
            if(refDiff != 0) return refDiff;

            return readStart1 - readStart2;
        }
    };
    
    /**
     * Same order as coordinateComparator, but the position is each read's 5' unclipped end: the
     * unclipped end for reverse-strand reads and the unclipped start otherwise.
     */
    public Comparator<SamRecordHolder> unClippedCoordinateComparator = new Comparator<SamRecordHolder>(){
    	@Override
		public int compare(SamRecordHolder holder1, SamRecordHolder holder2) {
    		SAMRecord record1 = holder1.record;
    		SAMRecord record2 = holder2.record;
    		if((record1.getReferenceIndex().intValue() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) || (record2.getReferenceIndex().intValue() == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)) {
                return Integer.compare(-1 * record1.getReferenceIndex(), -1 * record2.getReferenceIndex());
            }

            int i1 = record1.getReferenceIndex();
            int i2 = record2.getReferenceIndex();

            if ((i1 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) || (i2 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX)) {
                if (i1 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
                    return (i2 == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) ? 0 : 1;
                }
                return -1;
            }

            final int referenceIndexDifference = i1 - i2;
            if (referenceIndexDifference != 0) {
                return referenceIndexDifference;
            }
            
            // Reads on opposite strands compare different ends, which is how duplicates on the
            // reverse strand line up.
            final int readStart1 = record1.getReadNegativeStrandFlag() ? record1.getUnclippedEnd() : record1.getUnclippedStart();
            final int readStart2 = record2.getReadNegativeStrandFlag() ? record2.getUnclippedEnd() : record2.getUnclippedStart();
            
            final int refDiff = readStart1 - readStart2;
            		
            if(refDiff != 0) return refDiff;

            return (readStart1 - readStart2);
        }
    };
    
    /**
     * defaultComparator marks a tie only when the 5' unclipped positions also match;
     * unclippedComparator marks on any full tie.
     */
    public Comparator<SamRecordHolder> defaultComparator = new DuplicateRemoverComparator( coordinateComparator , true);
    public Comparator<SamRecordHolder> unclippedComparator = new DuplicateRemoverComparator( unClippedCoordinateComparator , false );
	public final static int DEFAULTMAXTEMPFILES = 512;
	
	/**
	 * The sort runs on the caller's thread. With removal on, an unclipped-order sort marks ties
	 * and marked records are dropped, then a coordinate sort marks and drops again. Each sorted()
	 * consumes all its input before the next filter runs, so every mark is in place. The temp-file
	 * write is queued on threadPool.
	 */
	public Future<File> sortAndSave( List<SamRecordHolder> records ) {
        long start = new Date().getTime();
        
        int totalused = records.size();
        List<SamRecordHolder> sorted;
    	// Marks also reach a record's mate, but chunks() keeps mates in one chunk, so the filter
    	// sees them.
    	if(removeDuplicates)
    		sorted = records.parallelStream().sorted(unclippedComparator).filter((p)->p.state != -1).sorted(defaultComparator).filter((p)->p.state != -1).collect(Collectors.toCollection(ArrayList::new));
    	else
    		sorted = records.parallelStream().sorted(defaultComparator).collect(Collectors.toCollection(ArrayList::new));
    	
    	
    	
    	// Records dropped by this chunk's sorts count as duplicates removed while sorting.
    	duplicateRemoved.addAndGet(totalused-sorted.size());
		duplicateRemovedWhileSorting.addAndGet(totalused-sorted.size());
        
		// The future's file holds this chunk's sorted records in the input header's format; doJob
		// collects it for the merge.
		return threadPool.submit(
			new Callable<File>(){
				@Override
				public File call() throws Exception {
		    		File f = null;
					try {
					    // Temp files go to TEMP_DIRECTORY under the job folder and are deleted
					    // after the merge or when the JVM exits.
					    File dir = new File( jobFolderPath, "TEMP_DIRECTORY");
					    if ( !dir.exists() ) dir.mkdir();
						f = File.createTempFile("sortInBatch", "flatfile", dir);						
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	f.deleteOnExit();
					SAMFileWriter writer =  inputFileReader.createNewFile(f);
					int cnt=0;
	    			
					try {
					    for ( SamRecordHolder r : sorted ) {		    
					    	writer.addAlignment(r.record);
					    	++cnt;
				        }
					} finally {
			            writer.close(); // Should create empty file when no records for the final chunk.
					}
		            return f;	
		        }
		    }
		);
    }

	/**
	 * Splits the input into chunks and keeps mates together. Paired primary reads wait in a name
	 * map until their mate arrives, then both join the chunk with shared PS and each other's 5'
	 * position as UP. Unpaired, secondary and supplementary reads join at once. Each hasNext reads
	 * a fresh chunk, so every hasNext must be followed by next, as the stream's spliterator does.
	 */
	public Stream<ArrayList<SamRecordHolder>> chunks(){
		Iterator<ArrayList<SamRecordHolder>> iterator = 
			new Iterator<ArrayList<SamRecordHolder>>() {
				
				private ArrayList<SamRecordHolder> lastRecord;				
				// Reads waiting for their mate, keyed by read name; a mate found in a later chunk
				// joins that chunk together with the held read.
				final HashMap<String, SamRecordHolder> tmpHolderList = new HashMap<String,SamRecordHolder> ();
				// isBam is never changed after its initial true, so BAM_CHUNK_SIZE is the size
				// used.
				int blockSize = isBam ? BAM_CHUNK_SIZE : SAM_CHUNK_SIZE;
				@Override
				public boolean hasNext() {
					// A chunk counts only records actually added, so held-back reads don't fill
					// it.
					int blockCount = 0;
					ArrayList<SamRecordHolder> tmp = new ArrayList<SamRecordHolder>();
					try {
						SamRecordHolder nxt= null;
						while( ( blockCount < blockSize ) && ( ( nxt = inputFileReader.next() ) != null ) ) {
							// The file order number lets the comparator tell a read's own mate
							// from another pair.
							nxt.indexInFile = readsInInputFile++;
							// PS is the holder's score and UP is the mate alignment start, so
							// these reads can be compared in compareMates and getScore.
							if( nxt.record.isSecondaryOrSupplementary() || !nxt.record.getReadPairedFlag() )
							{
								++unpairedReadsInInputFile; 
								nxt.record.setAttribute("PS", nxt.getScore() );
								nxt.record.setAttribute("UP", nxt.record.getMateAlignmentStart());
								tmp.add(nxt);
								++blockCount;
							}
							else
							{
								// A name seen twice is a mate pair; the entry is removed so a
								// third read with the same name would wait again.
								SamRecordHolder mate = tmpHolderList.remove(nxt.record.getReadName());
								if( null == mate )
								{
									// hold the read back until its mate arrives
									tmpHolderList.put(nxt.record.getReadName(), nxt );
									continue;
								}
								else {
									mate.pair = nxt;
									nxt.pair = mate;									
								}
								// Both mates get the score taken from the second read after the
								// pair is linked, so equal pairs tie on PS in the comparator.
								int score = nxt.getScore();
								nxt.record.setAttribute("PS", score );
								nxt.record.setAttribute("UP",mate.record.getReadNegativeStrandFlag() ? mate.record.getUnclippedEnd() : mate.record.getUnclippedStart());
								mate.record.setAttribute("PS", score );
								mate.record.setAttribute("UP",nxt.record.getReadNegativeStrandFlag() ? nxt.record.getUnclippedEnd() : nxt.record.getUnclippedStart());
								tmp.add(nxt);
								tmp.add(mate);
								blockCount+=2;
							}
						}			
						// Reads whose mate never came are sent only once the input is exhausted
						// and a read-back gave nothing, forming a final chunk with PS set; their
						// pair stays null, so markDuplicate treats them like unpaired reads.
						if( tmp.size()==0 && tmpHolderList.size()>0){
							System.err.println("Pairs for "+tmpHolderList.size()+" reads not found." );
							tmp.addAll(tmpHolderList.values());
							tmp.parallelStream().forEach( 
								(p)->{p.record.setAttribute("PS", p.getScore()); }
							);
							tmpHolderList.clear();
							System.out.println("Sending "+tmp.size()+" records to sort. "+tmpHolderList.size()+" reads held back as pairs not found.");
						}
						
						// Fixed from the first chunk's size.
						if( outputCacheLength == -1 )
							outputCacheLength = tmp.size();
												
						lastRecord = tmp;
					}
					catch(Exception e) {
						e.printStackTrace();
						jobFailure = e;
					}
					// An empty chunk ends the stream. On an exception lastRecord stays null, which
					// also ends it, and the failure is kept for doJob.
					return lastRecord != null && lastRecord.size() > 0;
				}
				@Override
				public ArrayList<SamRecordHolder> next() {
					// Lets next work when called without a preceding hasNext.
					if( this.lastRecord == null ) if( !hasNext() ) throw new NoSuchElementException();
					ArrayList<SamRecordHolder> ret =  lastRecord;
					this.lastRecord = null;
					return ret;
				}
			};
			return StreamSupport.stream( Spliterators.spliteratorUnknownSize(
											iterator,
											Spliterator.ORDERED | Spliterator.NONNULL),
											false);
	}
	
	/**
	 * Half-open interval [start, stop) used by isCovered; sorting orders by start, then stop.
	 */
	class Region implements Comparable<Object> {
		Region( final int iStart, final int iStop ) {
			start = iStart;
			stop  = iStop;
		}
		/**
		 * Against an Integer only the start is compared; any other type sorts as smaller.
		 */
		public int compareTo( final Object rC ) {
			if( rC instanceof Region ) {
				final Region rCC = (Region) rC;
				final int iRes = start - rCC.start;
				if( 0 != iRes ) return iRes;
				return stop - rCC.stop;
			}
			if( rC instanceof Integer ) {
				final Integer iC = (Integer)rC;
				return start - iC.intValue();
			}
			return -1;
		}
		/**
		 * The stop position itself is outside: [100,200) covers 199 but not 200.
		 */
		public boolean covers( final int position ) {
			return position >= start && position < stop;
		}
		final int start;
		final int stop;
	}
	
	/**
	 * Orders records by position, read group (a missing RG counts as "unkown"), mapped before
	 * unmapped, then name for unmapped. Mapped records go on by primary before secondary, strand,
	 * mate position, higher score first and name. While comparing fully tied mapped reads it may
	 * mark the lower-scoring one as a duplicate.
	 */
	class DuplicateRemoverComparator implements Comparator<SamRecordHolder>{

    	Comparator<SamRecordHolder> positionComparator;
    	boolean isCoordinateComparator;
    	
		DuplicateRemoverComparator( Comparator<SamRecordHolder> positionComparator , boolean isCoordinateComparator ){
			this.positionComparator = positionComparator;
			this.isCoordinateComparator = isCoordinateComparator;
		}
		@Override
		public int compare(SamRecordHolder holder1, SamRecordHolder holder2) {
			SAMRecord record1 = holder1.record;
			SAMRecord record2 = holder2.record;
			
			// Any position difference settles the order before any marking can happen.
			int compare = positionComparator.compare(holder1,holder2);
			if (compare != 0) return compare;

			// reads are coming from separate reads, then sorting is based on read group.
			String rg1 = record1.getStringAttribute("RG");
			rg1 = rg1 == null ? "unkown" : rg1;
			String rg2 = record2.getStringAttribute("RG");
			rg2 = rg2 == null ? "unkown" : rg2;
			compare = rg1.compareTo( rg2 );
			if ( compare != 0 ) return compare;
			
			// reads come from same read group, then sorting is based on mapping status. Mapped before unmapped
			compare = Integer.compare(record1.getReadUnmappedFlag() ? 1 : -1, record2.getReadUnmappedFlag() ? 1 : -1);
			if (compare != 0) return compare;

			// mapping status is same, if it comes back to unmapped. It means both reads are unmapped
			// If both reads are unmapped then sort based on read name.
			if ( record1.getReadUnmappedFlag() ) {
				compare = holder1.record.getReadName().compareTo(holder2.record.getReadName());
			}
			// Reads are mapped after these comparison, so need to find score and remove duplicate.
			else {
				// Secondary and supplementary records sort after primaries and are told apart by
				// name before the tie checks.
				compare = Integer.compare(record1.isSecondaryOrSupplementary() ? 1 : -1, record2.isSecondaryOrSupplementary() ? 1 : -1);
				if (compare != 0) return compare;
				if ( record1.isSecondaryOrSupplementary() ) {
					compare = holder1.record.getReadName().compareTo(holder2.record.getReadName());
					if (compare != 0) return compare;
				}
				// Forward-strand reads sort before reverse-strand reads at the same position.
				compare = Integer.compare(record1.getReadNegativeStrandFlag() ? 1 : -1, record2.getReadNegativeStrandFlag() ? 1 : -1);
				if (compare != 0) return compare;
				
				// Pairs whose mates sit at different places are not ties, so they are never
				// marked.
				compare = compareMates(holder1,holder2);
				if (compare != 0) return compare;
				
				// Scores come from the PS tag, adjusted for unmapped mates.
				int[] sc = getScore(record1 , record2);
                int score1 = sc[0];
                int score2 = sc[1];
                // Marking happens in single-end runs, during the merge, or when holder2's mate is
                // not holder1 (told apart by file order); this keeps two mates of one pair from
                // marking each other while chunks are sorted.
                if ( 
                		(!PAIRED_RUN_FLAG) || ( ( (holder2.pair != null) && (holder1.indexInFile != holder2.pair.indexInFile) ) )
                		|| programState == BamProcessorPipelineProgramState.MERGING
                     )
                {
                        SamRecordHolder dupHolder; 
                        // The lower score is the duplicate; on equal scores the lexicographically
                        // greater name is, e.g. "r2" over "r1".
                        if( score1 > score2 )
                            dupHolder = holder2;
                        else if( score1 < score2 )
                            dupHolder = holder1;
                        else
                            dupHolder = holder1.record.getReadName().compareTo(holder2.record.getReadName()) > 0 ? holder1 : holder2;
                        if ( removeDuplicates ) {
                        	
                        	// The coordinate comparator marks only when the 5' unclipped positions
                        	// match too, since its position test used alignment starts.
                        	if(!isCoordinateComparator || (isCoordinateComparator && ( 
                        			(record1.getReadNegativeStrandFlag() ? record1.getUnclippedEnd() : record1.getUnclippedStart())) ==
                        			(record2.getReadNegativeStrandFlag() ? record2.getUnclippedEnd() : record2.getUnclippedStart() ))
                        			)
                            markDuplicate(dupHolder);
                        }
                }
                // Higher score sorts first; equal scores fall back to name order.
                if ( score1 != score2 )
                	return Integer.compare(score2,score1);
				return holder1.record.getReadName().compareTo(holder2.record.getReadName());
			}
			return compare;
		}
		/**
		 * Reads PS from both records. In paired runs, when exactly one of the two has an unmapped
		 * mate, that one scores -1: PS 50 with an unmapped mate vs PS 40 gives -1 and 40.
		 */
		private int[] getScore( SAMRecord record1, SAMRecord record2 )
		{
			Integer oPS1 = record1.getIntegerAttribute("PS");
			Integer oPS2 = record2.getIntegerAttribute("PS");        	
        	// a read whose mate is unmapped scores -1 when only one of the two has an unmapped mate
			int eqResU = 0;
        	if (PAIRED_RUN_FLAG) {
            	eqResU = Integer.compare(record1.getMateUnmappedFlag() ? 1 : -1, record2.getMateUnmappedFlag() ? 1 : -1);
        	}
        	// When both or neither have an unmapped mate, the raw PS values are compared.
        	int score1 = (eqResU == 0) ? oPS1 : ( record1.getMateUnmappedFlag() ? -1 : oPS1);
        	int score2 = (eqResU == 0) ? oPS2 : ( record2.getMateUnmappedFlag() ? -1 : oPS2);
        	
            return new int[] { score1, score2 };			
		}
		/**
		 * Compares mate positions only in paired runs when both mates are mapped; otherwise the
		 * mates count as equal.
		 */
		private int compareMates(SamRecordHolder holder1,
				SamRecordHolder holder2) {
			int compare = 0;			
			if ( PAIRED_RUN_FLAG && ! ( holder1.record.getMateUnmappedFlag() || holder2.record.getMateUnmappedFlag() ) )
			{
				int mateRefIdx1 = holder1.record.getMateReferenceIndex();
				int mateRefIdx2 = holder2.record.getMateReferenceIndex();
				// Same mate reference means comparing the mates' 5' positions stored in UP, with a
				// missing UP read as -1.
				if ( mateRefIdx1 != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX && mateRefIdx2 != SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX ) {
					compare = Integer.compare ( mateRefIdx1,mateRefIdx2);
					if (compare != 0) return compare;
					Integer mateUnclippedPos1 = holder1.record.getIntegerAttribute("UP");
					Integer mateUnclippedPos2 = holder2.record.getIntegerAttribute("UP");
					compare = Integer.compare (
							mateUnclippedPos1==null ? -1 : mateUnclippedPos1.intValue(),
							mateUnclippedPos2==null ? -1 : mateUnclippedPos2.intValue()
					);
				} else {										
					// A -1 mate reference is negated, so it sorts after any real index.
					compare = Integer.compare ( mateRefIdx1 * -1 , mateRefIdx2 * -1 );								
				}
			}
			return compare;
		}

        /**
         * Unmapped records are never marked. A record without a mate is marked and its name added
         * for the writer to drop one more mapped record with it. A pair is marked only if its mate
         * isn't yet: both are set to -1, the mate only when mapped.
         */
        protected void markDuplicate( final SamRecordHolder rec ) {        	
            if ( !rec.record.getReadUnmappedFlag() )
            {
            	// Unpaired, secondary and orphaned reads have no pair link, so they take this
            	// path.
            	if ( null==rec.pair ) {
            		rec.state = -1;
            		readNamesPossibleDuplicates.add(rec.record.getReadName());
            	}
            	else if ( rec.pair.state != -1 ) {
            		rec.state = -1;
                	if( !rec.pair.record.getReadUnmappedFlag() )
                		rec.pair.state = -1;
            	}
            }
        }
	}


	/**
	 * Writes the user coverage file: the header line, then one line per user interval, grouped by
	 * contig in chrNames order. It returns true in every case, even with no intervals or when a
	 * write error is printed.
	 */
	class CreateUserCoverageStatsFile implements Callable<Boolean>{
		
		CombinedCoverageProvider intervalProvider;
		String outputFile;
		String headerLine;
		int badIntervalThreshold;
		
		public CreateUserCoverageStatsFile(CombinedCoverageProvider intervalProvider,
				String userCoverageStatsFile,
				String userCoverageStatsFileHeaderLine, int badIntervalThreshold ) {
			this.intervalProvider = intervalProvider;
			outputFile = userCoverageStatsFile;
			headerLine = userCoverageStatsFileHeaderLine;
			this.badIntervalThreshold = badIntervalThreshold;
		}

		@Override
		public Boolean call() {
			BufferedWriter writer;
			HashMap<String, ArrayList<CombinedCoverage>> contigListMap = intervalProvider.getUserProvidedCoverageIntervals();
			// With no user intervals no file is created at all.
			if( contigListMap == null || contigListMap.isEmpty() ) 
				return true;
			try {
				writer = new BufferedWriter( new FileWriter( outputFile ) );
				writer.write( headerLine+"\n" );
				// Contigs in chrNames with no intervals are skipped, and contigs not in chrNames
				// are never written.
				for( String contig : intervalProvider.chrNames ) {
					ArrayList<CombinedCoverage> contigList = contigListMap.get(contig);
					if(contigList==null || contigList.isEmpty())
						continue;
					int intervalCounter = 0;
					for( CombinedCoverage cci : contigList ) {
						++intervalCounter;
						writer.write( cci.getDataForCoverageInfoFile(badIntervalThreshold) );
					}
				}
				writer.close();
			} catch (Throwable e) {
				e.printStackTrace();
			} 
			// Errors are only printed, so the result does not show whether the file was fully
			// written.
			return true;
		}
	}

	

}
