package com.telvizo.surecall.bamprocessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class InnerInterval
{
	int start;
	int stop;
	int numReads;
	InnerInterval parent;
	ArrayList<InnerInterval> children;

	boolean isPadded;

	private byte level;

	/*
	 * Use a dense array to represent coverage, always referenced with
	 * index - distance from start of parent edge.
	 */
	private short[] depths;

	private int distanceFromStart;

	private boolean depthAdjusted;

	public InnerInterval(InnerInterval parent, int start, int stop)
	{
		this.start = start;
		this.stop = stop;
		this.parent = parent;
		if (this.parent != null)
		{
			this.parent.addChild(this);
			this.depths = this.parent.depths;
			// Children share the root's depth array. This is the child's offset into that array,
			// accumulated through every ancestor. Example: root 100..199, child at 105 gives 5,
			// and a grandchild at 107 gives 107-105+5 = 7.
			this.distanceFromStart = this.start - this.parent.start + this.parent.distanceFromStart;
			this.level = (byte) (this.parent.getLevel() + 1);
		}
		else
		{
			// Bounds are inclusive, so 100..199 needs 100 slots.
			this.depths = new short[stop - start + 1];
			this.level = 0;
		}
		this.children = new ArrayList<>();
	}

	/**
	 * The sign marks position: inner spans become -1 and leaves become +1. Parents fill before
	 * children, so leaf values overwrite their parent's. Magnitude starts at 1, which keeps read
	 * counts one high until adjustDepths.
	 */
	public void initDepths()
	{
		if (this.children != null && !this.children.isEmpty())
		{
			// the ends are left plus, rest of the intervals get minused
			Arrays.fill(depths, distanceFromStart, distanceFromStart + (stop - start) + 1, (short) -1);
			for (InnerInterval child : children)
				child.initDepths();
		}
		else
			// has no children, it is an end
			Arrays.fill(depths, distanceFromStart, distanceFromStart + (stop - start) + 1, (short) 1);

		depthAdjusted = false;
	}

	public InnerInterval(InnerInterval parent, int start, int stop, boolean isPadded)
	{
		this(parent, start, stop);
		this.isPadded = isPadded;
	}

	public void updateDepths(int start, int stop)
	{
		int lefthand = Math.max(start, this.start);
		int righthand = Math.min(stop, this.stop + 1);

		// The read's range is half-open and the interval's stop inclusive: the base at righthand
		// is not counted.
		if (lefthand < righthand)
		{
			// counter increment
			for (int i = lefthand; i < righthand; i++)
			{
				int index = distanceFromStart + (i - this.start);
				// The magnitude grows and the sign is kept, so the leaf/inner marking survives.
				if (depths[index] > 0)
					depths[index]++;
				else
					depths[index]--;
			}
		}
	}

	/**
	 * Children stay sorted by start. A padded interval may hold only one child, which
	 * getFirstNonPaddedIntvl relies on. The child is added before the check throws.
	 */
	private void addChild(InnerInterval child)
	{
		this.children.add(child);
		// sort list
		Collections.sort(this.children, new Comparator<InnerInterval>()
		{
			@Override
			public int compare(InnerInterval left, InnerInterval right)
			{
				return Integer.compare(left.start, right.start);
			}
		});
		if (isPadded && children.size() > 1)
			throw new RuntimeException("Padded interval cannot have more than one direct child.");
	}

	public int getNumReadsForFirstNonPaddedIntvl()
	{
		return this.getFirstNonPaddedIntvl().numReads;
	}

	/**
	 * Get the first non-padded interval on the path from the root to the leaf. * It is assumed that at most one non-padded interval can be found.
	 *
	 * @return the first non-padded interval
	 */
	public InnerInterval getFirstNonPaddedIntvl()
	{
		// A padded interval with no children makes get(0) throw.
		InnerInterval iv = this;
		while (iv.isPadded)
		{
			iv = iv.children.get(0);
		}
		return iv;
	}

	public List<InnerInterval> getLeafIntervals()
	{
		ArrayList<InnerInterval> ret = new ArrayList<>();
		if (this.children == null || this.children.isEmpty())
		{
			ret.add(this);
		}
		else {
			for (InnerInterval child : this.children) {
				ret.addAll(child.getLeafIntervals());
			}
		}
		return ret;
	}

	public void incrementNumReads(boolean incrementParents)
	{
		this.numReads++;
		// When true, every ancestor up to the root is counted as well.
		if (incrementParents)
		{
			if (this.parent != null)
				this.parent.incrementNumReads(true);
		}
	}

	public short[] getDepths()
	{
		return this.depths;
	}

	public int getMaxCoverage()
	{
		// Magnitudes are compared, since inner spans store negative values.
		int cov = 0;
		if (this.depths != null)
		{
			for (int i = distanceFromStart; i < distanceFromStart + stop - start + 1; i++)
				cov = Math.max(cov, Math.abs(this.depths[i]));
		}
		return cov;
	}

	public int getMinCoverage()
	{
		// Magnitudes are compared, since inner spans store negative values.
		int cov = Short.MAX_VALUE;
		if (this.depths != null)
		{
			for (int i = distanceFromStart; i < distanceFromStart + stop - start + 1; i++)
				cov = Math.min(cov, Math.abs(this.depths[i]));
		}
		return cov;
	}

	public double getAvgCoverage()
	{
		int sum = 0;
		for (int i = distanceFromStart; i < distanceFromStart + stop - start + 1; i++)
			sum += Math.abs(this.depths[i]);
		// The divisor is this interval's span.
		return (double) sum / (stop - start + 1);
	}

	public int getNumberOfBasesForZeroDepth()
	{
		return getNumberOfBasesBelowThreshold(1);
	}

	public int getNumberOfBasesBelowThreshold(int threshold)
	{
		// Before adjustment the stored magnitude is reads+1. Example: threshold 1 then counts
		// |depth| < 2, which means bases with no reads.
		if (!depthAdjusted)
			threshold += 1;
		int count = 0;
		for (int i = distanceFromStart; i < distanceFromStart + stop - start + 1; i++)
			if (Math.abs(depths[i]) < threshold)
				count++;
		return count;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("[");
		buf.append(start);
		buf.append(" ");
		if (this.children != null && !this.children.isEmpty())
		{
			Iterator<InnerInterval> iter = this.children.iterator();
			while (iter.hasNext())
			{
				InnerInterval child = iter.next();
				buf.append(child.toString());
			}
		}
		else
		{
			buf.append("-");
		}
		buf.append(" ");
		buf.append(stop);
		buf.append("]");
		return buf.toString();
	}

	public void adjustDepths()
	{
		// This touches the whole shared array, so every interval sharing it is marked. A second
		// call shifts every value again.
		for (int i = 0; i < depths.length; i++){
			if (depths[i] < 0)
				depths[i]++;
			else
				depths[i]--;
		}
		InnerInterval root = this;
		while (root.parent != null)
			root = root.parent;
		root.markAdjusted();
	}

	private void markAdjusted()
	{
		depthAdjusted = true;
		for (InnerInterval child : children)
			child.markAdjusted();
	}

	public byte getLevel() {
		return this.level;
	}
}
