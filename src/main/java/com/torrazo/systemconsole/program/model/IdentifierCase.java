package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the identifier case of a program entity as
 * encoded in the debugging information.
 */
public enum IdentifierCase {

	DW_ID_case_sensitive(0x00),

	DW_ID_up_case(0x01),

	DW_ID_down_case(0x02),

	DW_ID_case_insensitive(0x03);

	/**
	 * Numbering starts at 0x00, so a zero read from the file maps to DW_ID_case_sensitive instead
	 * of null.
	 */
	private final int fileValue;

	private IdentifierCase(int value) {
		this.fileValue = value;
	}

	public int getFileValue() {
		return this.fileValue;
	}

	/**
	 * Get a member whose file value equals the provided id.
	 * 
	 * @param id
	 *            The id to look up
	 * @return The {@link IdentifierCase} that matches or returns
	 *         <code>null</code> if no member was found
	 */
	public static IdentifierCase fromFileValue(int id) {
		for (final IdentifierCase i : values()) {
			if (id == i.fileValue) {
				return i;
			}
		}
		// Values above 0x03, and negative values, return null.
		return null;
	}
}
