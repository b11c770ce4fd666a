package com.torrazo.systemconsole.internal.elf.buffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The bytes of a file, read through views that carry the document's byte order.
 */
public interface IBufferDocument {

	/**
	 * @return a view of len bytes at pos, positioned at 0
	 * @throws IllegalArgumentException if the span lies outside the document
	 */
	ByteBuffer getBuffer(long pos, int len);

	long getLength();

	ByteOrder getByteOrder();

	void setByteOrder(ByteOrder order);

	/**
	 * Replaces len bytes at offset with the remaining bytes of data and tells the root region.
	 */
	void replace(long offset, int len, ByteBuffer data) throws IOException;

	void setRoot(IMutableRegion root);

	void writeTo(File f) throws IOException;

	void close() throws IOException;
}
