/*
 * Splits a symbol table section into fixed-size symbol records made by the factory, each of which
 * resolves its name through the given string table. Trailing bytes too few to form a whole entry
 * are skipped.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.internal.elf.buffer.CompositeRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a .symtab section, named through its string table.
 */
public class SymbolTable extends CompositeRegion<Symbol> {

	public SymbolTable(ElfFactory factory, Section syms, IStringTable names) {
		super(factory.getDocument(), syms.getStart(), syms.getLength());
		int size = factory.getSymbolSize();
		List<Symbol> list = new ArrayList<Symbol>();
		for (long offs = getStart(); offs + size <= getEnd(); offs += size)
			list.add(factory.createSymbol(offs, names));
		addRegions(list);
	}
}
