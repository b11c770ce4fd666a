/*
 * Makes ELF32 symbol records over one buffer document: createSymbol wraps the entry at a given
 * offset together with the string table that resolves its name.
 */
package com.torrazo.systemconsole.internal.elf.elf32;

import com.torrazo.systemconsole.internal.elf.ElfFactory;
import com.torrazo.systemconsole.internal.elf.IStringTable;
import com.torrazo.systemconsole.internal.elf.Symbol;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

/**
 * Record factory for ELFCLASS32 files.
 */
public class ElfFactory32 extends ElfFactory {

	public ElfFactory32(IBufferDocument doc) {
		super(doc, false);
	}

	@Override
	public Symbol createSymbol(long offs, IStringTable names) {
		return new Elf32_Sym(doc, offs, names);
	}

	@Override
	public int getSymbolSize() {
		// The size of one Elf32_Sym entry in the ELF standard.
		return 16;
	}
}
