/*
 * Builds one program header record for each table entry, at the offset the file header gives, and
 * attaches to each record the sections it holds. Sections are sorted by address first, so each
 * segment lists its sections in ascending address order. Every section is tested against every
 * segment, so one section can appear in several segments.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.elf.ISegment;
import com.torrazo.systemconsole.internal.elf.buffer.CompositeRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The program header table located by the file header.
 */
public class ProgramHeaderTable extends CompositeRegion<ProgramHeader> {

	public ProgramHeaderTable(ElfFactory factory, List<Section> sections) {
		super(factory.getDocument(), factory.getHeader().getProgramHeaderOffset(),
				factory.getHeader().getProgramHeaderCount() * factory.getHeader().getProgramHeaderEntrySize());
		int n = factory.getHeader().getProgramHeaderCount();
		int size = factory.getHeader().getProgramHeaderEntrySize();
		List<Section> sorted = new ArrayList<Section>(sections);
		Collections.sort(sorted, new Comparator<Section>() {
			public int compare(Section a, Section b) {
				return Long.compare(a.getSectionAddress(), b.getSectionAddress());
			}
		});
		List<ProgramHeader> hdrs = new ArrayList<ProgramHeader>(n);
		for (int i = 0; i < n; i++) {
			// Entries follow each other at the entry size taken from the header. For example, with
			// 32-byte entries, entry 2 starts at the table start plus 64.
			ProgramHeader ph = factory.createProgramHeader(getStart() + (long) i * size);
			for (Section s : sorted)
				if (ph.holds(s))
					ph.getSections().add(s);
			hdrs.add(ph);
		}
		addRegions(hdrs);
	}

	public List<ISegment> getSegments() {
		// Returns a fresh list, so callers cannot add segments to or remove them from the table.
		return new ArrayList<ISegment>(getElements());
	}
}
