package com.telvizo.surecall.bamprocessor;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Wrapper around SamReader that allows us to iterate over its records.
 * 
 * 
 */
public class BamReader {
	/**
	 * Shared by all readers. SILENT validation reads malformed records without error, BGZF block
	 * CRCs are checked, and each record keeps a reference to its source.
	 */
	public static final SamReaderFactory factory = SamReaderFactory.makeDefault()
			.enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
			.validationStringency(ValidationStringency.SILENT);

	private SAMRecordIterator bamIter;

	private SAMFileHeader samHeader;

	private SamReader reader;

	/**
	 * Writers from this factory also write a BAM index. htsjdk builds it only for
	 * coordinate-sorted output.
	 */
	private SAMFileWriterFactory writerFactoryWithIndex = new SAMFileWriterFactory();
	private SAMFileWriterFactory writerFactory;

	public BamReader(String bamFilePath) {
		this(new File(bamFilePath));
	}

	public BamReader(File bamFile) {
		this(factory.open(bamFile));
	}

	public SAMFileHeader getSamHeader() {
		return samHeader;
	}

	// Replaces the header held by the underlying reader via reflection
	public void setSamHeader(SAMFileHeader samHeader) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		// Writes into the private mFileHeader of the primitive reader under the adapter that the
		// factory opens. A NoSuchFieldException is thrown if that field is absent. getSamHeader
		// keeps returning the header read at construction.
		Object primitiveReader = ((SamReader.PrimitiveSamReaderToSamReaderAdapter) reader).underlyingReader();
		Field headerField = primitiveReader.getClass().getDeclaredField("mFileHeader");
		headerField.setAccessible(true);
		headerField.set(primitiveReader, samHeader);
	}

	public BamReader(SamReader samReader) {
		writerFactoryWithIndex.setCreateIndex(true);
		writerFactory = new SAMFileWriterFactory();
		reader = samReader;
		samHeader = reader.getFileHeader();
		// Exactly one iterator is opened per reader and shared by records() and next(), so both
		// consume the same sequence.
		bamIter = reader.iterator();
	}

	public BamReader(SamInputResource resource) {
		this(factory.open(resource));
	}

	/**
	 * The stream is sequential and single-use, and it skips any records already taken through
	 * next().
	 */
	public Stream<SAMRecord> records() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Iterator<SAMRecord>() {

			@Override
			public boolean hasNext() {
				return bamIter.hasNext();
			}

			@Override
			public SAMRecord next() {
				return bamIter.next();
			}
		}, Spliterator.ORDERED | Spliterator.NONNULL), false);
	}

	/**
	 * Returns null at end of file. A read error, such as a failed block checksum, is thrown on to
	 * the caller.
	 */
	public SamRecordHolder next() {
		SAMRecord value = null;
		if (bamIter.hasNext()) {
			value = bamIter.next();
		}
		if (value != null) {
			return new SamRecordHolder(value);
		} else {
			return null;
		}
	}

	public void close() {
		try {
			bamIter.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public SAMFileWriter createNewFileWithIndex(File file) {
		// The true flag declares the records presorted, so they must be written in the header's
		// sort order.
		return writerFactoryWithIndex.makeBAMWriter(getSamHeader(), true, file);
	}

	public SAMFileWriter createNewFile(File file) {
		return writerFactory.makeBAMWriter(getSamHeader(), true, file);
	}
}
