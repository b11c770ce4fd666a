/*
 * Wraps a raw third-tap DFE setting as an int and maps it to ETransceiverDfe3rdTap. Its fifteen
 * constants span -7 to 7, and each uses the signed number as both display text and int code. The
 * constructor does not validate, so an out-of-range value only fails when getValue converts it.
 */
package com.torrazo.systemconsole.transceivers;

public class TransceiverDfe3rdTap {

	/**
	 * Holds whatever the constructor received; range checking is left to getValue.
	 */
	private int m_int_value;

	public static enum ETransceiverDfe3rdTap {
		TAP_N7 {
			@Override
			public String toString() {
				return "-7";
			}

			@Override
			public int toInt() {
				return -7;
			}
		},
		TAP_N6 {
			@Override
			public String toString() {
				return "-6";
			}

			@Override
			public int toInt() {
				return -6;
			}
		},
		TAP_N5 {
			@Override
			public String toString() {
				return "-5";
			}

			@Override
			public int toInt() {
				return -5;
			}
		},
		TAP_N4 {
			@Override
			public String toString() {
				return "-4";
			}

			@Override
			public int toInt() {
				return -4;
			}
		},
		TAP_N3 {
			@Override
			public String toString() {
				return "-3";
			}

			@Override
			public int toInt() {
				return -3;
			}
		},
		TAP_N2 {
			@Override
			public String toString() {
				return "-2";
			}

			@Override
			public int toInt() {
				return -2;
			}
		},
		TAP_N1 {
			@Override
			public String toString() {
				return "-1";
			}

			@Override
			public int toInt() {
				return -1;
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
		};

		/**
		 * Each constant overrides toInt so that it returns the number shown by its toString,
		 * keeping both lookups consistent.
		 */
		abstract public int toInt();

	}

	/**
	 * Runs valueOf(int) on each call: a stored 7 gives TAP_7, and a stored -8 throws
	 * IllegalArgumentException.
	 */
	public ETransceiverDfe3rdTap getValue() throws IllegalArgumentException {
		return valueOf(m_int_value);
	}

	/**
	 * Uses case-sensitive equals on the display text, so "-7" returns TAP_N7, while "07", "+1" or
	 * "TAP_N7" throw IllegalArgumentException, and null throws NullPointerException.
	 */
	public static ETransceiverDfe3rdTap valueOf(String str_val) throws IllegalArgumentException {
		for (ETransceiverDfe3rdTap dfe_tap : ETransceiverDfe3rdTap.values()) {
			if (str_val.equals(dfe_tap.toString())) {
				return dfe_tap;
			}
		}
		throw new IllegalArgumentException("Illegal value: " + str_val);
	}

	/**
	 * Walks the fifteen constants in declaration order, returning the first whose code matches; -1
	 * returns TAP_N1, and 100 throws IllegalArgumentException.
	 */
	public static ETransceiverDfe3rdTap valueOf(int int_val) throws IllegalArgumentException {
		for (ETransceiverDfe3rdTap dfe_tap : ETransceiverDfe3rdTap.values()) {
			if (int_val == dfe_tap.toInt()) {
				return dfe_tap;
			}
		}
		throw new IllegalArgumentException("Illegal value: " + int_val);
	}

	public TransceiverDfe3rdTap(int value) {
		m_int_value = value;
	}
}
