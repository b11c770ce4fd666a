/*
 * Builds a value from the pieces that locations() returns, and splits a value back across them. On
 * read, the pieces are joined in list order. On write, the caller's buffer is consumed front to
 * back, with each piece taking as many bytes as it can hold.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.model.ILocation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a value through the pieces that locations() gives.
 */
public abstract class AbstractLocation implements ILocation {

	public ByteBuffer getValue(ILocationContext context) throws Exception {
		List<ByteBuffer> parts = new ArrayList<ByteBuffer>();
		int len = 0;
		IRegion first = null;
		// List order is byte order within the value. The first piece also decides the byte order
		// of the buffer that is returned.
		for (IRegion r : locations(context)) {
			ByteBuffer v = r.getValue();
			parts.add(v);
			len += v.remaining();
			if (first == null)
				first = r;
		}
		// When there are no pieces, len is 0, and the empty result keeps ByteBuffer's default
		// big-endian order.
		ByteBuffer b = ByteBuffer.allocate(len);
		if (first != null)
			b.order(first.getByteOrder());
		for (ByteBuffer p : parts)
			b.put(p);
		b.flip();
		return b;
	}

	public void write(ByteBuffer value, ILocationContext context) throws Exception {
		for (IRegion r : locations(context)) {
			ByteBuffer part = value.slice().order(value.order());
			// Each region takes at most its own length. For example, a 6-byte value over two
			// 4-byte regions writes 4 bytes and then 2. The next line moves value's position
			// forward, so the caller's buffer is left advanced.
			part.limit((int) Math.min(r.getLengthInBytes(), part.remaining()));
			value.position(value.position() + part.limit());
			r.setValue(part);
		}
	}
}
