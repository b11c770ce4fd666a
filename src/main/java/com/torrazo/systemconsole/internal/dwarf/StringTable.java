/*
 * Returns NUL-terminated strings from the .debug_str bytes by offset. The constructor registers
 * this object on its node under IStringTable, so it can be found through the node.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.elf.IStringTable;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The .debug_str section, used by DW_FORM_strp values; registered on the node as IStringTable.
 */
public class StringTable extends SystemObject implements IStringTable {

	private final ByteBuffer strings;

	StringTable(ISystemNode node, ByteBuffer strings) {
		super(node);
		this.strings = strings;
		node.putInterface(IStringTable.class, this);
	}

	public CharSequence getName(int offset) throws IOException {
		// An out-of-range offset raises IOException. Reading stops at a NUL or at the limit, so a
		// tail with no terminator returns what is there. The absolute get(i) reads leave the
		// buffer's position alone.
		if (offset < 0 || offset >= strings.limit())
			throw new IOException("String offset " + offset + " outside .debug_str");
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < strings.limit() && strings.get(i) != 0; i++)
			sb.append((char) (strings.get(i) & 0xff));
		return sb.toString();
	}
}
