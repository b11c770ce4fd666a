package com.torrazo.systemconsole.internal.elf;

import java.nio.ByteBuffer;

/**
 * The 16-byte e_ident block at the start of an ELF file.
 */
public class Identification {

	public enum EI_CLASS {
		ELFCLASSNONE, ELFCLASS32, ELFCLASS64
	}

	public enum EI_DATA {
		ELFDATANONE, ELFDATA2LSB, ELFDATA2MSB
	}

	private final EI_CLASS eiClass;
	private final EI_DATA eiData;

	/**
	 * @throws IllegalArgumentException if the bytes do not start with the ELF magic or name an
	 *             unknown class or data encoding
	 */
	public Identification(ByteBuffer b) {
		if (b.remaining() < 16 || b.get(0) != 0x7f || b.get(1) != 'E' || b.get(2) != 'L' || b.get(3) != 'F')
			throw new IllegalArgumentException("Not an ELF file");
		int c = b.get(4), d = b.get(5);
		if (c < 1 || c > 2 || d < 1 || d > 2)
			throw new IllegalArgumentException("Unsupported ELF class or data encoding");
		eiClass = EI_CLASS.values()[c];
		eiData = EI_DATA.values()[d];
	}

	public EI_CLASS getEI_CLASS() {
		return eiClass;
	}

	public EI_DATA getEI_DATA() {
		return eiData;
	}
}
