package com.torrazo.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Tcl list splitting and quoting, following the Tcl parsing rules for braces, quotes and
 * backslashes.
 */
public class TclUtilities {
	/** A Tcl command argument, converted on demand to a Java type. */
	public interface ITclObject {
		/** Converts to type; typeArguments gives the element types of a generic type such as List. */
		Object convert(Class<?> type, Class<?>[] typeArguments);
	}

	/** The elements of a Tcl list, or null for null or a malformed list. */
	public static List<String> splitTclList(String list) {
		if (list == null)
			return null;
		List<String> result = new ArrayList<String>();
		int n = list.length();
		int i = 0;
		while (true) {
			while (i < n && Character.isWhitespace(list.charAt(i)))
				i++;
			if (i >= n)
				return result;
			StringBuilder element = new StringBuilder();
			char c = list.charAt(i);
			if (c == '{') {
				int end = braceEnd(list, i);
				if (end < 0)
					return null;
				element.append(list, i + 1, end);
				i = end + 1;
			} else if (c == '"') {
				i++;
				while (i < n && list.charAt(i) != '"')
					i = backslash(list, i, element);
				if (i >= n)
					return null;
				i++;
			} else {
				while (i < n && !Character.isWhitespace(list.charAt(i)))
					i = backslash(list, i, element);
			}
			if (i < n && !Character.isWhitespace(list.charAt(i)))
				return null;
			result.add(element.toString());
		}
	}

	/** Index of the brace closing the one at start, or -1. */
	private static int braceEnd(String s, int start) {
		int depth = 0;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				return i;
		}
		return -1;
	}

	/** Appends the character at i, or the backslash sequence starting there; returns the next index. */
	private static int backslash(String s, int i, StringBuilder out) {
		char c = s.charAt(i);
		if (c != '\\' || i + 1 >= s.length()) {
			out.append(c);
			return i + 1;
		}
		c = s.charAt(++i);
		int next = i + 1;
		switch (c) {
		case 'a': out.append('\u0007'); break;
		case 'b': out.append('\b'); break;
		case 'f': out.append('\f'); break;
		case 'n': out.append('\n'); break;
		case 'r': out.append('\r'); break;
		case 't': out.append('\t'); break;
		case 'v': out.append('\u000b'); break;
		case '\n':
			while (next < s.length() && (s.charAt(next) == ' ' || s.charAt(next) == '\t'))
				next++;
			out.append(' ');
			break;
		case 'x':
		case 'u':
			int max = c == 'x' ? 2 : 4;
			while (next < s.length() && next - i <= max && Character.digit(s.charAt(next), 16) >= 0)
				next++;
			if (next == i + 1)
				out.append(c);
			else
				out.append((char) Integer.parseInt(s.substring(i + 1, next), 16));
			break;
		default:
			if (c >= '0' && c <= '7') {
				while (next < s.length() && next - i < 3 && s.charAt(next) >= '0' && s.charAt(next) <= '7')
					next++;
				out.append((char) Integer.parseInt(s.substring(i, next), 8));
			} else {
				out.append(c);
			}
		}
		return next;
	}

	/** Whether the braces of s balance, so that "{" + s + "}" is one Tcl word. */
	private static boolean bracesBalance(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '{')
				depth++;
			else if (c == '}' && --depth < 0)
				return false;
		}
		return depth == 0;
	}

	/** The script, if it can be placed between braces unchanged; otherwise null. */
	public static String makeSafeForBraces(String script) {
		return bracesBalance(script) ? script : null;
	}

	/** A Tcl word that reads back as exactly s. */
	public static String tclQuote(String s) {
		if (s.isEmpty())
			return "{}";
		if (s.indexOf('\\') < 0 && bracesBalance(s))
			return "{" + s + "}";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else {
				if (" ;$[]{}\\\"".indexOf(c) >= 0)
					sb.append('\\');
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
