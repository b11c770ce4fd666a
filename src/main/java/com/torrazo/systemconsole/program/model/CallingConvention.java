package com.torrazo.systemconsole.program.model;

/**
 * Type-safe enum representing the calling convention of a subprogram as
 * encoded in the debugging information.
 */
public enum CallingConvention {

	/**
	 * The subprogram uses the normal calling convention.
	 */
	DW_CC_normal(0x01),
	/**
	 * The subprogram is the program entry point.
	 */
	DW_CC_program(0x02),
	/**
	 * The subprogram cannot be called with the normal calling convention.
	 */
	DW_CC_nocall(0x03);

	/**
	 * Encoded value as stored in the file. Keep it unique, since the lookup returns the first
	 * constant in declaration order.
	 */
	private final int fileValue;

	private CallingConvention(int id) {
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
	 * @return The {@link CallingConvention} that matches or returns
	 *         <code>null</code> if no member was found
	 */
	public static CallingConvention fromFileValue(int id) {
		for (final CallingConvention cc : values()) {
			if (cc.fileValue == id) {
				return cc;
			}
		}
		// Zero and values above 0x03 are unmapped and yield null.
		return null;
	}
}
