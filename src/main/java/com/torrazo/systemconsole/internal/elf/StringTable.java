package com.torrazo.systemconsole.internal.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A string table section (.strtab, .shstrtab).
 */
public class StringTable implements IStringTable {

	private final Section section;

	public StringTable(Section section) {
		this.section = section;
	}

	public CharSequence getName(int offset) throws IOException {
		ByteBuffer b = section.getPayload();
		if (offset < 0 || offset >= b.limit())
			throw new IOException("String offset " + offset + " outside the string table");
		int end = offset;
		while (end < b.limit() && b.get(end) != 0)
			end++;
		byte[] s = new byte[end - offset];
		b.position(offset);
		b.get(s);
		return new String(s, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Appends the strings to the end of the table and grows its section.
	 * 
	 * @return the offset of each added string
	 */
	public List<Integer> addStrings(List<String> strings) throws IOException {
		List<Integer> offsets = new ArrayList<Integer>(strings.size());
		int size = section.getSectionSize();
		StringBuilder all = new StringBuilder();
		for (String s : strings) {
			offsets.add(size + all.length());
			all.append(s).append('\0');
		}
		byte[] bytes = all.toString().getBytes(StandardCharsets.ISO_8859_1);
		section.append(ByteBuffer.wrap(bytes));
		return offsets;
	}
}
