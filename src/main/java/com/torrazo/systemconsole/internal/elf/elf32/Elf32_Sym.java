/*
 * Reads one 16-byte 32-bit ELF symbol entry at a given offset in a buffer document, fetching each
 * field by its byte offset and resolving the name through the string table given at construction.
 */
package com.torrazo.systemconsole.internal.elf.elf32;

import com.torrazo.systemconsole.elf.ISymbol;
import com.torrazo.systemconsole.internal.elf.IStringTable;
import com.torrazo.systemconsole.internal.elf.Symbol;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

import java.io.IOException;

public class Elf32_Sym extends Symbol
{
	/**
	 * Byte offsets of each field within the entry; LENGTH is the entry size passed to the
	 * superclass.
	 */
	private static final int st_name = 0;
	private static final int st_value = 4;
	private static final int st_size = 8;
	private static final int st_info = 12;
	private static final int st_other = 13;
	private static final int st_shndx = 14;
	private static final int LENGTH = 16;
	private IStringTable names;

	Elf32_Sym(IBufferDocument doc,long offs,IStringTable names) {
		super(doc, offs,LENGTH);
		this.names=names;
	}

	@Override
	public CharSequence getName() throws IOException {
		// st_name holds an index into the string table, not the name text.
		int index=readInt(st_name);
		return names.getName(index);
	}

	@Override
	public int getSectionIndex() {
		// Masking makes the index unsigned, so 0xFFFF reads as 65535 rather than -1.
		return readShort(st_shndx)&MASK16;
	}

	@Override
	public int getSize() {
		return readInt(st_size);
	}

	@Override
	public ISymbol.SymbolBinding getSymbolBinding() {
		int binding=readByte(st_info)&MASK8;
		return ISymbol.SymbolBinding.decode(binding);
	}

	@Override
	public ISymbol.SymbolType getSymbolType() {
		// Both the binding and the type decode from the same whole st_info byte.
		int type=readByte(st_info)&MASK8;
		return ISymbol.SymbolType.decode(type);
	}

	@Override
	public long getValue() {
		// Masking into a long keeps the 32-bit value unsigned.
		return readInt(st_value)&MASK32;
	}

}
