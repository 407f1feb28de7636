package com.telvizo.surecall.bamprocessor;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Counts how often each depth occurs. Keys are |value| - 1, so 5 and -5 both land on key 4. In
 * two-column mode negative values count in column 0 and positive ones in column 1; otherwise there
 * is one column.
 */
public class FrequencyDist {

	@Override
	public String toString() {
		
		StringBuffer out= new StringBuffer();
		
		if(frequencies!=null)
		{
			for (Short key : frequencies.keySet()) {
				int[] ps= frequencies.get(key);
				out.append("[" + key + "=");
				for(int i=0;i< ps.length;i++)
				{
					out.append(ps[i] + ", ");
				}
				out.append ("]");
			}
		}
		out.append("}");
		return out.toString();
	}
	HashMap<Short, int[]> frequencies;
	private boolean coveredAnalyzableSame = false;
	public FrequencyDist(short[] values, boolean coveredAnalyzableSame) {
		frequencies = new HashMap<>();
		this.coveredAnalyzableSame= coveredAnalyzableSame;
		// Sorts the caller's array in place. Ascending order puts all negatives before all
		// positives, so a key's column 0 is set before its column 1.
		Arrays.parallelSort(values);

		if(values.length>0)
		{
			int currentValue = values[0];
			int frequency = 1;
			for (int i = 1; i < values.length; i++) {
				if (currentValue == values[i]) {
					frequency++;
				} else {
					putFrequencyvalue(currentValue,
							frequency);
					currentValue = values[i];
					frequency = 1;
				}
			}
			putFrequencyvalue(currentValue,frequency);
		}
	}

