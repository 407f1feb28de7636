package com.telvizo.surecall.bamprocessor;

import htsjdk.samtools.SAMFileHeader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Class whose responsibility is to read the content of a binary BAM file and efficiently store the information in a cache so that the program can read all
 * the information in the file, one record at a time.
 * 
 * 
 */
final class BinaryFileBuffer {
	private int fileIndex;
	public final BamReader fbr;
	private SamRecordHolder cache;
	private final ArrayBlockingQueue<SamRecordHolder> queue;
	/** A read error of the producer, thrown to the consumer once it reaches the end marker. */
	private volatile RuntimeException readError;

	/**
	 * Starts a producer thread that fills a queue of at most 50 records, then blocks until the
	 * first record or the end marker arrives. samFileHeader serves only to build that marker.
	 */
	public BinaryFileBuffer(File file, SAMFileHeader samFileHeader, int fileIndex) throws IOException {
		this.fbr = new BamReader(file);
		this.fileIndex = fileIndex;
		this.queue = new ArrayBlockingQueue<>(50);
		new Thread(new Runnable() {

			@Override
			public void run() {
				SamRecordHolder next = null;
				try {
					while ((next = fbr.next()) != null) {
						try {
							queue.put(next);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (RuntimeException e) {
					readError = e;
				}
				// Marks the end of the file for the consumer, also after a read error
				try {
					queue.put(new SamRecordHolder(new PoisonRecord(samFileHeader)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} ,"BinaryFileBuffer").start();
		reload();
	}

	public void close() throws IOException {
		fbr.close();
	}

	public boolean empty() {
		return cache == null;
	}

	public SamRecordHolder peek() {
		return cache;
	}

	public SamRecordHolder pop() throws IOException {
		SamRecordHolder record = peek();
		reload();
		return record;
	}

	/**
	 * Blocks until the producer supplies an item. After the end marker, cache stays null and
	 * empty() is true, or the producer's read error is thrown. Nothing more is queued after that,
	 * so a further pop would block in take().
	 */
	private void reload() throws IOException {
		try {
			cache = queue.take();
			if (cache.record instanceof PoisonRecord) {
				cache = null;
				if (readError != null)
					throw new IOException(readError);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (cache != null) {
			// Tags each record with the index of its source file, so a consumer can tell which
			// input it came from.
			cache.indexInFile = fileIndex;
		}
	}

}
