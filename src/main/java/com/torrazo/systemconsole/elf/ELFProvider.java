package com.torrazo.systemconsole.elf;

import java.io.File;
import java.io.IOException;

/**
 * Opens ELF files. The implementation lives with the internal ELF classes and is found by name, so
 * this API does not depend on them.
 */
public abstract class ELFProvider {

	private static final String IMPLEMENTATION = "com.torrazo.systemconsole.internal.elf.ELFFileProvider";

	private static ELFProvider provider;

	/**
	 * @throws IllegalArgumentException if the file is missing or not an ELF file
	 */
	public static IELF open(File f) throws IOException {
		return getProvider().openFile(f);
	}

	protected abstract IELF openFile(File f) throws IOException;

	private static synchronized ELFProvider getProvider() throws IOException {
		if (provider == null) {
			try {
				provider = (ELFProvider) Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IOException("ELF support is not available", e);
			}
		}
		return provider;
	}
}
