package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;
import com.torrazo.systemconsole.internal.elf.buffer.Region;

import java.nio.ByteBuffer;

/**
 * The contents of a section, as described by its header. SHT_NOBITS sections have no bytes in the
 * file.
 */
public class Section extends Region implements ISection {

	private final SectionHeader hdr;
	private CharSequence name = "";

	public Section(IBufferDocument doc, SectionHeader hdr) {
		super(doc, hdr.getSectionFileOffset(), hdr.getSectionType() == SectionType.SHT_NOBITS
				|| hdr.getSectionType() == SectionType.SHT_NULL ? 0 : hdr.getSectionSize());
		this.hdr = hdr;
	}

	public SectionHeader getHeader() {
		return hdr;
	}

	public CharSequence getName() {
		return name;
	}

	void setName(CharSequence name) {
		this.name = name;
	}

	public int getSectionNameOffset() {
		return hdr.getSectionNameOffset();
	}

	public SectionType getSectionType() {
		return hdr.getSectionType();
	}

	public int getSectionSize() {
		return hdr.getSectionSize();
	}

	public long getSectionAddress() {
		return hdr.getSectionAddress();
	}

	public ByteBuffer getPayload() {
		ByteBuffer b = getBuffer();
		return b.duplicate().order(b.order());
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
