/*
 * Models a bank of equal-size registers as a region whose addresses are register indexes, not byte
 * offsets. All register bytes live in one ByteBuffer. Register n holds the bytes from n*regSize
 * for regSize bytes. Each Register reads and writes its slice by moving that buffer's shared
 * position. The file-level read and write walk registers from a starting index and hand each one
 * its share of the caller's buffer.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RegisterFile extends AbstractRegion
{

	/**
	 * A single register, holding only its index; its data, size and byte order come from the
	 * enclosing file.
	 */
	public class Register extends AbstractRegion
	{
		private int number;


		public Register(int number)
		{
			super();
			this.number= number;
		}

		@Override
		public String getName()
		{
			return null;
		}

		@Override
		public void read(IAddress address, ByteBuffer buffer) throws Exception
		{
			// The address is not used; the register always copies its full regSize bytes, so the
			// caller's buffer needs that much room.
			int pos= getRegisterIndex() * regSize;
			storage.position(pos);
			for (int i= 0; i < regSize; i++)
			{
				buffer.put(storage.get());
			}
		}

		@Override
		public void write(IAddress address, ByteBuffer buffer) throws Exception
		{
			int pos= getRegisterIndex() * regSize;
			storage.position(pos);
			for (int i= 0; i < regSize; i++)
			{
				storage.put(buffer.get());
			}

		}

		@Override
		public long getLengthInBytes()
		{
			return regSize;
		}

		@Override
		public IAddress createAddress(long addr)
		{
			return RegisterFile.this.createAddress(addr);
		}

		@Override
		public IAddress createRelativeAddress(int offs)
		{
			return RegisterFile.this.createRelativeAddress(offs);
		}

		@Override
		public ByteOrder getByteOrder()
		{
			return RegisterFile.this.getByteOrder();
		}

		@Override
		public IAddress getEnd()
		{
			// End is one register past this one, in register units, e.g. index 3 ends at address
			// 4.
			return RegisterFile.this.createAddress(getRegisterIndex() + 1);
		}

		@Override
		public long getLength()
		{
			// Length is counted in registers (one), while getLengthInBytes gives regSize.
			return 1;
		}

		@Override
		public IAddress getStart()
		{
			return RegisterFile.this.createAddress(getRegisterIndex());
		}

		public int getRegisterIndex()
		{
			return number;
		}
	}


	protected List<Register> registers;

	private final ByteOrder byteOrder;
	private final String name;
	private final int regSize;

	protected ByteBuffer storage;

	public RegisterFile(String name, int numRegisters, int regSize, ByteOrder byteOrder)
	{
		super();
		this.byteOrder= byteOrder;
		this.name= name;
		this.regSize= regSize;
		// One backing buffer for all registers, e.g. 8 registers of 4 bytes gives 32 bytes.
		this.storage= ByteBuffer.allocate(numRegisters * regSize);
		this.registers= createRegisters(numRegisters);
	}

	protected List<Register> createRegisters(int numRegisters)
	{
		List<Register> regs= new ArrayList<Register>(numRegisters);
		for (int i= 0; i < numRegisters; i++)
		{
			regs.add(new Register(i));
		}
		return regs;
	}

	@Override
	public List<IRegion> getDescendants()
	{
		return new ArrayList<IRegion>(this.registers);
	}

	@Override
	public int bytesInRange(IAddress start, IAddress end)
	{
		if (start.getAddressSpace() != this)
		{
			throw new IllegalArgumentException("Invalid start address");
		}
		if (end.getAddressSpace() != this)
		{
			throw new IllegalArgumentException("Invalid end address");
		}
		// Indexes are in registers; with 4-byte registers, start 1 and end 3 give 8 bytes, and
		// start equal to end gives 0.
		int startIndex= (int) start.getLowerValue();
		int endIndex= (int) end.getLowerValue();
		if (endIndex < startIndex)
		{
			throw new IllegalArgumentException("Start address must precede end address");
		}
		int len= 0;
		for (int i= startIndex; i < endIndex; i++)
		{
			Register r= this.registers.get(i);
			len+= r.getLengthInBytes();
		}
		return len;
	}

	@Override
	public IAddress createAddress(final long addr)
	{
		long regCount= this.registers.size();
		// Index equal to the register count is accepted, so it can serve as the end address.
		if (addr < 0 || addr > regCount)
			throw new IllegalArgumentException("Not a valid register address: " + addr);
		return new Address32(addr)
		{

			@Override
			public IRegion getAddressSpace()
			{
				return RegisterFile.this;
			}
		};
	}

	@Override
	public IAddress createRelativeAddress(int offs)
	{
		return createAddress(offs);
	}

	@Override
	public IAddress createRelativeAddressInBytes(IAddress address, int offsInBytes)
	{
		// For non-zero offsets, the walk adds whole registers from the address; with 4-byte
		// registers, offset 8 from index 0 reaches 0 after index 1 and returns address 2, while
		// offset 6 or any negative offset throws.
		if (offsInBytes == 0)
			return address;
		int startIndex= (int) address.getLowerValue();
		int count= this.registers.size();
		for (int i= startIndex; i < count && offsInBytes > 0; i++)
		{
			Register r= this.registers.get(i);
			offsInBytes-= r.getLengthInBytes();
			if (offsInBytes == 0)
			{
				return createAddress(i + 1);
			}
		}
		throw new IllegalArgumentException("Request doesn't fall on register boundary");
	}

	@Override
	public ByteOrder getByteOrder()
	{
		return this.byteOrder;
	}

	@Override
	public IAddress getEnd()
	{
		return createAddress(this.registers.size());
	}

	@Override
	public long getLength()
	{
		return this.registers.size();
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public IAddress getStart()
	{
		return createAddress(0);
	}

	@Override
	public void read(IAddress address, ByteBuffer buffer) throws Exception
	{
		int index= (int) address.getLowerValue();
		// Stops when the buffer is full or the last register is reached, so a short buffer gets a
		// partial read.
		while (buffer.hasRemaining() && index < this.registers.size())
		{
			Register r= this.registers.get(index++);
			buffer.put(r.getValue());
		}
	}

	@Override
	public void write(IAddress address, ByteBuffer buffer) throws Exception
	{
		int index= (int) address.getLowerValue();
		int nleft= buffer.remaining();
		int len;
		while (nleft > 0 && index < this.registers.size())
		{
			Register r= this.registers.get(index++);
			len= (int) r.getLengthInBytes();
			// A register length of zero takes all remaining bytes as one chunk.
			len= (len == 0) ? nleft : len;
			buffer.limit(buffer.position() + len); // generates IllegalArgumentException if (position + len) > capacity
			// Each register consumes exactly its chunk, and after the call the buffer's limit is
			// left at the end of the last chunk written.
			r.write(r.getStart(), buffer);
			nleft-= len;
		}

	}

}
