package com.telvizo.surecall.bamprocessor;

/**
 * Enumeration for the different states of BamProcessor.
 * 
 * 
 */
public enum BamProcessorPipelineProgramState {
	/**
	 * Declaration order fixes ordinal(), so reordering changes any comparison or switch that
	 * depends on it.
	 */
	SORTING,
	MERGING,
	QC;
}
