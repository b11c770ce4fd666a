package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.internal.elf.buffer.ReadOnlyBuffer;

import java.io.File;
import java.io.IOException;

/**
 * The ELFProvider behind ELFProvider.open: reads the whole file into memory.
 */
public class ELFFileProvider extends ELFProvider {

	@Override
	protected IELF openFile(File f) throws IOException {
		return new ELF(f, new ReadOnlyBuffer(f));
	}
}
