/*
 * Reads the fields of one 24-byte ELF64 symbol entry at a fixed document offset; each getter reads
 * its field again on every call, and the name is looked up through the string table given at
 * construction.
 */
package com.torrazo.systemconsole.internal.elf.elf64;

import com.torrazo.systemconsole.elf.ISymbol;
import com.torrazo.systemconsole.internal.elf.IStringTable;
import com.torrazo.systemconsole.internal.elf.Symbol;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

import java.io.IOException;

/**
 * Reads one 24-byte ELF64 symbol-table entry in place (Elf64_Sym layout).
 */
public class Elf64_Sym extends Symbol {
	/**
	 * Byte offsets inside the entry; st_other at offset 5 is not read.
	 */
	private static final int st_name = 0;
	private static final int st_info = 4;
	private static final int st_shndx = 6;
	private static final int st_value = 8;
	private static final int st_size = 16;
	private final IStringTable names;

	Elf64_Sym(IBufferDocument doc, long offs, IStringTable names) {
		super(doc, offs, 24);
		this.names = names;
	}

	@Override
	public CharSequence getName() throws IOException {
		return names.getName(readInt(st_name));
	}

	@Override
	public int getSectionIndex() {
		return readShort(st_shndx) & MASK16;
	}

	@Override
	public int getSize() {
		// st_size is 8 bytes wide; the cast keeps only its low 32 bits.
		return (int) getBuffer().getLong(st_size);
	}

	@Override
	public ISymbol.SymbolBinding getSymbolBinding() {
		// Binding and type both come from the single st_info byte, which is passed whole and
		// unsigned to each decode.
		return ISymbol.SymbolBinding.decode(readByte(st_info) & MASK8);
	}

	@Override
	public ISymbol.SymbolType getSymbolType() {
		return ISymbol.SymbolType.decode(readByte(st_info) & MASK8);
	}

	@Override
	public long getValue() {
		return getBuffer().getLong(st_value);
	}
}
