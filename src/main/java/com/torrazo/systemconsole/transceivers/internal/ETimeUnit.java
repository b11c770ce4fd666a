package com.torrazo.systemconsole.transceivers.internal;

/**
 * Units of the run length time limit, shown in the unit combo boxes.
 */
public enum ETimeUnit {
	SECONDS("seconds", 1), MINUTES("minutes", 60), HOURS("hours", 3600);

	private final String label;
	private final int seconds;

	ETimeUnit(String label, int seconds) {
		this.label = label;
		this.seconds = seconds;
	}

	/** Whole seconds of the given amount of this unit; the fraction is dropped. */
	public int convertToSeconds(double amount) {
		return (int) (amount * seconds);
	}

	@Override
	public String toString() {
		return label;
	}
}
