/*
 * Holds the memory and register regions that a location expression reads from. It can also hold
 * the pieces of an enclosing location, which a cascaded expression starts from. All three are
 * fixed when the object is built.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.model.ILocation;

import java.util.List;

/**
 * A memory and register state for working out locations.
 */
public class LocationContext implements ILocation.ILocationContext {

	private final IRegion memory;
	private final IRegion registers;
	/**
	 * This is null from the two-argument constructor. CascadedLocation fills it with the regions
	 * of the outer location.
	 */
	private final List<IRegion> partialResults;

	public LocationContext(IRegion memory, IRegion registers) {
		this(memory, registers, null);
	}

	public LocationContext(IRegion memory, IRegion registers, List<IRegion> partialResults) {
		this.memory = memory;
		this.registers = registers;
		this.partialResults = partialResults;
	}

	public IRegion getMemory() {
		return memory;
	}

	public IRegion getRegisters() {
		return registers;
	}

	public List<IRegion> getPartialResults() {
		return partialResults;
	}
}
