package com.torrazo.systemconsole.elf;

import java.util.List;

/**
 * A segment of an ELF file together with the sections it holds, in address order.
 */
public interface ISegment extends IProgramHdr {

	public List<ISection> getSections();
}
