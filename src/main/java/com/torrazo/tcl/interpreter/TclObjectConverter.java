/*
 * Turns Tcl text into the Java type a command argument asks for, and Java results back into Tcl
 * text. convertTclStringToObject tests the target type in order: text types pass through,
 * whole-number types go through number and whole, then come enums, the lazy ITclObject and VarArg
 * wrappers, and lists or sets split by splitList. appendObjectToTclString converts each element
 * through convertObjectToTclString, so nested collections become nested Tcl lists. Failures
 * surface as TclConvertException, or as RuntimeTclError inside the lazy converters.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Converts Tcl strings to the Java types of command arguments, and Java results back to Tcl
 * strings (collections, arrays, maps and byte buffers become Tcl lists).
 */
public class TclObjectConverter {

	/**
	 * Its message is shown to the user as it stands; SimpleTCLInterpreter prefixes it with the
	 * command name.
	 */
	public static class TclConvertException extends Exception {
		public TclConvertException(String message) {
			super(message);
		}
	}

	/** The trailing arguments of a varargs command, as a list and as the raw Tcl text. */
	public static class VarArg implements TclUtilities.ITclObject {
		private final List<String> list;
		private final String raw;

		public VarArg(List<String> list, String raw) {
			this.list = list;
			this.raw = raw;
		}

		public List<String> getList() {
			return list;
		}

		public String getRaw() {
			return raw;
		}

		@Override
		public String toString() {
			return raw;
		}

		/**
		 * Re-parses raw rather than reusing list, so a collection type with one type argument
		 * converts each element. A checked failure becomes RuntimeTclError because this method
		 * declares no checked exception.
		 */
		public Object convert(Class<?> type, Class<?>[] typeArguments) {
			try {
				return ((TclUtilities.ITclObject) new TclObjectConverter().convertTclStringToObject(raw,
						TclUtilities.ITclObject.class)).convert(type, typeArguments);
			} catch (TclConvertException e) {
				throw new RuntimeTclError(e.getMessage());
			}
		}
	}

	/**
	 * Matched by exact class, so a subclass such as ArrayList is not supported.
	 */
	private static final List<Class<?>> SIMPLE_TYPES = Arrays.<Class<?>> asList(String.class, Object.class,
			CharSequence.class, Integer.class, Long.class, Short.class, Byte.class, Boolean.class, Double.class,
			Float.class, BigInteger.class, List.class, Collection.class, Set.class, Iterable.class, VarArg.class,
			TclUtilities.ITclObject.class);

	/**
	 * && binds before ||, so the void and char exclusions apply only to the primitive test.
	 */
	public boolean isTypeSupported(Class<?> type) {
		return type.isPrimitive() && type != void.class && type != char.class || type.isEnum()
				|| SIMPLE_TYPES.contains(type);
	}

	public Object convertTclStringToObject(String s, Class<?> type) throws TclConvertException {
		if (type == String.class || type == Object.class || type == CharSequence.class) {
			return s;
		}
		// NumberFormatException or ArithmeticException from any branch below is reported as one
		// cannot-convert message naming the input and the type.
		try {
			if (type == int.class || type == Integer.class) {
				// int, short and byte use whole, which rejects fractions and values wider than the
				// type; long, double and float only narrow the parsed number.
				return whole(s, 32).intValue();
			} else if (type == long.class || type == Long.class) {
				return number(s).longValue();
			} else if (type == short.class || type == Short.class) {
				return whole(s, 16).shortValue();
			} else if (type == byte.class || type == Byte.class) {
				return whole(s, 8).byteValue();
			} else if (type == double.class || type == Double.class) {
				return number(s).doubleValue();
			} else if (type == float.class || type == Float.class) {
				return number(s).floatValue();
			} else if (type == BigInteger.class) {
				// Anything not a BigInteger is cast to BigDecimal; a fractional value makes
				// toBigIntegerExact throw ArithmeticException.
				Number n = number(s);
				return n instanceof BigInteger ? n : ((BigDecimal) n).toBigIntegerExact();
			} else if (type == boolean.class || type == Boolean.class) {
				return AltString.stringToBoolean(s);
			}
		} catch (RuntimeException e) {
			throw new TclConvertException(String.format(SimpleTclInterpreterMsgs.CANT_CONVERT_ARG.toString(), s,
					type.getSimpleName()));
		}
		// Compares the trimmed text with each constant's name or toString, ignoring case; the
		// first match wins.
		if (type.isEnum()) {
			for (Object c : type.getEnumConstants()) {
				if (((Enum<?>) c).name().equalsIgnoreCase(s.trim()) || c.toString().equalsIgnoreCase(s.trim())) {
					return c;
				}
			}
			throw new TclConvertException(String.format(SimpleTclInterpreterMsgs.CANT_CONVERT_ENUM.toString(), s,
					Arrays.toString(type.getEnumConstants())));
		}
		if (type == TclUtilities.ITclObject.class) {
			// Defers conversion: s is kept and converted only when convert names the target type,
			// splitting it as a Tcl list for a collection with one type argument.
			return new TclUtilities.ITclObject() {
				public Object convert(Class<?> t, Class<?>[] typeArguments) {
					try {
						if (typeArguments != null && typeArguments.length == 1 && Collection.class.isAssignableFrom(t)) {
							List<Object> l = new ArrayList<Object>();
							for (String e : splitList(s)) {
								l.add(convertTclStringToObject(e, typeArguments[0]));
							}
							return l;
						}
						return convertTclStringToObject(s, t);
					} catch (TclConvertException e) {
						throw new RuntimeTclError(e.getMessage());
					}
				}
			};
		}
		if (type == VarArg.class) {
			return new VarArg(splitList(s), s);
		}
		// True for List, Collection and Iterable; Object already returned above.
		if (type.isAssignableFrom(List.class)) {
			return splitList(s);
		}
		// Keeps list order and drops duplicates, so {a b a} gives a, b.
		if (type == Set.class) {
			return new LinkedHashSet<String>(splitList(s));
		}
		throw new TclConvertException(String.format(SimpleTclInterpreterMsgs.CANT_CONVERT_ARG.toString(), s,
				type.getSimpleName()));
	}

