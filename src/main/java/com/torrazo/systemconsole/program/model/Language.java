package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the source language of a compilation unit as
 * encoded in the debugging information.
 */
public enum Language {

	DW_LANG_C89(0x0001),

	DW_LANG_C(0x0002),

	DW_LANG_Ada83(0x0003),

	DW_LANG_C_plus_plus(0x0004),

	DW_LANG_Cobol74(0x0005),

	DW_LANG_Cobol85(0x0006),

	DW_LANG_Fortran77(0x0007),

	DW_LANG_Fortran90(0x0008),

	DW_LANG_Pascal83(0x0009),

	DW_LANG_Modula2(0x000a),

	DW_LANG_Java(0x000b),

	DW_LANG_C99(0x000c),

	DW_LANG_Ada95(0x000d),

	DW_LANG_Fortran95(0x000e),

	 DW_LANG_PLI(0x000f),

	DW_LANG_ObjC(0x0010),

	DW_LANG_ObjC_plus_plus(0x0011),

	DW_LANG_UPC(0x0012),

	DW_LANG_D(0x0013),

	/**
	 * Vendor-defined value for MIPS assembler.
	 */
    DW_LANG_Mips_Assembler(0x8001),

	/**
	 * Vendor-defined value for UPC.
	 */
	 DW_LANG_Upc(0x8765),

	 ;

	/**
	 * Standard codes run 0x0001 to 0x0013 and vendor codes start at 0x8001. Each code must stay
	 * unique.
	 */
	private final int fileValue;

	private Language(int languageValue) {
		this.fileValue = languageValue;
	}

	public int getFileValue() {
		return this.fileValue;
	}

	/**
	 * Get a member whose file value equals the provided id.
	 * 
	 * @param id
	 *            The id to look up
	 * @return The {@link Language} that matches or returns <code>null</code> if
	 *         no member was found
	 */
	public static Language fromFileValue(int id) {
		// Linear scan over 21 constants; values() builds a new array on every call.
		for (final Language l : values()) {
			if (l.fileValue == id) {
				return l;
			}
		}
		// Zero and unlisted values, for example 0x0014 or 0x8002, return null.
		return null;
	}
}
