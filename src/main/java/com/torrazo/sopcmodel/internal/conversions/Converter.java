/*
 * Converts values between String and a fixed set of types: boolean, int, long, float and double in
 * primitive or boxed form, and List as words separated by white space. convert first checks
 * canConvert, which requires String on one side, and throws IllegalArgumentException otherwise.
 * The shared instance from getBasicConverter holds no state that changes between calls.
 */
package com.torrazo.sopcmodel.internal.conversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts values between String and the basic value types (boolean, int, long, float, double and
 * their boxes), and lists of strings (words separated by white space).
 */
public class Converter {

    /**
     * box() looks up this map so that a primitive type and its box take the same branch. isBasic
     * checks the boxed type against the values, so int.class and Integer.class both count.
     */
    private static final Map<Class<?>, Class<?>> BOXES = new HashMap<Class<?>, Class<?>>();
    static {
        BOXES.put(boolean.class, Boolean.class);
        BOXES.put(int.class, Integer.class);
        BOXES.put(long.class, Long.class);
        BOXES.put(float.class, Float.class);
        BOXES.put(double.class, Double.class);
    }

    private static final Converter BASIC = new Converter();

    public static Converter getBasicConverter() {
        return BASIC;
    }

    private static Class<?> box(Class<?> type) {
        Class<?> boxed = BOXES.get(type);
        return boxed != null ? boxed : type;
    }

    private static boolean isBasic(Class<?> type) {
        // Only List.class itself matches; a list class such as ArrayList.class is not basic.
        return type == String.class || type == List.class || BOXES.containsValue(box(type));
    }

    public boolean canConvert(Class<?> from, Class<?> to) {
        // For example, canConvert(String.class, int.class) is true, but canConvert(Integer.class,
        // Long.class) is false because neither side is String.
        return (from == String.class && isBasic(to)) || (to == String.class && isBasic(from));
    }

    /**
     * A null value converts to null.
     */
    @SuppressWarnings("unchecked")
    public Object convert(Object value, Class<?> from, Class<?> to) {
        if (!canConvert(from, to)) {
            throw new IllegalArgumentException("can't convert " + from.getName() + " to " + to.getName());
        }
        if (value == null) {
            return null;
        }
        if (to == String.class) {
            // A List is joined with single spaces: [a, b] gives "a b".
            return value instanceof List ? String.join(" ", (List<String>) value) : String.valueOf(value);
        }
        // Trimming lets " 12 " parse as 12.
        String text = value.toString().trim();
        if (to == List.class) {
            // Splits on runs of white space: " a  b " gives [a, b]. Empty text gives an empty list
            // rather than a list holding one empty word.
            return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split("\\s+")));
        }
        Class<?> target = box(to);
        if (target == Boolean.class) {
            // Boolean.valueOf is true only for "true" in any case; all other text gives false
            // without an error.
            return Boolean.valueOf(text);
        } else if (target == Integer.class) {
            // decode accepts a sign and hex or octal prefixes, so "0x10" gives 16 and "010" gives
            // 8. Malformed text throws NumberFormatException.
            return Integer.decode(text);
        } else if (target == Long.class) {
            return Long.decode(text);
        } else if (target == Float.class) {
            return Float.valueOf(text);
        } else if (target == Double.class) {
            return Double.valueOf(text);
        }
        return value.toString();
    }
}