	/**
	 * Falls back to BigDecimal of the trimmed text; its NumberFormatException reaches the caller's
	 * catch.
	 */
	private static Number number(String s) {
		try {
			return AltString.stringToBig(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s.trim());
		}
	}

	/**
	 * A whole number that fits the given bits, signed or unsigned: for 32 bits, 0xffffffff gives
	 * -1, while 2.5 and 0x100000000 throw.
	 */
	private static BigInteger whole(String s, int bits) {
		// Passing through BigDecimal makes a fractional value throw. Negative values get one bit
		// fewer: with 32 bits, -2147483649 has bitLength 32 and is rejected.
		BigInteger v = new BigDecimal(number(s).toString()).toBigIntegerExact();
		if (v.bitLength() > (v.signum() < 0 ? bits - 1 : bits)) {
			throw new ArithmeticException();
		}
		return v;
	}

	private static List<String> splitList(String s) throws TclConvertException {
		List<String> l = TclUtilities.splitTclList(s);
		// splitTclList signals a malformed list by returning null.
		if (l == null) {
			throw new TclConvertException(String.format(SimpleTclInterpreterMsgs.LIST_FORMAT_ERROR.toString(), s));
		}
		return l;
	}

	public String convertObjectToTclString(Object object) throws TclConvertException {
		StringBuilder sb = new StringBuilder();
		appendObjectToTclString(sb, object, false);
		return sb.toString();
	}

	/**
	 * Appends the Tcl form of the object. With asWord, the text is quoted so that it reads back as
	 * one word of a script.
	 */
	public void appendObjectToTclString(StringBuilder sb, Object object, boolean asWord) throws TclConvertException {
		String text;
		List<Object> elements = null;
		if (object == null) {
			text = "";
		} else if (object instanceof Boolean) {
			text = ((Boolean) object) ? "1" : "0";
		} else if (object instanceof Enum) {
			// name rather than toString, so the enum lookup finds it again.
			text = ((Enum<?>) object).name();
		} else if (object instanceof Collection) {
			elements = new ArrayList<Object>((Collection<?>) object);
			text = null;
		} else if (object instanceof Map) {
			// A map flattens to key, value, key, value in its iteration order.
			elements = new ArrayList<Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
				elements.add(e.getKey());
				elements.add(e.getValue());
			}
			text = null;
		} else if (object instanceof ByteBuffer) {
			// duplicate leaves the caller's position untouched; bytes 10 and 255 give 0x0a 0xff.
			ByteBuffer b = ((ByteBuffer) object).duplicate();
			elements = new ArrayList<Object>();
			while (b.hasRemaining()) {
				elements.add(String.format("0x%02x", b.get() & 0xFF));
			}
			text = null;
		} else if (object.getClass().isArray()) {
			elements = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(object); i++) {
				elements.add(Array.get(object, i));
			}
			text = null;
		} else {
			text = object.toString();
		}
		try {
			// Each element is appended as one list element, so TclList quotes elements that hold
			// spaces. The list is then reset so asWord can wrap the whole text as a single word.
			TclObject list = TclList.newInstance();
			if (elements != null) {
				for (Object e : elements) {
					TclList.append(null, list, TclString.newInstance(convertObjectToTclString(e)));
				}
				text = list.toString();
				list = TclList.newInstance();
			}
			if (asWord) {
				// A one-element list reads back as one word, so a b becomes {a b}.
				TclList.append(null, list, TclString.newInstance(text));
				text = list.toString();
			}
		} catch (TclException e) {
			throw new TclConvertException(e.getMessage());
		}
		sb.append(text);
	}
}
