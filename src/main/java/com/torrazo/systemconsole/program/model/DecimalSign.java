package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the sign representation of a decimal type as
 * encoded in the debugging information.
 */
public enum DecimalSign {

	DW_DS_unsigned(0x01),
    
    DW_DS_leading_overpunch(0x02),
    
    DW_DS_trailing_overpunch(0x03),
    
    DW_DS_leading_separate(0x04),
    
    DW_DS_trailing_separate(0x05);

	/**
	 * Encoded value from the file. Constants are numbered 0x01 to 0x05 with no gaps.
	 */
	private final int fileValue;

	private DecimalSign(int id) {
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
	 * @return The {@link DecimalSign} that matches or returns
	 *         <code>null</code> if no member was found
	 */
	public static DecimalSign fromFileValue(int id) {
		for (final DecimalSign d : values()) {
			if (d.fileValue == id) {
				return d;
			}
		}
		// Zero and anything above 0x05 yield null, so callers must check.
		return null;
	}
}
