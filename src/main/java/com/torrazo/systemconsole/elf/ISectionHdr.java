package com.torrazo.systemconsole.elf;

/**
 * The header fields of an ELF section.
 */
public interface ISectionHdr {

	public SectionType getSectionType();

	/**
	 * @return the size of the section in bytes; for SHT_NOBITS it is the memory it takes.
	 */
	public int getSectionSize();

	/**
	 * @return the address of the section in the memory of the running program.
	 */
	public long getSectionAddress();

	public enum SectionType {
		SHT_NULL(0), SHT_PROGBITS(1), SHT_SYMTAB(2), SHT_STRTAB(3), SHT_RELA(4), SHT_HASH(5),
		SHT_DYNAMIC(6), SHT_NOTE(7), SHT_NOBITS(8), SHT_REL(9), SHT_SHLIB(10), SHT_DYNSYM(11),
		SHT_INIT_ARRAY(14), SHT_FINI_ARRAY(15), SHT_PREINIT_ARRAY(16), SHT_GROUP(17),
		SHT_SYMTAB_SHNDX(18), SHT_UNKNOWN(-1);

		private final int code;

		private SectionType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static SectionType decode(int code) {
			for (SectionType t : values())
				if (t.code == code)
					return t;
			return SHT_UNKNOWN;
		}
	}
}
