package com.torrazo.nios2.isa;

/**
 * Utility methods to bridge the gap between unsigned 32-bit integer values and 64-bit Java signed
 * <tt>long</tt>s.
 * <p>
 * Since <tt>long</tt> is a 64-bit type, it suffices to represent arithmetic calculations on unsigned 32-bit types without
 * overflow concerns if the result value, at the end of the calculation, is well-defined by the arithmetic operations in
 * the modulo 2<sup>32</sup> ring. This is true when the calculation's final value is truncated to the least 32 bits
 * of its two's-complement representation, or equivalently, its unsigned 32-bit representation.
 * 
 */
public class Unsigned32 {

  /**
   * Only static helpers; no instances.
   */
  private Unsigned32() {
  };

  /**
   * Convert an unsigned 32-bit integer value, expressed as a Java signed 32-bit <tt>int</tt>, to an equivalent Java signed
   * <tt>long</tt>.
   * 
   * @param value
   *          a <tt>int</tt> holding an unsigned 32-bit value, to be converted to a Java signed <tt>long</tt>.
   * @return the Java signed <tt>long</tt> representing the unsigned 32-bit value supplied.
   */
  public static long toLong(int value) {
    // Negative ints are values of 2^31 and above, e.g. -1 gives 0x100000000 - 1 = 0xFFFFFFFF
    // (4294967295); the result is always in [0, 2^32-1].
    return (value < 0) ? 0x100000000L + value : value;
  }

  /**
   * Convert long value to an equivalent unsigned 32-bit integer value, expressed as a Java signed 32-bit <tt>int</tt>.
   * Long values outside the Unsigned 32-bit range cannot be converted, and cause this method to throw
   * <tt>IllegalArgumentException</tt>.
   * 
   * @param value
   *          a Java signed <tt>long</tt> in the range [0 &hellip; 2<sup>32</sup>-1]
   * @return the unsigned 32-bit value (as a 32-bit <tt>int</tt>) corresponding to the input <tt>long</tt> value.
   */
  public static int toInt(long value) {
    // Values from 0x80000000 up map to negative ints, e.g. 0xFFFFFFFF gives -(0x100000000 -
    // 0xFFFFFFFF) = -1 and 0x80000000 gives Integer.MIN_VALUE.
    if (value < 0 || value > 0xFFFFFFFFL)
      throw new IllegalArgumentException("Attempt to convert long value 0x"
          + Long.toHexString(value) + " to an unsigned 32-bit value");
    else if (value < 0x80000000L)
      return (int) value;
    else
      return (int) -(0x100000000L - value);
  }

  /**
   * Convert String describing an unsigned 32-bit integer value to an equivalent unsigned 32-bit value stored in a Java
   * signed 32-bit <tt>int</tt>.
   * 
   * @return the unsigned 32-bit integer value represented by the input string.
   * @throws NumberFormatException if the String cannot be parsed as a number.
   * @throws IllegalArgumentException if the parsed value is outside the unsigned 32-bit range.
   */
  public static int decode(String value) {
    // Long.decode accepts a sign and "0x", "#" or leading-zero octal forms; "-1" decodes, but
    // toInt then rejects it as out of range.
    return toInt(Long.decode(value));
  }

  /**
   * Convert a Java signed <tt>int</tt> holding a value representable in 32 bits to a lowercase 8-digit 32-bit hex number
   * with the prefix "0x", e.g. "0x1234abcd".
   * 
   * @param value
   *          a Java signed <tt>int</tt> holding an unsigned 32-bit value.
   * @return A zero-padded 8-digit lowercase hex String representation of the <tt>int</tt> value.
   */
  public static String toHex(int value) {
    // Examples: toHex(-1) gives "0xffffffff" and toHex(255) gives "0x000000ff".
    return "0x" + toHexString(value, 8);
  }

  // Utilities to generate zero-padded hexstrings.
  private static String toHexString(int num, int length) {
    // An int never yields more than 8 hex digits, so with length 8 nothing is cut; shorter lengths
    // keep only the lowest digits.
    String hs = Integer.toHexString(num);
    if (hs.length() > length) {
      return hs.substring(hs.length() - length, hs.length());
    } else {
      return padString(hs, '0', length);
    }

  }

  /**
   * Pads on the left; a string already at least length long is returned unchanged.
   */
  private static String padString(String string, char padChar, int length) {
    StringBuffer b = new StringBuffer();
    for (int i = string.length(); i < length; i++) {
      b.append(padChar);
    }
    return b.toString() + string;
  }
}
