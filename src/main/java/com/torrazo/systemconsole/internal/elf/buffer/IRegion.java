package com.torrazo.systemconsole.internal.elf.buffer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A span of bytes within a buffer document.
 */
public interface IRegion {

	IBufferDocument getDocument();

	long getStart();

	long getEnd();

	int getLength();

	ByteBuffer getBuffer();

	List<IRegion> getSubRegions();
}
