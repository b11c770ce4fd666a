/*
 * Maps between AltNode trees and plain objects by reflection over fields marked with the attribute
 * or element annotations. Reading creates the object through its no-argument constructor and fills
 * the marked fields. Attributes are converted from text, lists get one item per child with the
 * element name, and single elements are converted or read recursively. Writing does the reverse:
 * the root is named after the class's simple name, each attribute becomes an attribute node, each
 * list item becomes its own child, and nested objects recurse.
 */
package smirnoff;

import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts between AltNode trees and plain classes whose fields carry the XML annotations of this
 * package. Fields of superclasses come first; a list field is never left null.
 */
public class Smirnoff {

	/**
	 * Fields absent from the node keep whatever the constructor set; reflective failures surface
	 * as IllegalArgumentException naming the class.
	 */
	public static <T> T altNodeToStruct(AltNode node, Class<T> clazz) {
		try {
			T struct = clazz.getDeclaredConstructor().newInstance();
			for (Field f : fields(clazz)) {
				XMLAttributeName attr = f.getAnnotation(XMLAttributeName.class);
				XMLElementName elem = f.getAnnotation(XMLElementName.class);
				XMLElementListType listType = f.getAnnotation(XMLElementListType.class);
				if (attr != null) {
					String v = node.getValue(attr.value());
					if (v != null)
						f.set(struct, fromString(v, f.getType()));
				} else if (listType != null) {
					List<Object> items = new ArrayList<Object>();
					for (AltNode child : node.getChildren(elem.value()))
						items.add(fromNode(child, listType.value()));
					f.set(struct, items);
				} else if (elem != null) {
					AltNode child = node.getChild(elem.value());
					if (child != null)
						f.set(struct, fromNode(child, f.getType()));
				}
			}
			return struct;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot build " + clazz.getName(), e);
		}
	}

	public static AltNode structToAltNode(Object struct) {
		return toNode(struct.getClass().getSimpleName(), struct);
	}

	private static AltNode toNode(String name, Object struct) {
		// A scalar becomes a leaf element holding its toString; for example an Integer 5 written
		// under the name "n" gives element n with value "5".
		if (isScalar(struct.getClass()))
			return new AltNode(name, struct.toString(), AltNode.ELEMENT);
		AltNode node = new AltNode(name, null, AltNode.ELEMENT);
		try {
			for (Field f : fields(struct.getClass())) {
				Object v = f.get(struct);
				XMLAttributeName attr = f.getAnnotation(XMLAttributeName.class);
				XMLElementName elem = f.getAnnotation(XMLElementName.class);
				// Null values and unannotated fields produce no node at all.
				if (v == null || (attr == null && elem == null))
					continue;
				if (attr != null)
					node.addChild(new AltNode(attr.value(), v.toString(), AltNode.ATTRIBUTE));
				else if (v instanceof List)
					for (Object item : (List<?>) v)
						node.addChild(toNode(elem.value(), item));
				else
					node.addChild(toNode(elem.value(), v));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return node;
	}

	private static Object fromNode(AltNode node, Class<?> type) {
		if (isScalar(type))
			return node.getValue() == null ? (type.isPrimitive() ? fromString("0", type) : null) : fromString(node.getValue(), type);
		return altNodeToStruct(node, type);
	}

	private static boolean isScalar(Class<?> type) {
		return type.isPrimitive() || type == String.class || type == Boolean.class || type.isEnum()
				|| Number.class.isAssignableFrom(type);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromString(String v, Class<?> type) {
		// Text is parsed with the AltString helpers; enums need the exact constant name, and any
		// type not listed here throws.
		if (type == String.class)
			return v;
		if (type == boolean.class || type == Boolean.class)
			return AltString.stringToBoolean(v);
		if (type == int.class || type == Integer.class)
			return AltString.stringToInt(v);
		if (type == long.class || type == Long.class)
			return AltString.stringToLong(v);
		if (type == double.class || type == Double.class)
			return AltString.stringToDouble(v);
		if (type == BigInteger.class)
			return AltString.stringToBig(v);
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, v);
		throw new IllegalArgumentException("No conversion to " + type.getName());
	}

	/** Annotated instance fields, superclass fields first. */
	private static List<Field> fields(Class<?> clazz) {
		// Recursion climbs the superclass chain first and ends at Object, so inherited fields come
		// before declared ones; setAccessible lets private fields be read and written.
		List<Field> result = new ArrayList<Field>();
		if (clazz.getSuperclass() != null)
			result.addAll(fields(clazz.getSuperclass()));
		for (Field f : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			if (f.getAnnotation(XMLAttributeName.class) != null || f.getAnnotation(XMLElementName.class) != null) {
				f.setAccessible(true);
				result.add(f);
			}
		}
		return result;
	}
}
