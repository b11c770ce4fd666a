package com.torrazo.systemconsole.monitor;

import java.util.Collection;

/**
 * Strategy passed to makeControllableMonitorServiceWithCustomGroupingPolicy. It gets the wanted
 * ranges plus the interpreter-specific extra register ranges and returns the ranges to read.
 */
public interface IMemoryAccessGroupper {
	
	/**
	 * This method generates a collection of {@link IMemoryRange}s with some
	 * method of grouping wanted range readings. <br>
	 * <br>
	 * Your grouping strategy is used to optimise the time of setting up the
	 * address for reads. <br>
	 * Example of possible grouping statergies: consecutive addresses
	 * together.
	 *
	 * @param wantedRangeReadings
	 * @param interpreterSpecificExtraRegisterRange
	 * @return the grouped memory accesses
	 */
	Collection<IMemoryRange> generateGrouppedMemoryAccesses(Collection<IMemoryRange> wantedRangeReadings,
			Collection<IMemoryRange> interpreterSpecificExtraRegisterRange);
}
