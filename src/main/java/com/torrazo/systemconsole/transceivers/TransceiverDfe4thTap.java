/*
 * Holds a raw integer setting and maps it, or a text label, onto one of fifteen enum constants
 * from -7 to 7. Each constant overrides toString and toInt to supply its label and number. Both
 * static valueOf lookups scan values() in declaration order and throw IllegalArgumentException
 * when nothing matches. The constructor stores any int, so an out-of-range value only fails when
 * getValue is called.
 */
package com.torrazo.systemconsole.transceivers;

public class TransceiverDfe4thTap {
	
	  public enum ETransceiverDfe4thTap {
		  TAP_N7 { public String toString() { return "-7"; } public int toInt() { return -7;  } },
		  TAP_N6 { public String toString() { return "-6"; } public int toInt() { return -6;  } },
		  TAP_N5 { public String toString() { return "-5"; } public int toInt() { return -5;  } },
		  TAP_N4 { public String toString() { return "-4"; } public int toInt() { return -4;  } },
		  TAP_N3 { public String toString() { return "-3"; } public int toInt() { return -3;  } },
		  TAP_N2 { public String toString() { return "-2"; } public int toInt() { return -2;  } },
		  TAP_N1 { public String toString() { return "-1"; } public int toInt() { return -1;  } },
		  TAP_0  { public String toString() { return "0";  } public int toInt() { return 0;   } },
		  TAP_1  { public String toString() { return "1";  } public int toInt() { return 1;   } },
		  TAP_2  { public String toString() { return "2";  } public int toInt() { return 2;   } },
		  TAP_3  { public String toString() { return "3";  } public int toInt() { return 3;   } },
		  TAP_4  { public String toString() { return "4";  } public int toInt() { return 4;   } },
		  TAP_5  { public String toString() { return "5";  } public int toInt() { return 5;   } },
		  TAP_6  { public String toString() { return "6";  } public int toInt() { return 6;   } },
		  TAP_7  { public String toString() { return "7";  } public int toInt() { return 7;   } };

		  /**
		   * Every constant overrides this, and it is the number that valueOf(int) and so getValue
		   * compare against.
		   */
		  public abstract int toInt();
	  }
	  private int            m_int_value;
	
	  /**
	   * Resolves the stored int again on each call, so new TransceiverDfe4thTap(8).getValue()
	   * throws because no constant's toInt returns 8.
	   */
	  public ETransceiverDfe4thTap getValue() throws IllegalArgumentException {
		return valueOf(m_int_value);
	  }
	  
	  /**
	   * Convert string into ETransceiverDfe4thTap
	   */
	  static public ETransceiverDfe4thTap valueOf(String str_val) throws IllegalArgumentException {
		  // This matches the label, not the constant name: "-3" gives TAP_N3 while "TAP_N3"
		  // throws. A null str_val throws NullPointerException from the equals call.
		  for (ETransceiverDfe4thTap tap: ETransceiverDfe4thTap.values() ) {
				if (str_val.equals(tap.toString())) {
					return tap;
				}
		  }
		  throw new IllegalArgumentException("Illegal value: " + str_val);
	  }
	  
	  /**
	   * Convert integer into ETransceiverDfe4thTap
	   */
	  static public ETransceiverDfe4thTap valueOf(int int_val) throws IllegalArgumentException {
		  // For example, 0 stops at TAP_0, while -8 passes all fifteen constants and reaches the
		  // throw.
		  for (ETransceiverDfe4thTap tap: ETransceiverDfe4thTap.values() ) {
				if (int_val == tap.toInt()) {
					return tap;
				}
		  }
		  throw new IllegalArgumentException("Illegal value: " + int_val);
	  }
	  
	  /**
	   * No range check happens here; validation is deferred to getValue.
	   */
	  public TransceiverDfe4thTap(int value) {
		 this.m_int_value = value;
	  }

}
