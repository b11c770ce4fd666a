package com.torrazo.systemconsole.internal.elf;

import java.io.IOException;

/**
 * A table of NUL-terminated strings looked up by byte offset.
 */
public interface IStringTable {

	public CharSequence getName(int offset) throws IOException;
}
