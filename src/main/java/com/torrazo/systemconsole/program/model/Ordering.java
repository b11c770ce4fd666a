package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the element ordering of an array type as
 * encoded in the debugging information.
 */
public enum Ordering {

	/**
	 * Row major order
	 */
	DW_ORD_row_major(0x0),

	/**
	 * Column major order
	 */
	DW_ORD_col_major(0x1);

	/**
	 * Only 0 and 1 are encoded, so zero maps to DW_ORD_row_major.
	 */
	private final int fileValue;

	private Ordering(int value) {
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
	 * @return The {@link Ordering} that matches or returns <code>null</code> if no
	 *         member was found
	 */
	public static Ordering fromFileValue(int id) {
		for (final Ordering a : values()) {
			if (id == a.fileValue) {
				return a;
			}
		}
		// Any other value, including negative ones, returns null.
		return null;
	}
}
