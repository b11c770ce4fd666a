package com.torrazo.systemconsole.transceivers.internal;

/**
 * Bit error rate thresholds written in 1E-Y format. getBer() returns the
 * exponent Y, or -1 for ALL.
 * */
public enum EBitErrorRate {

	/**
	 * Constants run from the highest threshold to the lowest. For example, "1E-6" has exponent 6.
	 */
	ALL("all", -1), ONE_E_MINUS_THREE("1E-3", 3), ONE_E_MINUS_FOUR("1E-4", 4), ONE_E_MINUS_FIVE(
			"1E-5", 5), ONE_E_MINUS_SIX("1E-6", 6), ONE_E_MINUS_SEVEN("1E-7", 7), ONE_E_MINUS_EIGHT(
			"1E-8", 8), ONE_E_MINUS_NINE("1E-9", 9), ONE_E_MINUS_TEN("1E-10", 10), ONE_E_MINUS_ELEVEN(
			"1E-11", 11), ONE_E_MINUS_TWELVE("1E-12", 12);

	final private String name;
	final private Integer ber;

	EBitErrorRate(String name, Integer ber) {
		this.name = name;
		this.ber = ber;
	}

	public int getBer() {
		return ber;
	}

	@Override
	public String toString() {
		return name;
	}

}
