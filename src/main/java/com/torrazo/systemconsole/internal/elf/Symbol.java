package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.elf.ISymbol;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;
import com.torrazo.systemconsole.internal.elf.buffer.Region;

import java.io.IOException;

/**
 * A symbol-table entry read in place; subclasses know the ELF32 or ELF64 layout.
 */
public abstract class Symbol extends Region implements ISymbol {

	protected Symbol(IBufferDocument doc, long offs, int len) {
		super(doc, offs, len);
	}

	@Override
	public String toString() {
		try {
			return getName() + "@0x" + Long.toHexString(getValue());
		} catch (IOException e) {
			return "@0x" + Long.toHexString(getValue());
		}
	}
}
