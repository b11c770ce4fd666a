/*
 * Keeps the whole document in one byte array and hands out views that share it. replace builds a
 * new array with the edit applied and then passes the edit's span to the root region.
 */
package com.torrazo.systemconsole.internal.elf.buffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A buffer document held in memory. Edits change only the memory copy; writeTo saves it.
 */
public abstract class AbstractBuffer implements IBufferDocument {

	private byte[] data;
	private ByteOrder order = ByteOrder.BIG_ENDIAN;
	private IMutableRegion root;

	protected void setData(byte[] data) {
		this.data = data;
	}

	public ByteBuffer getBuffer(long pos, int len) {
		if (data == null)
			throw new IllegalStateException("Document is closed");
		// Rejects spans that start before 0 or end past the array, so each view lies inside the
		// document.
		if (pos < 0 || len < 0 || pos + len > data.length)
			throw new IllegalArgumentException("Region " + pos + "+" + len + " lies outside the document");
		// slice gives a view that starts at pos with position 0 and capacity len and writes
		// through to the array. Views made before a replace still point at the old array.
		ByteBuffer b = ByteBuffer.wrap(data, (int) pos, len).slice();
		b.order(order);
		return b;
	}

	public long getLength() {
		return data.length;
	}

	public ByteOrder getByteOrder() {
		return order;
	}

	public void setByteOrder(ByteOrder order) {
		this.order = order;
	}

	public void setRoot(IMutableRegion root) {
		this.root = root;
	}

	public void replace(long offset, int len, ByteBuffer buff) throws IOException {
		int off = (int) offset;
		int add = buff.remaining();
		// The new length is the old length minus the removed bytes plus the inserted ones. For
		// example, replacing 4 bytes with 10 in a 100-byte document gives 106.
		byte[] newData = new byte[data.length - len + add];
		System.arraycopy(data, 0, newData, 0, off);
		buff.get(newData, off, add);
		// Moves the tail that followed the replaced span to just after the inserted bytes.
		System.arraycopy(data, off + len, newData, off + add, data.length - off - len);
		data = newData;
		if (root != null) {
			// An empty edit at 0 only drops every region's cached view of the old bytes.
			root.marksUpdate(0, 0, 0);
			root.marksUpdate(offset, len, add);
			root.changeUpdate(offset, len, add);
		}
	}

	public void writeTo(File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public void close() throws IOException {
		// Once data is null, getBuffer throws IllegalStateException. With the root dropped, later
		// edits notify no region.
		data = null;
		root = null;
	}
}
