/*
 * A window of len bytes starting at pos inside an IBufferDocument, whose bounds follow edits made
 * to the document. The byte view is fetched lazily from the document and cached until an edit
 * moves or resizes the region. Subclasses can supply child regions, which receive the same edit
 * notifications.
 */
package com.torrazo.systemconsole.internal.elf.buffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Region of a buffer document.
 * 
 * 
 */
public class Region implements IMutableRegion {
	protected static final long MASK32 = 0xffffffffL;

	protected static final int MASK16 = 0xffff;

	protected static final int MASK8 = 0xff;

	long pos;

	int len;

	private ByteBuffer buff;

	protected final IBufferDocument doc;

	protected Region(IBufferDocument doc, long pos, int len) {
		this.doc = doc;
		this.pos = pos;
		this.len = len;
	}

	public IBufferDocument getDocument() {
		return doc;
	}

	@SuppressWarnings("unchecked")
	public final List<IRegion> getSubRegions() {
		List<IMutableRegion> children = getMutableSubRegions();
		return (List<IRegion>) (List<?>) new ArrayList<IMutableRegion>(
				children);
	}

	public List<IMutableRegion> getMutableSubRegions() {
		return Collections.emptyList();
	}

	/**
	 * An edit replacing lenBefore bytes at offset by lenAfter bytes shifts the region when it is
	 * at or before pos, and grows or shrinks it when it falls after pos but no later than the end.
	 * For example, with pos 100 and len 20, inserting 4 bytes at 50 gives pos 104, while inserting
	 * at 110 or at 120 gives len 24. The cached buffer is dropped so the next access remaps the
	 * new bounds.
	 */
	public void marksUpdate(long offset, int lenBefore, int lenAfter) {
		int adjust = lenAfter - lenBefore;

		if (offset <= pos) {
			pos += adjust;
			buff = null;
		} else if (offset > pos && offset <= getEnd()) {
			len += adjust;
			buff = null;
		}

		for (IMutableRegion mr : getMutableSubRegions())
			mr.marksUpdate(offset, lenBefore, lenAfter);
	}

	/**
	 * Bounds and cache stay as they are. Children are only notified of edits at or before the
	 * start, or of size-changing edits inside the region.
	 */
	public void changeUpdate(long offset, int lenBefore, int lenAfter) {
		int adjust = lenAfter - lenBefore;
		boolean changed = false;
		if (offset <= pos) {
			changed = true;
		} else if (offset > pos && offset <= getEnd() && adjust != 0) {
			changed = true;
		}
		if (changed) {
			for (IMutableRegion mr : getMutableSubRegions()) {
				mr.changeUpdate(offset, lenBefore, lenAfter);
			}
		}

	}

	public long getStart() {
		return pos;
	}

	public long getEnd() {
		return pos + len;
	}

	public int getLength() {
		return len;
	}

	public ByteBuffer getBuffer() {
		if (buff == null)
			buff = map();
		// Rewinding means every caller starts at position zero; the read and write helpers use
		// absolute offsets relative to pos.
		buff.rewind();
		return buff;
	}

	protected ByteBuffer map() {
		return doc.getBuffer(pos, len);
	}

	protected void writeInt(int offs, int value) {
		ByteBuffer b = getBuffer();
		b.putInt(offs, value);
	}

	protected void writeShort(int offs, short value) {
		ByteBuffer b = getBuffer();
		b.putShort(offs, value);
	}

	protected int readInt(int offs) {
		ByteBuffer b = getBuffer();
		return b.getInt(offs);
	}

	protected short readShort(int offs) {
		ByteBuffer b = getBuffer();
		return b.getShort(offs);
	}

	protected byte readByte(int offs) {
		ByteBuffer b = getBuffer();
		return b.get(offs);
	}

}
