package com.torrazo.systemconsole.internal.elf.buffer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A document read once from a file; the file itself is never written.
 */
public class ReadOnlyBuffer extends AbstractBuffer {

	public ReadOnlyBuffer(File f) throws IOException {
		setData(Files.readAllBytes(f.toPath()));
	}
}
