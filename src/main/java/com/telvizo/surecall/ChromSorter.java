/*
 * Orders chromosome names by an index: the autosome number, or 23, 24 and 25 for X, Y and M.
 */
package com.telvizo.surecall;

import java.util.Comparator;

public class ChromSorter implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		if (getChromIndex(o1) > getChromIndex(o2))
			return 1;
		else if (getChromIndex(o1) < getChromIndex(o2))
			return -1;
		else
			return 0;
	}

	public static int getChromIndex(String chr) {
		int number = 0;
		chr = chr.toLowerCase();
		if (chr.equalsIgnoreCase("chrx")) {
			number = 23;
		} else if (chr.equalsIgnoreCase("chry")) {
			number = 24;
		} else if (chr.equalsIgnoreCase("chrm")) {
			number = 25;
		} else {
			// Only the first "chr" is removed. A name like "chrun" leaves "un", and parseInt
			// throws NumberFormatException.
			chr = chr.replaceFirst("chr", "");
			number = Integer.parseInt(chr);
		}
		return number;
	}

}
