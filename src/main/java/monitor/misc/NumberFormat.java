package monitor.misc;

/**
 * Radix, signedness and prefix used to show and parse numbers.
 */
public enum NumberFormat {
	UNSIGNED_HEXADECIMAL(16, false, "0x", "Hexadecimal"),
	SIGNED_DECIMAL(10, true, "", "Signed decimal"),
	UNSIGNED_DECIMAL(10, false, "", "Unsigned decimal"),
	UNSIGNED_OCTAL(8, false, "0", "Octal"),
	UNSIGNED_BINARY(2, false, "0b", "Binary");

	private final int radix;
	private final boolean signed;
	private final String prefix;
	private final String title;

	private NumberFormat(int radix, boolean signed, String prefix, String title) {
		this.radix = radix;
		this.signed = signed;
		this.prefix = prefix;
		this.title = title;
	}

	public int getRadix() {
		return radix;
	}

	public boolean isSigned() {
		return signed;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		return title;
	}

	/** Returns the format with the given radix and signedness, or null if there is none. */
	public static NumberFormat fromParameters(int radix, boolean signed) {
		for (NumberFormat nf : values())
			if (nf.radix == radix && nf.signed == signed)
				return nf;
		return null;
	}
}
