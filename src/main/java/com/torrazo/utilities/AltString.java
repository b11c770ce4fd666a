package com.torrazo.utilities;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * String tests and conversions. Integers are decimal or 0x hexadecimal, with an optional sign.
 */
public class AltString {
	private static final Pattern INTEGER = Pattern.compile("[+-]?(0[xX][0-9a-fA-F]+|[0-9]+)");

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean stringIsBigInt(String s) {
		return s != null && INTEGER.matcher(s.trim()).matches();
	}

	public static boolean stringIsInt(String s) {
		return stringIsBigInt(s);
	}

	/** Throws NumberFormatException for text that is not an integer. */
	public static BigInteger stringToBig(String s) {
		String t = s.trim();
		boolean negative = t.startsWith("-");
		if (negative || t.startsWith("+"))
			t = t.substring(1);
		BigInteger v = t.startsWith("0x") || t.startsWith("0X") ? new BigInteger(t.substring(2), 16) : new BigInteger(t);
		return negative ? v.negate() : v;
	}

	/** Text that is not an integer gives 0; values wider than 32 bits keep their low 32 bits. */
	public static int stringToInt(String s) {
		return stringIsBigInt(s) ? stringToBig(s).intValue() : 0;
	}

	public static long stringToLong(String s) {
		return stringToBig(s).longValue();
	}

	public static double stringToDouble(String s) {
		return Double.parseDouble(s.trim());
	}

	/** Tcl booleans: true/yes/on, false/no/off, or an integer (non-zero is true); null is false. */
	public static boolean stringToBoolean(String s) {
		if (s == null)
			return false;
		String t = s.trim().toLowerCase();
		if (t.equals("true") || t.equals("yes") || t.equals("on"))
			return true;
		if (t.equals("false") || t.equals("no") || t.equals("off"))
			return false;
		if (stringIsBigInt(t))
			return stringToBig(t).signum() != 0;
		throw new IllegalArgumentException("expected boolean value but got \"" + s + "\"");
	}

	public static String join(Iterable<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (Object item : items) {
			sb.append(sep).append(item);
			sep = separator;
		}
		return sb.toString();
	}

	public static String join(Object[] items, String separator) {
		return join(Arrays.asList(items), separator);
	}

	public static String join(String separator, Object[] items) {
		return join(Arrays.asList(items), separator);
	}

	public static String plural(int count, String singular, String plural) {
		return count == 1 ? singular : plural;
	}

	public static String dateTime() {
		return new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss").format(new Date());
	}
}
