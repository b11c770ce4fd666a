package com.torrazo.systemconsole.program.model;

/**
 * Enum representing the different endianity of the program bits.
 */
public enum Endianity {

	/**
	 * Default endianity
	 */
	DW_END_default(0),

	/**
	 * Big endian
	 */
	DW_END_big(0x01),

	/**
	 * Lower bound of the user range
	 */
	DW_END_little(0x02),

	/**
	 * Lower bound of the user range
	 */
	DW_END_lo_user(0x40),

	/**
	 * Upper bound of the user range
	 */
	DW_END_hi_user(0xff);

	/**
	 * Zero is a real value here and maps to DW_END_default rather than to null.
	 */
	private final int fileValue;

	private Endianity(int value) {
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
	 * @return The {@link Endianity} that matches or returns <code>null</code>
	 *         if no member was found
	 */
	public static Endianity getEndianity(int id) {
		// Only the exact bounds 0x40 and 0xff match. Any other user-range value, such as 0x41,
		// returns null.
		for (final Endianity e : values()) {
			if (e.getFileValue() == id) {
				return e;
			}
		}
		return null;
	}
}
