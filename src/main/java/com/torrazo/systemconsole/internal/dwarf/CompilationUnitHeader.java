/*
 * Parses one compilation unit header at the current position of the shared .debug_info buffer and
 * registers itself on the CompileUnit node. The constructor reads the unit length, version,
 * abbreviation offset and address size. It then hands the unit's bytes to a FormReader and moves
 * the buffer to the start of the next unit, so building headers one after another walks the
 * section. Entry and line-program lookups are passed on to the DWARF interface found through the
 * node.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;
import com.torrazo.systemconsole.internal.core.MemoryBuffer;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.dwarf.model.CompileUnit;
import com.torrazo.systemconsole.internal.dwarf.model.TypeConverter;

import java.nio.ByteBuffer;

public class CompilationUnitHeader extends SystemObject implements IProgramPartAccess {

	private IRegion r;
	private int length;
	private int version;
	private int abbreviationOffset;
	private int addressSize;
	
	private final CompileUnit cu;
	private FormReader reader;

	/**
	 * 11 is the sum of the header fields read: 4 for the length, 2 for the version, 4 for the
	 * abbreviation offset and 1 for the address size.
	 */
	static final int HEADER_SIZE = 11;
	
	public CompilationUnitHeader(CompileUnit node, MemoryBuffer debug_info) {
		super(node);
		node.putInterface(CompilationUnitHeader.class,this);
		node.putInterface(IProgramPartAccess.class,this);
		this.cu = node;
		new TypeConverter(node);
		ByteBuffer b = debug_info.getUnderlyingStorage();
		int offset = b.position();
		length = b.getInt();
		// The length does not count its own 4 bytes, so a unit at offset 0 with length 0x50 has
		// its next unit at 4 + 0x50 = 0x54.
		int nextCU = b.position() + length;
		version = b.getShort();
		abbreviationOffset = b.getInt();
		addressSize = b.get();
		// The reader is bounded by nextCU, and the unit's entries are parsed only when load is
		// called.
		reader = new FormReader(node,debug_info,nextCU);
		// reposition in debug_info
		b.position(nextCU);
		IAddress start = debug_info.createAddress(offset);
		IAddress end = debug_info.createAddress(nextCU);
		// The region covers the whole unit, its length field included, so a containsAddress test
		// on it finds which unit owns an offset.
		r = debug_info.createSubRegion(null,start,end);
	}

	public boolean isLoaded() {
		return reader.isLoaded();
	}

	public void load() {
		reader.load();
	}

	public CompileUnit getCompileUnit() {
		return cu;
	}
	
	public int getOffset() {
		return (int)r.getStart().getLowerValue();
	}

	public IRegion getRegion() {
		return r;
	}

	public int getVersion() {
		return version;
	}

	public int getAbbreviationOffset() {
		return abbreviationOffset;
	}

	public int getAddressSize() {
		return addressSize;
	}

	@Override
	public IDebugInformationEntry getAbsoluteDIE(int offset) {
		DWARF dwarf = node.getInterface(DWARF.class);
		return dwarf.getDie(offset);
	}

	@Override
	public IDebugInformationEntry getRelativeDIE(int relativeOffset) {
		int hdrOffset = getOffset();
		// Relative offsets count from the start of the unit header: a header at 0x54 and relative
		// offset 0x0b give 0x5f.
		int offset = hdrOffset + relativeOffset;
		return getAbsoluteDIE(offset);
	}

	@Override
	public LineNumberInfo.StatementProgram getStatementProgram(int offset) {
		DWARF dwarf = node.getInterface(DWARF.class);
		return dwarf.getStatementProgram(offset);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof CompilationUnitHeader) {
			CompilationUnitHeader ch = (CompilationUnitHeader)other;
			return r.equals(ch.r) &&
					length == ch.length &&
					version == ch.version &&
					abbreviationOffset == ch.abbreviationOffset &&
					addressSize == ch.addressSize;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal headers always hash the same.
		return r.hashCode() ^ abbreviationOffset;
	}

}
