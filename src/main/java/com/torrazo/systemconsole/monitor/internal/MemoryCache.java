/*
 * Holds the bytes for one memory range in a heap ByteBuffer sized to the range's span.
 * Whole-buffer and sub-range getters and setters copy data in and out. Each one rewinds the
 * internal buffer afterwards, so every call starts from position zero.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMemoryRange;

import java.nio.ByteBuffer;

public class MemoryCache
{
	private final IMemoryRange range;
	private ByteBuffer buffer;

	public MemoryCache(final IMemoryRange range) throws IllegalArgumentException
	{
		// The span must fit in an int because ByteBuffer.allocate takes an int capacity.
		if (range.getSpanInByte() > Integer.MAX_VALUE)
			throw new IllegalArgumentException(
					"The associated range span is too big: "
							+ range.getSpanInByte() + " > "
							+ Integer.MAX_VALUE);
		this.range = range;
		buffer = ByteBuffer.allocate((int) range.getSpanInByte());
	}

	@Override
	public MemoryCache clone()
	{
		final MemoryCache mc2 = new MemoryCache(range.clone());
		mc2.setData(getData());
		return mc2;
	}

	public IMemoryRange getMemoryRange()
	{
		return this.range;
	}

	/**
	 * Returns a fresh buffer rewound to position zero, so callers can change it without touching
	 * the cache.
	 */
	public ByteBuffer getData()
	{
		final ByteBuffer nbuffer = ByteBuffer.allocate((int) range.getSpanInByte());

		buffer.rewind();
		nbuffer.put(buffer);
		nbuffer.rewind();

		buffer.rewind();
		return nbuffer;
	}

	public byte[] getDataArray()
	{
		buffer.rewind();
		final byte[] dst = new byte[(int) range.getSpanInByte()];
		buffer.get(dst);
		buffer.rewind();
		return dst;
	}

	/**
	 * Copies from bb's current position up to its limit into the cache, starting at its first
	 * byte, and advances bb's position.
	 */
	public void setData(final ByteBuffer bb)
	{
		if (bb.capacity() != (int) range.getSpanInByte())
			throw new IllegalArgumentException(
					"cache passed has the wrong size");
		buffer.rewind();
		buffer.put(bb);
		buffer.rewind();
	}

	public void setDataArray(final byte[] bb)
	{
		if (bb.length != (int) range.getSpanInByte())
			throw new IllegalArgumentException(
					"cache passed has the wrong size");
		buffer.rewind();
		buffer.put(bb, 0, bb.length);
		buffer.rewind();
	}

	public ByteBuffer getData(final IMemoryRange sub_range)
	{
		if (!sub_range.isFullyInside(range))
			throw new IllegalArgumentException(
					"The MemoryRange cache subset requested is not contained in the current cache.");

		final int length = (int) sub_range.getSpanInByte();
		// Offset of the sub-range inside the cache; for a cache starting at 256 with span 16 and a
		// sub-range at 260 of span 4, the offset is 4 and bytes 4 to 7 are returned.
		final int offset = (int) sub_range.getStartAddress()
				- (int) range.getStartAddress();

		final byte[] dst = new byte[length];
		buffer.rewind();
		buffer.position(offset);
		buffer.get(dst, 0, length);
		buffer.rewind();
		final ByteBuffer sub_buffer = ByteBuffer.wrap(dst);
		return sub_buffer;
	}

	public void setData(final IMemoryRange sub_range, final ByteBuffer bb)
	{
		if (!sub_range.isFullyInside(range))
			throw new IllegalArgumentException(
					"The MemoryRange cache subset requested is not contained in the current cache.");

		final int length = (int) sub_range.getSpanInByte();
		final int offset = (int) sub_range.getStartAddress()
				- (int) range.getStartAddress();

		final byte[] src = new byte[length];
		// Reads exactly length bytes from bb's current position and advances it; if bb has fewer
		// bytes remaining, BufferUnderflowException is thrown before the cache changes.
		bb.get(src);
		buffer.rewind();
		buffer.position(offset);
		buffer.put(src, 0, length);
		buffer.rewind();
	}
}
