/*
 * Maps a raw integer pattern code to one of the named data patterns; each enum constant carries
 * its code and a lowercase name. getPattern scans the constants and returns the one whose code
 * equals the stored value, or null if none matches.
 */
package com.torrazo.systemconsole.transceivers;

public class DataPattern {

	public enum EDataPattern {
		PRBS7(1) {

			@Override
			public String getName() {
				return "prbs7";
			}

		},
		PRBS15(2) {

			@Override
			public String getName() {
				return "prbs15";
			}
			
		},
		PRBS23(4) {

			@Override
			public String getName() {
				return "prbs23";
			}
			
		},
		PRBS31(8) {

			@Override
			public String getName() {
				return "prbs31";
			}
			
		},
		HighFrequency(16) {

			@Override
			public String getName() {
				return "high_frequency";
			}
			
		},
		LowFrequency(32) {
			
			@Override
			public String getName() {
				return "low_frequency";
			}
			
		},
		Bypass(256) {

			@Override
			public String getName() {
				return "bypass";
			}
			
		};
		
		int pattern;

		private EDataPattern(int pattern) {
			this.pattern = pattern;
		}
		
		public int getPattern() {
			return pattern;
		}
		
		public abstract String getName();
	}

	private int pattern;
	
	public DataPattern(int pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * Each code is a single bit (1, 2, 4, 8, 16, 32, 256), but matching is by equality, so a
	 * combined value such as 3 returns null.
	 */
	public EDataPattern getPattern() {
		for (EDataPattern p: EDataPattern.values())
			if (pattern == p.getPattern())
				return p;
		return null;
	}
	
}
