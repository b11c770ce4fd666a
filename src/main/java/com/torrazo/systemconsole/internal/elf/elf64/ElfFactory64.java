/*
 * Makes ELF64 symbol records over one buffer document: createSymbol wraps the entry at a given
 * offset together with the string table that resolves its name.
 */
package com.torrazo.systemconsole.internal.elf.elf64;

import com.torrazo.systemconsole.internal.elf.ElfFactory;
import com.torrazo.systemconsole.internal.elf.IStringTable;
import com.torrazo.systemconsole.internal.elf.Symbol;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

/**
 * Record factory for ELFCLASS64 files.
 */
public class ElfFactory64 extends ElfFactory {

	public ElfFactory64(IBufferDocument doc) {
		super(doc, true);
	}

	@Override
	public Symbol createSymbol(long offs, IStringTable names) {
		return new Elf64_Sym(doc, offs, names);
	}

	@Override
	public int getSymbolSize() {
		// The size of one Elf64_Sym entry, the same length Elf64_Sym passes to its superclass.
		return 24;
	}
}
