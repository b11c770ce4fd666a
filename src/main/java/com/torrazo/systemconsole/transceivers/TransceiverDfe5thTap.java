/*
 * Holds a raw integer setting and resolves it, or a text label, to one of seven enum constants
 * from -3 to 3. Each constant overrides toString and toInt, and the static lookups scan values()
 * and throw IllegalArgumentException on no match.
 */
package com.torrazo.systemconsole.transceivers;

public class TransceiverDfe5thTap {
	
	  public enum ETransceiverDfe5thTap {
		  TAP_N3 { public String toString() { return "-3"; } public int toInt() { return -3;  } },
		  TAP_N2 { public String toString() { return "-2"; } public int toInt() { return -2;  } },
		  TAP_N1 { public String toString() { return "-1"; } public int toInt() { return -1;  } },
		  TAP_0  { public String toString() { return "0";  } public int toInt() { return 0;   } },
		  TAP_1  { public String toString() { return "1";  } public int toInt() { return 1;   } },
		  TAP_2  { public String toString() { return "2";  } public int toInt() { return 2;   } },
		  TAP_3  { public String toString() { return "3";  } public int toInt() { return 3;   } };

		  public abstract int toInt();
	  }
	  private int            m_int_value;
	
	  /**
	   * The stored int is checked only here, so new TransceiverDfe5thTap(4).getValue() throws
	   * because the range stops at 3.
	   */
	  public ETransceiverDfe5thTap getValue() throws IllegalArgumentException {
		return valueOf(m_int_value);
	  }
	  
	  /**
	   * Convert string into ETransceiverDfe5thTap
	   */
	  static public ETransceiverDfe5thTap valueOf(String str_val) throws IllegalArgumentException {
		  // Compares labels such as "2", not constant names such as "TAP_2", and a null argument
		  // throws NullPointerException.
		  for (ETransceiverDfe5thTap tap: ETransceiverDfe5thTap.values() ) {
				if (str_val.equals(tap.toString())) {
					return tap;
				}
		  }
		  throw new IllegalArgumentException("Illegal value: " + str_val);
	  }
	  
	  /**
	   * Convert integer into ETransceiverDfe5thTap
	   */
	  static public ETransceiverDfe5thTap valueOf(int int_val) throws IllegalArgumentException {
		  for (ETransceiverDfe5thTap tap: ETransceiverDfe5thTap.values() ) {
				if (int_val == tap.toInt()) {
					return tap;
				}
		  }
		  throw new IllegalArgumentException("Illegal value: " + int_val);
	  }
	  
	  /**
	   * Any int is accepted and stored unchecked.
	   */
	  public TransceiverDfe5thTap(int value) {
		 this.m_int_value = value;
	  }

}
