package com.torrazo.systemconsole.elf;

import java.nio.ByteBuffer;

/**
 * A named section of an ELF file and its contents.
 */
public interface ISection extends ISectionHdr {

	public CharSequence getName();

	/**
	 * @return a fresh view of the section contents in the file's byte order (empty for
	 *         SHT_NOBITS).
	 */
	public ByteBuffer getPayload();
}
