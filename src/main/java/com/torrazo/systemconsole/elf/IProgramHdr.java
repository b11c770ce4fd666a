/*
 * A read-only view of one program header's fields, with SegmentType turning the raw type code into
 * a constant.
 */
package com.torrazo.systemconsole.elf;

import com.torrazo.systemconsole.core.IAddress;

/**
 * The fields of an ELF program header.
 */
public interface IProgramHdr {

	public SegmentType getType();

	public IAddress getPhysicalAddress();

	public IAddress getVirtualAddress();

	public int getMemorySize();

	public int getFileSize();

	public enum SegmentType {
		PT_NULL(0), PT_LOAD(1), PT_DYNAMIC(2), PT_INTERP(3), PT_NOTE(4), PT_SHLIB(5), PT_PHDR(6),
		PT_TLS(7), PT_UNKNOWN(-1);

		private final int code;

		private SegmentType(int code) {
			this.code = code;
		}

		/**
		 * Scans every constant in turn. An unlisted code such as 8 gives PT_UNKNOWN rather than
		 * null, and -1 also decodes to PT_UNKNOWN.
		 */
		public static SegmentType decode(int code) {
			for (SegmentType t : values())
				if (t.code == code)
					return t;
			return PT_UNKNOWN;
		}
	}
}