	private void putFrequencyvalue(int currentValue,int frequency) {
		
		short key=(short) (Math.abs(currentValue)-1);
		int[] existingFreq = frequencies.get(key);
		// With one column, a later run for the same key adds to the earlier count, so -5 and 5
		// count together.
		if(coveredAnalyzableSame)
		{
			frequencies.put(key, new int[]{existingFreq == null ? frequency : existingFreq[0] + frequency});
		}
		else
		{
			if(existingFreq==null) 
			{
				if(currentValue<0)
					existingFreq =new int[]{frequency,0};
					else
						existingFreq =new int[]{0,frequency};
			}
			else
			{
				existingFreq[1]= frequency;
			}
			frequencies.put(key,existingFreq);
		}
	}
	public void merge(FrequencyDist obj)
	{
		// This becomes two-column once either side is two-column.
		if(coveredAnalyzableSame!= obj.coveredAnalyzableSame && obj.coveredAnalyzableSame==false)coveredAnalyzableSame=false;
		int[] newValue;
		HashMap<Short, int[]> newentries = new HashMap<>();
		for (Short key : obj.frequencies.keySet()) {
			int[] value = obj.frequencies.get(key);
			int[] currentValue = frequencies.get(key);
			if(currentValue!=null)
			{
				if(currentValue.length>=value.length)
				{
					for(int i=0;i< currentValue.length;i++)
					{
						currentValue[i]+= (i<value.length?value[i]:0);
					}
				}
				else
				{
					newValue= new int[value.length];
					for(int i=0;i< value.length;i++)
					{
						newValue[i]= ((i<currentValue.length)?currentValue[i]:0)+ value[i];
					}
					newentries.put(key, newValue);
				}
			}
			else
			{
				// A single-column count goes into column 0. Otherwise obj's array is stored as is,
				// not copied, so both objects share it.
				if(coveredAnalyzableSame!= obj.coveredAnalyzableSame)
				{
					newentries.put(key, new int[]{value[0],0});
				}
				else
				{
					newentries.put(key, value);
				}
			}
			
		}
		frequencies.putAll(newentries);
	}
	public IntervalMetrics getIntervalMetrics()
	{
		IntervalMetrics intervalMetrics = new IntervalMetrics();
		
		intervalMetrics.stenbergArray= getFlatArray();
		// Percentage of counts at depth 0 over all counts, with both columns added. Example: row 0
		// cumulatives 2 and 3 and last-row totals 10 and 15 give 5 * 100 / 25 = 20. A lowest key
		// above 0 means no depth-0 entries.
		if(intervalMetrics.stenbergArray[0][0]!=0)
		{
			intervalMetrics.fracZeroCoveredRegion=0;
		}
		else
		{
			int coveredLength=0;
			int analyzableLength=0;
			if(!coveredAnalyzableSame)
			{
				coveredLength = intervalMetrics.stenbergArray[0][4];
				analyzableLength= intervalMetrics.stenbergArray[intervalMetrics.stenbergArray.length-1][4];
			}
			intervalMetrics.fracZeroCoveredRegion = ((coveredLength+ intervalMetrics.stenbergArray[0][coveredAnalyzableSame?2:3]) * 100f)/(analyzableLength+intervalMetrics.stenbergArray[intervalMetrics.stenbergArray.length-1][coveredAnalyzableSame?2:3]);
		}
		int index=0;
		
		for (int i = 0; i < intervalMetrics.targetBases.length; i++) {
		
			// The scan resumes from the previous threshold's row. Example: depths 0, 1, 5, 10 with
			// cumulatives 2, 5, 9, 12 and threshold 5 stop at depth 5, step back to depth 1, and
			// give 12 - 5 = 7 counts at depth 5 or more. A threshold above every depth steps back
			// to the last row and gives 0.
			while(intervalMetrics.stenbergArray[index][0]<intervalMetrics.targetBases[i]) { 
				index++;
				if(index>= intervalMetrics.stenbergArray.length)
				{
					index= intervalMetrics.stenbergArray.length;
					break;
				}
					}
			if(index>0)
			{
				index--;
				// Two-column mode uses only the cumulative column for positive values.
				intervalMetrics.targetBasesCnt[i] = intervalMetrics.stenbergArray[intervalMetrics.stenbergArray.length-1][coveredAnalyzableSame?2:4] - intervalMetrics.stenbergArray[index][coveredAnalyzableSame?2:4];
			}
			else
			{
				intervalMetrics.targetBasesCnt[i] = intervalMetrics.stenbergArray[intervalMetrics.stenbergArray.length-1][coveredAnalyzableSame?2:4];
			}
			
		}
		return intervalMetrics;
	}

	/**
	 * Rows come in ascending key order: the key, the per-column counts, then a running total per
	 * column from the lowest depth up. The last row therefore holds the grand totals.
	 */
	private int[][] getFlatArray() {
		int[][] stenbergArray = new int[frequencies.size()][];
		//Stenberg Array Contains Below mentioned values
			// Depth size of covered targets accumalated counter
			// Depth frequency
			// Size of covered target
			// Accumalated counter of covered and non coverd targets (Analyzable)
			///// The only difference for padding and cov/analyzable is column of non covered target length should be 0s
		int numColumns= (coveredAnalyzableSame)? 3:5;
		int index;
		index = 0;
Short[] keySet = frequencies.keySet().toArray(new Short[0]);
Arrays.sort(keySet);
int[] accCounter= new int[coveredAnalyzableSame?1:2];
for (Short key : keySet) {
	stenbergArray[index] = new int[numColumns];
	int[] value = frequencies.get(key);
	//First column is Stenberg depth
	stenbergArray[index][0]=key;
	for (int i = 0; i < value.length; i++) {
		//Next columns represent frequency of targets having depth represented by column 1
		stenbergArray[index][i+1] = value[i];
		accCounter[i]+= value[i];
	}
	stenbergArray[index][coveredAnalyzableSame?2:3]= accCounter[0];
	if(!coveredAnalyzableSame)stenbergArray[index][4]= accCounter[1];
	
	index++;
}
		return stenbergArray;
	}


}
