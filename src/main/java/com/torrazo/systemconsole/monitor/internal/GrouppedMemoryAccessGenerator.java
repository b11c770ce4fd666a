/*
 * Turns a set of requested memory accesses into fewer read windows of at most optimal_size bytes
 * that stay inside the caller's safe areas. The accesses are checked against the safe areas, split
 * into optimal_size chunks and walked in order. A chunk already inside the last window is skipped;
 * otherwise a new window opens at the chunk's start and is clipped to the safe area holding that
 * start. Each window is then shrunk to the span that the original accesses actually touch inside
 * it.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMemoryAccessGroupper;
import com.torrazo.systemconsole.monitor.IMemoryRange;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GrouppedMemoryAccessGenerator implements IMemoryAccessGroupper
{
	/**
	 * Window length in bytes; the constructor guarantees it is positive, which split() also
	 * requires.
	 */
	final int optimal_size;

	public GrouppedMemoryAccessGenerator(final int optimal_size)
	{
		if (optimal_size <= 0)
			throw new IllegalArgumentException(
					"optimal_size must be a positive value.");
		this.optimal_size = optimal_size;
	}

	@Override
	public Collection<IMemoryRange> generateGrouppedMemoryAccesses(
			final Collection<IMemoryRange> accesses,
			final Collection<IMemoryRange> safe_areas)
	{
		final List<IMemoryRange> list_accesses_untidy = UtilsMemoryRange
				.collection2list(accesses);
		
		final List<IMemoryRange> list_accesses = UtilsMemoryRange
				.collection2tidylist(accesses);
		final List<IMemoryRange> list_safe_areas = UtilsMemoryRange
				.collection2tidylist(safe_areas);

		// Each access must fit inside a single safe area, and being covered jointly by several
		// areas does not count; this is what lets chopIfNecessary find an area holding each
		// window's start.
		if (!validate(list_accesses, list_safe_areas))
			throw new IllegalArgumentException(
					"Some Memory access are not covered by the passed safe areas");

		final List<IMemoryRange> list_split_accesses = splitList(list_accesses);

		IMemoryRange current_optimal_access = null;
		final List<IMemoryRange> list_optimal_access = new LinkedList<IMemoryRange>();
		// Example with optimal_size 16, accesses [0-3] and [10-13], and one safe area [0-99]:
		// [0-3] opens window [0-15], [10-13] lies inside it and is skipped, and the shrink pass
		// below turns [0-15] into [0-13].
		for (final IMemoryRange access : list_split_accesses) {
			if (current_optimal_access != null
					&& access.isFullyInside(current_optimal_access))
				continue;
			current_optimal_access = new MemoryRange(access.getStartAddress(),
					optimal_size);
			current_optimal_access = chopIfNecessary(current_optimal_access,
					list_safe_areas);
			list_optimal_access.add(current_optimal_access);
		}

		/*
		 * Chop each optimal_access into smaller sized access, in order to
		 * not read un-requested data
		 */
		for (int index = 0; index < list_optimal_access.size(); index++) {
			final IMemoryRange optimal_access = list_optimal_access.get(index);
			long min = optimal_access.getEndAddress();
			long max = optimal_access.getStartAddress();
			boolean contact = false;
			// Uses the accesses as given rather than the list from collection2tidylist, so min and
			// max follow the original ranges.
			for (final IMemoryRange original_access : list_accesses_untidy) {
				final IMemoryRange intersection = original_access
						.intersection(optimal_access);
				if (intersection != null) {
					contact = true;
					if (intersection.getStartAddress() < min)
						min = intersection.getStartAddress();
					if (intersection.getEndAddress() > max)
						max = intersection.getEndAddress();
				}
			}
			if (contact) {
				final IMemoryRange chopped = new MemoryRange(min, max - min
						+ 1);
				// Replaces the window at the same index, so the windows keep their order.
				list_optimal_access.remove(index);
				list_optimal_access.add(index, chopped);
			}
		}
		return list_optimal_access;
	}

	private static String listToString(final List<IMemoryRange> ranges)
	{
		if (ranges == null)
			return "NULL";

		if (ranges.size() == 0)
			return "EMPTY";

		String s = "";
		for (final IMemoryRange range : ranges)
			s += "" + range.toString() + ", ";
		return s;
	}

	/**
	 * Returns the window cut to the first safe area, in list order, whose range contains the
	 * window's start address.
	 */
	private IMemoryRange chopIfNecessary(final IMemoryRange range,
			final List<IMemoryRange> safe_areas)
	{
		for (final IMemoryRange safe_area : safe_areas)
			if (safe_area.hasAddressInside(range.getStartAddress()))
				return range.intersection(safe_area);
		throw new RuntimeException(
				"range  start address doesn't belong to any safe area - should be unreachable");
	}

	private List<IMemoryRange> splitList(final List<IMemoryRange> list)
	{
		final List<IMemoryRange> list_split = new LinkedList<IMemoryRange>();
		List<IMemoryRange> mrs;

		for (final IMemoryRange access : list) {
			mrs = access.split(optimal_size);
			for (final IMemoryRange mr : mrs)
				list_split.add(mr);
		}
		return list_split;
	}

	/**
	 * Returns true for an empty access list and false as soon as one access fits in no single safe
	 * area.
	 */
	private boolean validate(final List<IMemoryRange> list_accesses,
			final List<IMemoryRange> list_safe_areas)
	{
		for (final IMemoryRange list_access : list_accesses) {
			boolean found = false;
			for (final IMemoryRange list_safe_area : list_safe_areas)
				if (list_access.isFullyInside(list_safe_area))
					found = true;
			if (!found)
				return false;
		}
		return true;
	}
}
