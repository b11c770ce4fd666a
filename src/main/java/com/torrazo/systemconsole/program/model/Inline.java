package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the inlining option for a subprogram as encoded
 * in the debugging information.
 */
public enum Inline {

	/**
	 * The subprogram is neither declared inline nor inlined.
	 */
	DW_INL_not_inlined(0x00),

	/**
	 * The subprogram is not declared inline but is inlined.
	 */
	DW_INL_inlined(0x01),

	/**
	 * The subprogram is declared inline but is not inlined.
	 */
	DW_INL_declared_not_inlined(0x02),

	/**
	 * The subprogram is declared inline and is inlined.
	 */
	DW_INL_declared_inlined(0x03);

	/**
	 * Encoded value from the file. 0x00 is valid and maps to DW_INL_not_inlined, so zero never
	 * produces null here.
	 */
	private final int fileValue;

	private Inline(int id) {
		this.fileValue = id;
	}

	public int getFileValue() {
		return this.fileValue;
	}

	/**
	 * Get a member whose file value equals the provided id.
	 * 
	 * @param id
	 *            The id to look up
	 * @return The {@link Inline} that matches or returns <code>null</code> if no
	 *         member was found
	 */
	public static Inline fromFileValue(int id) {
		for (final Inline i : values()) {
			if (i.fileValue == id) {
				return i;
			}
		}
		// Any value outside 0x00 to 0x03 reaches this point, and callers must handle the null.
		return null;
	}
}
