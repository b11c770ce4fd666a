package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;
import com.torrazo.systemconsole.internal.elf.buffer.Region;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The contents of a section, as described by its header. SHT_NOBITS sections have no bytes in the
 * file.
 */
public class Section extends Region implements ISection {

	private final SectionHeader hdr;
	private CharSequence name = "";
	private boolean growing;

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

	/**
	 * Keeps the header's offset and size in step with edits of the document. Bytes inserted right
	 * after the section belong to it only while it is being appended to; a new section that lies
	 * past the old end of the document waits for the insert that supplies its bytes.
	 */
	@Override
	public void marksUpdate(long offset, int lenBefore, int lenAfter) {
		boolean after = offset == getEnd() && offset > getStart() && lenBefore == 0 && !growing;
		if (after || offset == getStart() && getStart() >= getDocument().getLength() - (lenAfter - lenBefore))
			return;
		long start = getStart();
		int len = getLength();
		super.marksUpdate(offset, lenBefore, lenAfter);
		if (getStart() != start && getSectionType() != SectionType.SHT_NULL)
			hdr.setSectionFileOffset(getStart());
		if (getLength() != len)
			hdr.setSectionSize(getLength());
	}

	/**
	 * Adds the bytes to the end of the section.
	 */
	void append(ByteBuffer bytes) throws IOException {
		growing = true;
		try {
			getDocument().replace(getEnd(), 0, bytes);
		} finally {
			growing = false;
		}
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
