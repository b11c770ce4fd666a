/*
 * Groups child regions of one type under one span of the document and reports them as its mutable
 * subregions. Children stay in the order they were added.
 */
package com.torrazo.systemconsole.internal.elf.buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A region made of child regions, kept in the order they were added.
 */
public class CompositeRegion<T extends Region> extends Region {

	private final List<T> elements = new ArrayList<T>();

	public CompositeRegion(IBufferDocument doc, long pos, int len) {
		super(doc, pos, len);
	}

	public CompositeRegion(IBufferDocument doc, long pos, long len) {
		// The long length is narrowed to int, so lengths above Integer.MAX_VALUE wrap.
		this(doc, pos, (int) len);
	}

	public List<T> getElements() {
		return elements;
	}

	public void addRegions(List<? extends T> regions) {
		elements.addAll(regions);
	}

	@Override
	public List<IMutableRegion> getMutableSubRegions() {
		// Returns a copy, so changing the returned list does not change this region's children.
		return new ArrayList<IMutableRegion>(elements);
	}
}
