package com.torrazo.systemconsole.monitor;

import java.util.List;

/**
 * Address interval in target memory. Results of intersection take this range's concrete type, not
 * the argument's.
 */
public interface IMemoryRange {

	long getStartAddress();

	/**
	 * Example with alignment 4: a range starting at 6 and spanning 3 bytes (6 to 8) is enclosed by
	 * the aligned range starting at 4 and spanning 8 bytes.
	 */
	long getSpanInByte();

	long getEndAddress();

	/**
	 * Returns true if this IMemoryRange is fully contained within
	 * 'parentRange'
	 *
	 * @param parentRange
	 */
	boolean isFullyInside(IMemoryRange parentRange);

	/**
	 * Determines if a certain address is inside the following range.
	 *
	 * @param address
	 */
	boolean hasAddressInside(long address);

	/**
	 * Declared with an IMemoryRange return type, so copies need no cast from Object.
	 */
	IMemoryRange clone();

	boolean isInContactWith(IMemoryRange other);

	/**
	 * THe intersection of 2 memory ranges. <br>
	 * <b>Warning:</b> The new {@link IMemoryRange} created by the intersection
	 * of 2 {@link IMemoryRange}s uses the type of <i>this</i>
	 * {@link IMemoryRange}!<br>
	 *
	 * @param parent
	 */
	IMemoryRange intersection(IMemoryRange parent);

	/**
	 * startOfSecondSection is the address where the second returned range begins.
	 */
	List<IMemoryRange> split(long startOfSecondSection);

	/**
	 * This method returns a new {@link IMemoryRange} that encapsulates this one
	 * where the start address of the new memory range is aligned with the
	 * passed alignmentConstant's and the length of the new memory range is a
	 * multiple of the alignmentInByte;
	 *
	 * @param alignmentInByte
	 */
	IMemoryRange getSmallestEncapsulatingAlignedRange(int alignmentInByte);

	boolean isPartiallyInside(IMemoryRange memoryRange);

	/**
	 * Note: you can have multiple parts contained within the other list.
	 * Depending on the what you are wanted to do you might have to merge the
	 * resulting intersection afterwards.
	 *
	 * @param otherRanges
	 */
	List<IMemoryRange> intersection(List<IMemoryRange> otherRanges);

	/**
	 * Note: This method merges any intersecting ranges.
	 *
	 * @param rangesToMerge
	 */
	List<IMemoryRange> union(List<IMemoryRange> rangesToMerge);

	/**
	 * This returns the simplified list of {@link IMemoryRange} where this
	 * IMemoryRange is merge with them if they are intersection.
	 *
	 * @param rangeToMerge
	 */
	List<IMemoryRange> union(IMemoryRange rangeToMerge);

}
