package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.model.ILocation;

import java.util.List;

/**
 * A location found relative to another one, e.g. a member inside its structure: the second
 * expression runs with the first location's pieces already on its stack.
 */
public class CascadedLocation extends AbstractLocation {

	private final ILocation first;
	private final ILocation second;

	public CascadedLocation(ILocation first, ILocation second) {
		this.first = first;
		this.second = second;
	}

	public List<IRegion> locations(ILocationContext context) throws Exception {
		List<IRegion> base = first.locations(context);
		if (second == null)
			return base;
		return second.locations(new LocationContext(context.getMemory(), context.getRegisters(), base));
	}
}
