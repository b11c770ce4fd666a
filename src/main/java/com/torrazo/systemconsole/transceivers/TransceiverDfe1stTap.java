/*
 * Wraps a raw first-tap DFE setting as an int and converts it on demand to ETransceiverDfe1stTap,
 * whose constants each carry a display string and an int code. The constructor stores any int.
 * getValue passes it through valueOf(int), while valueOf(String) goes the other way from user
 * text, so either form leads to the same constant.
 */
package com.torrazo.systemconsole.transceivers;

public class TransceiverDfe1stTap {

	/**
	 * Stored unchecked by the constructor; only getValue maps it to a constant.
	 */
	private int m_int_value;

	/**
	 * Negative codes -1 to -4 stand for Off, Manual, Continuous adaptation and Triggered
	 * adaptation, while 0 to 15 are literal tap settings, so both kinds share one int space
	 * without overlap.
	 */
	public static enum ETransceiverDfe1stTap {
		TAP_OFF {
			@Override
			public String toString() {
				return "Off";
			}

			@Override
			public int toInt() {
				return -1;
			}
		},
		TAP_MANUAL {
			@Override
			public String toString() {
				return "Manual";
			}

			@Override
			public int toInt() {
				return -2;
			}
		},
		TAP_ADAPT {
			@Override
			public String toString() {
				return "Continuous adaptation";
			}

			@Override
			public int toInt() {
				return -3;
			}
		},
		TAP_ONE_TIME {
			@Override
			public String toString() {
				return "Triggered adaptation";
			}

			@Override
			public int toInt() {
				return -4;
			}
		},
		TAP_0 {
			@Override
			public String toString() {
				return "0";
			}

			@Override
			public int toInt() {
				return 0;
			}
		},
		TAP_1 {
			@Override
			public String toString() {
				return "1";
			}

			@Override
			public int toInt() {
				return 1;
			}
		},
		TAP_2 {
			@Override
			public String toString() {
				return "2";
			}

			@Override
			public int toInt() {
				return 2;
			}
		},
		TAP_3 {
			@Override
			public String toString() {
				return "3";
			}

			@Override
			public int toInt() {
				return 3;
			}
		},
		TAP_4 {
			@Override
			public String toString() {
				return "4";
			}

			@Override
			public int toInt() {
				return 4;
			}
		},
		TAP_5 {
			@Override
			public String toString() {
				return "5";
			}

			@Override
			public int toInt() {
				return 5;
			}
		},
		TAP_6 {
			@Override
			public String toString() {
				return "6";
			}

			@Override
			public int toInt() {
				return 6;
			}
		},
		TAP_7 {
			@Override
			public String toString() {
				return "7";
			}

			@Override
			public int toInt() {
				return 7;
			}
		},
		TAP_8 {
			@Override
			public String toString() {
				return "8";
			}

			@Override
			public int toInt() {
				return 8;
			}
		},
		TAP_9 {
			@Override
			public String toString() {
				return "9";
			}

			@Override
			public int toInt() {
				return 9;
			}
		},
		TAP_10 {
			@Override
			public String toString() {
				return "10";
			}

			@Override
			public int toInt() {
				return 10;
			}
		},
		TAP_11 {
			@Override
			public String toString() {
				return "11";
			}

			@Override
			public int toInt() {
				return 11;
			}
		},
		TAP_12 {
			@Override
			public String toString() {
				return "12";
			}

			@Override
			public int toInt() {
				return 12;
			}
		},
		TAP_13 {
			@Override
			public String toString() {
				return "13";
			}

			@Override
			public int toInt() {
				return 13;
			}
		},
		TAP_14 {
			@Override
			public String toString() {
				return "14";
			}

			@Override
			public int toInt() {
				return 14;
			}
		},
		TAP_15 {
			@Override
			public String toString() {
				return "15";
			}

			@Override
			public int toInt() {
				return 15;
			}
		};

		/**
		 * Each constant overrides toInt, and both valueOf lookups rely on these codes and display
		 * strings being unique.
		 */
		abstract public int toInt();

	}

	/**
	 * Converts on each call, so a constructor value such as 16 throws IllegalArgumentException
	 * here rather than at construction.
	 */
	public ETransceiverDfe1stTap getValue() throws IllegalArgumentException {
		return valueOf(m_int_value);
	}

	/**
	 * Matches the display text case-insensitively, not the constant name: "manual" gives
	 * TAP_MANUAL, "TAP_MANUAL" throws IllegalArgumentException, and a null argument throws
	 * NullPointerException from compareToIgnoreCase.
	 */
	public static ETransceiverDfe1stTap valueOf(String str_val) throws IllegalArgumentException {
		for (ETransceiverDfe1stTap dfe_tap : ETransceiverDfe1stTap.values()) {
			if (str_val.compareToIgnoreCase(dfe_tap.toString()) == 0) {
				return dfe_tap;
			}
		}
		throw new IllegalArgumentException("Illegal value: " + str_val);
	}

	/**
	 * Linear scan over all twenty constants; for example -3 returns TAP_ADAPT and -5 throws
	 * IllegalArgumentException.
	 */
	public static ETransceiverDfe1stTap valueOf(int int_val) throws IllegalArgumentException {
		for (ETransceiverDfe1stTap dfe_tap : ETransceiverDfe1stTap.values()) {
			if (int_val == dfe_tap.toInt()) {
				return dfe_tap;
			}
		}
		throw new IllegalArgumentException("Illegal value: " + int_val);
	}

	public TransceiverDfe1stTap(int value) {
		m_int_value = value;
	}
}
