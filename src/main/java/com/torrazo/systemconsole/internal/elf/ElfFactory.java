/*
 * Builds the record objects for one ELF class over a shared document, passing each the 32- or
 * 64-bit flag chosen at construction so that every record reads its fields at the matching
 * offsets. Subclasses supply the symbol records and their entry size.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

import java.nio.ByteOrder;

/**
 * Creates the records of one ELF class (32 or 64 bit) over a document.
 */
public abstract class ElfFactory {

	protected final IBufferDocument doc;
	private final boolean is64;
	private Header header;

	protected ElfFactory(IBufferDocument doc, boolean is64) {
		this.doc = doc;
		this.is64 = is64;
	}

	public IBufferDocument getDocument() {
		return doc;
	}

	public ByteOrder getByteOrder() {
		return doc.getByteOrder();
	}

	/**
	 * Creates the header on the first call and returns that same object afterwards, so every table
	 * built from this factory reads and updates one header.
	 */
	public Header getHeader() {
		if (header == null)
			header = new Header(doc, is64);
		return header;
	}

	public SectionHeader createSectionHeader(long offs) {
		return new SectionHeader(doc, offs, is64);
	}

	public ProgramHeader createProgramHeader(long offs) {
		return new ProgramHeader(doc, offs, is64);
	}

	public Section createSection(SectionHeader hdr) {
		return new Section(doc, hdr);
	}

	public abstract Symbol createSymbol(long offs, IStringTable names);

	public abstract int getSymbolSize();
}
