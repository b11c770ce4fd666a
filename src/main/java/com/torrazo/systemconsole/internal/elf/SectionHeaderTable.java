/*
 * Holds a record for each section header entry and keeps the file header in step with the table.
 * When a document edit moves the table, the new offset is written back into the header. addHeaders
 * inserts zeroed entries at the table end and raises the header's count.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.internal.elf.buffer.CompositeRegion;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The section header table located by the file header.
 */
public class SectionHeaderTable extends CompositeRegion<SectionHeader> {

	private final ElfFactory factory;

	public SectionHeaderTable(ElfFactory factory) {
		super(factory.getDocument(), factory.getHeader().getSectionHeaderOffset(),
				factory.getHeader().getSectionHeaderCount() * factory.getHeader().getSectionHeaderEntrySize());
		this.factory = factory;
		addRegions(createHeaders(getStart(), factory.getHeader().getSectionHeaderCount()));
	}

	private List<SectionHeader> createHeaders(long start, int n) {
		int size = factory.getHeader().getSectionHeaderEntrySize();
		List<SectionHeader> hdrs = new ArrayList<SectionHeader>(n);
		for (int i = 0; i < n; i++)
			hdrs.add(factory.createSectionHeader(start + (long) i * size));
		return hdrs;
	}

	@Override
	public void marksUpdate(long offset, int lenBefore, int lenAfter) {
		long start = getStart();
		// Comparing the start before and after the parent's update shows whether the edit moved
		// the table.
		super.marksUpdate(offset, lenBefore, lenAfter);
		if (getStart() != start)
			factory.getHeader().setSectionHeaderOffset(getStart());
	}

	/**
	 * Appends n zeroed entries to the table and counts them in the file header.
	 * 
	 * @return the new entries
	 */
	public List<SectionHeader> addHeaders(int n) throws IOException {
		Header h = factory.getHeader();
		// The new entries go right after the last counted entry. For example, 10 entries of 40
		// bytes at 0x1000 give an insert at 0x1190.
		long end = getStart() + (long) h.getSectionHeaderCount() * h.getSectionHeaderEntrySize();
		getDocument().replace(end, 0, ByteBuffer.allocate(n * h.getSectionHeaderEntrySize()));
		// The count is raised only after replace returns, so an insert that throws leaves the
		// header count unchanged.
		h.setSectionHeaderCount(h.getSectionHeaderCount() + n);
		List<SectionHeader> added = createHeaders(end, n);
		addRegions(added);
		return added;
	}
}
