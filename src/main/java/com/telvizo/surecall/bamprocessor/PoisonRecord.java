/*
 * SAMRecord subclass with no added members; only its type distinguishes it.
 */
package com.telvizo.surecall.bamprocessor;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

final class PoisonRecord extends SAMRecord
{
	public PoisonRecord(SAMFileHeader header)
	{
		super(header);
	}
}
