/*
 * Presents a section as an addressed memory region whose start is the section address and whose
 * end is that address plus the section size. A read or write at an address goes to the same offset
 * within the section's payload bytes. Byte order comes from the ELF object.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.internal.core.AbstractRegion;
import com.torrazo.systemconsole.internal.core.Address32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The memory image of a loadable section: the section's addresses, backed by its bytes in the
 * file.
 */
public class LoadableMemoryRegion extends AbstractRegion {

	private final ELF elf;
	private final ISection section;

	public LoadableMemoryRegion(ELF elf, ISection section) {
		this.elf = elf;
		this.section = section;
	}

	public String getName() {
		return section.getName().toString();
	}

	public IAddress getStart() {
		return createAddress(section.getSectionAddress());
	}

	public IAddress getEnd() {
		return createAddress(section.getSectionAddress() + section.getSectionSize());
	}

	public long getLength() {
		return section.getSectionSize();
	}

	@Override
	public ByteOrder getByteOrder() {
		return elf.getByteOrder();
	}

	public IAddress createAddress(long address) {
		return new Address32(this, address);
	}

	/** A view of the section bytes from the address to the end of the section. */
	private ByteBuffer bytesAt(IAddress address) {
		// Turns the address into an offset within the section. For example, a section at 0x1000 of
		// size 0x100 and address 0x1010 give offset 0x10. An offset equal to the size is accepted
		// and yields an empty view.
		long offs = address.getLowerValue() - section.getSectionAddress();
		if (offs < 0 || offs > section.getSectionSize())
			throw new IllegalArgumentException(address + " is outside section " + getName());
		ByteBuffer b = section.getPayload();
		b.position((int) offs);
		return b;
	}

	public void read(IAddress address, ByteBuffer buffer) throws Exception {
		ByteBuffer b = bytesAt(address);
		// Caps the copy at the smaller of the bytes left in the section and the room in the
		// caller's buffer. A read near the section end then copies fewer bytes instead of making
		// put overflow.
		b.limit(Math.min(b.limit(), b.position() + buffer.remaining()));
		buffer.put(b);
	}

	public void write(IAddress address, ByteBuffer buffer) throws Exception {
		ByteBuffer b = bytesAt(address);
		// A write longer than the bytes left after the address is refused before any byte is
		// copied.
		if (buffer.remaining() > b.remaining())
			throw new IllegalArgumentException("Write runs past the end of section " + getName());
		b.put(buffer);
	}
}
