/*
 * Immutable byte range made of a start address and a positive span, with an inclusive end address
 * of start plus span minus one. The containment, overlap and contact tests build on
 * hasAddressInside and isFullyInside, and intersection and union use those tests to choose a case.
 * tidy merges any touching or overlapping ranges in a list by repeatedly combining them with
 * from_min_to_max. split and the alignment helper create new ranges, and sort returns a new list.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMemoryRange;

import java.util.LinkedList;
import java.util.List;

public class MemoryRange implements IMemoryRange
{
	private final long start_address;
	private final long span;

	/**
	 * Rejects a negative start and a zero or negative span, so every instance covers at least one
	 * byte.
	 */
	public MemoryRange(final long start_address, final long span)
			throws IllegalArgumentException
	{
		if (start_address < 0)
			throw new IllegalArgumentException("negative base address");
		if (span <= 0)
			throw new IllegalArgumentException("non-positive range");
		this.start_address = start_address;
		this.span = span;
	}

	@Override
	public String toString()
	{
		return "[" + getStartAddress() + "-" + getEndAddress() + "]";
	}

	@Override
	public MemoryRange clone()
	{
		return new MemoryRange(getStartAddress(), getSpanInByte());
	}

	@Override
	public boolean equals(final Object o)
	{
		// Compares start and span only, and only against other MemoryRange objects, so another
		// IMemoryRange implementation with the same bounds is not equal.
		return ((o instanceof MemoryRange) && (this.span == ((MemoryRange) o).span) && (this.start_address == ((MemoryRange) o).start_address));
	}

	@Override
	public long getStartAddress()
	{
		return start_address;
	}

	@Override
	public long getEndAddress()
	{
		return start_address + span - 1;
	}

	@Override
	public long getSpanInByte()
	{
		return span;
	}

	@Override
	public boolean hasAddressInside(final long address)
	{
		return (address >= getStartAddress() && address <= getEndAddress());
	}

	/**
	 * True when this range lies within range with the bounds included; a range is fully inside
	 * itself.
	 */
	@Override
	public boolean isFullyInside(final IMemoryRange range)
	{
		return ((getStartAddress() >= range.getStartAddress()) && (getEndAddress() <= range
				.getEndAddress()));
	}

	/**
	 * True when the two ranges share at least one address: either one contains the other, or one
	 * end of this range falls inside range.
	 */
	@Override
	public boolean isPartiallyInside(final IMemoryRange range)
	{
		if (isFullyInside(range) || range.isFullyInside(this))
			return true;
		if (range.hasAddressInside(getStartAddress()))
			return true;
		if (range.hasAddressInside(getEndAddress()))
			return true;

		return false;
	}

	/**
	 * Also true when the ranges are adjacent with no gap, such as [0-4] and [5-9], which is what
	 * lets tidy and union join them.
	 */
	@Override
	public boolean isInContactWith(final IMemoryRange range)
	{
		if (intersection(range) != null)
			return true;
		if (getEndAddress() == range.getStartAddress() - 1)
			return true;
		if (range.getEndAddress() == getStartAddress() - 1)
			return true;
		return false;
	}

	/**
	 * Returns this or range itself when one contains the other, a new overlap range otherwise, and
	 * null when they are disjoint. For [0-9] and [5-14], 9 lies in range and 5 lies in this, which
	 * gives [5-9].
	 */
	@Override
	public IMemoryRange intersection(final IMemoryRange range)
	{
		if (isFullyInside(range))
			return this;
		if (range.isFullyInside(this))
			return range;
		if (isPartiallyInside(range)) {
			if (hasAddressInside(range.getStartAddress()))
				return new MemoryRange(range.getStartAddress(),
						getEndAddress() - range.getStartAddress() + 1);
			else
				return new MemoryRange(getStartAddress(),
						range.getEndAddress() - getStartAddress() + 1);
		} else
			return null;
	}

	/**
	 * Returns null rather than an empty list when nothing overlaps; results follow the start order
	 * of the tidied input.
	 */
	@Override
	public List<IMemoryRange> intersection(final List<IMemoryRange> ranges)
	{
		// Warning - changing this range will have an impact on the output
		final List<IMemoryRange> sorted_ranges = tidy(ranges);

		IMemoryRange intersect;
		final List<IMemoryRange> new_ranges = new LinkedList<IMemoryRange>();
		for (final IMemoryRange range : sorted_ranges) {
			intersect = intersection(range);
			if (intersect != null)
				new_ranges.add(intersect);
		}

		if (new_ranges.size() > 0)
			return new_ranges;
		return null;
	}

	/**
	 * Returns one range when the two overlap or touch, and otherwise both ranges ordered by start
	 * address; for [0-4] and [5-9] the contact branch yields [0-9].
	 */
	@Override
	public List<IMemoryRange> union(final IMemoryRange range2)
	{
		final List<IMemoryRange> l = new LinkedList<IMemoryRange>();
		if (isFullyInside(range2))
			l.add(range2);
		else if (range2.isFullyInside(this))
			l.add(this);
		else if (isPartiallyInside(range2)) {
			if (getStartAddress() <= range2.getStartAddress())
				l.add(new MemoryRange(getStartAddress(), range2.getEndAddress()
						- getStartAddress() + 1));
			else
				l.add(new MemoryRange(range2.getStartAddress(),
						getEndAddress() - range2.getStartAddress() + 1));
		} else if (isInContactWith(range2)) {
			if (getEndAddress() == range2.getStartAddress() - 1)
				l.add(new MemoryRange(getStartAddress(), range2.getEndAddress()
						- getStartAddress() + 1));
			else
				l.add(new MemoryRange(range2.getStartAddress(),
						getEndAddress() - range2.getStartAddress() + 1));
		} else {
			if (getStartAddress() < range2.getStartAddress()) {
				l.add(this);
				l.add(range2);
			} else {
				l.add(range2);
				l.add(this);
			}
		}
		return l;
	}

	/**
	 * Calls clone on each element, so tidy works on its own list rather than the caller's.
	 */
	private static List<IMemoryRange> clone_list(
			final List<IMemoryRange> ranges)
	{
		final List<IMemoryRange> new_ranges = new LinkedList<IMemoryRange>();
		for (final IMemoryRange range : ranges)
			new_ranges.add(range.clone());
		return new_ranges;
	}

	// This method verifies if any of the ranges in the 'ranges' passed
	// intersects with another one of them. if it does, they are merged.
	// This is till there is no intersection between all the ranges.
	// If 2 ranges are only connected, they will be merged as well
	public static List<IMemoryRange> tidy(final List<IMemoryRange> ranges)
	{
		final List<IMemoryRange> sorted_ranges = sort(ranges);

		boolean still_intersections = true;
		List<IMemoryRange> working_ranges;

		working_ranges = clone_list(sorted_ranges);

		int found_intersection;
		IMemoryRange tested_range, range;

		final int limit = ranges.size();

		int attempt;

		// Each merge replaces at least two ranges with one, so n ranges need at most n minus one
		// merges, and the pass after the last merge finds nothing; n passes are therefore enough.
		// An empty input skips the loop and returns an empty list.
		for (attempt = 0; attempt < limit && still_intersections; attempt++) {
			found_intersection = -1;

			// tested_range is the reference, its index is 'i'.
			for (int i = 0; i < working_ranges.size()
					&& found_intersection == -1; i++) {
				tested_range = working_ranges.get(i);
				for (int j = 0; j < working_ranges.size()
						&& found_intersection == -1; j++)
					if (i != j
							&& tested_range.isInContactWith(working_ranges
									.get(j)))
						found_intersection = i;
			}

			// Example: for [0-3], [4-7] and [10-12], the first pass finds [0-3] touching [4-7] and
			// merges them into [0-7]; the second pass finds no contact and leaves [0-7] and
			// [10-12].
			still_intersections = (found_intersection != -1);

			if (still_intersections) {
				// found_intersection - index of the range that intersected
				// range - the intersecting range

				range = working_ranges.get(found_intersection);
				working_ranges.remove(found_intersection);

				// loop that searches all the ranges that intersect with
				// range

				final List<IMemoryRange> ranges_with_intersection = new LinkedList<IMemoryRange>();
				final List<IMemoryRange> ranges_without_intersection = new LinkedList<IMemoryRange>();

				for (final IMemoryRange working_range : working_ranges) {
					if (range.isInContactWith(working_range))
						ranges_with_intersection.add(working_range);
					else
						ranges_without_intersection.add(working_range);
				}

				ranges_with_intersection.add(range);

				// Every collected range touches range, so the span from the lowest start to the
				// highest end has no gap. The merged range may now touch ranges that missed the
				// original one, and a later pass picks those up.
				final IMemoryRange merged = from_min_to_max(ranges_with_intersection);
				ranges_without_intersection.add(merged);
				working_ranges = clone_list(ranges_without_intersection);
			}
		}

		return sort(working_ranges);
	}

	/*
	 * We keep their ordering following the start address
	 */
	@Override
	public List<IMemoryRange> union(final List<IMemoryRange> ranges)
	{
		// this is added after the copies; tidy clones it, so the result holds a new MemoryRange
		// rather than this.
		final List<IMemoryRange> l = clone_list(ranges);
		l.add(this);
		return tidy(l);
	}

	/**
	 * Any gaps between the ranges are included; for [0-3] and [10-12] the result is [0-12].
	 */
	public static IMemoryRange from_min_to_max(final List<IMemoryRange> ranges)
	{
		if (ranges == null || ranges.size() == 0)
			throw new IllegalArgumentException(
					"from_min_to_max() can't work on a null/empty range list.");
		long min = ranges.get(0).getStartAddress();
		long max = ranges.get(0).getEndAddress();
		for (final IMemoryRange range : ranges) {
			if (range.getStartAddress() < min)
				min = range.getStartAddress();
			if (range.getEndAddress() > max)
				max = range.getEndAddress();
		}
		return new MemoryRange(min, max - min + 1);
	}

	@Override
	public List<IMemoryRange> split(final long part_size)
	{
		if (part_size <= 0)
			throw new IllegalArgumentException(
					"part_size must be a positive value");
		final List<IMemoryRange> parts = new LinkedList<IMemoryRange>();
		// The part count is the span divided by part_size, rounded up; span 10 with part_size 4
		// gives 3 parts of 4, 4 and 2 bytes.
		long nb_parts = getSpanInByte() / part_size;

		nb_parts += (getSpanInByte() % part_size == 0) ? 0 : 1;
		for (int i = 0; i < nb_parts; i++) {
			long start, end, myspan;
			start = getStartAddress() + i * part_size;
			myspan = part_size;
			end = start + myspan - 1;
			// Only the last part can run past the end, and it is cut to end at getEndAddress().
			if (!hasAddressInside(end))
				myspan = getEndAddress() - start + 1;
			parts.add(new MemoryRange(start, myspan));
		}
		return parts;
	}

	/**
	 * Insertion sort into a new list by start address, then by end address; each range goes before
	 * the first element it is smaller than, so equal ranges keep their input order.
	 */
	public static List<IMemoryRange> sort(final List<IMemoryRange> ranges)
	{
		final List<IMemoryRange> new_ranges = new LinkedList<IMemoryRange>();
		for (final IMemoryRange range : ranges) {
			boolean found = false;
			int index = -1;
			int i = 0;
			for (final IMemoryRange new_range : new_ranges) {
				if (range.getStartAddress() < new_range.getStartAddress()
						|| (range.getStartAddress() == new_range
								.getStartAddress() && range.getEndAddress() < new_range
								.getEndAddress())) {
					if (!found) {
						found = true;
						index = i;
					}
				}
				i++;
			}
			if (found)
				new_ranges.add(index, range);
			else
				new_ranges.add(range);
		}
		return new_ranges;
	}

	/**
	 * An alignment_value of zero makes the modulo throw ArithmeticException.
	 */
	public boolean isAligned(final int alignment_value)
	{
		return ((getStartAddress() % alignment_value == 0) && (getSpanInByte()
				% alignment_value == 0));
	}

	@Override
	public IMemoryRange getSmallestEncapsulatingAlignedRange(
			final int alignment_value)
	{
		if (isAligned(alignment_value))
			return clone();

		// The start rounds down and the end rounds up to the last byte of its block, so [5-9] with
		// alignment 4 becomes [4-11], span 8.
		final long new_start = getStartAddress() - getStartAddress()
				% alignment_value;
		final long new_end = (getEndAddress() / alignment_value + 1)
				* alignment_value - 1;
		return new MemoryRange(new_start, new_end - new_start + 1);
	}
}
