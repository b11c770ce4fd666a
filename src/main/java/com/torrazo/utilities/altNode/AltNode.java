package com.torrazo.utilities.altNode;

import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an XML-like tree: an element with a key (its tag), an optional text value and
 * children, an attribute (key and value), or a comment (value only).
 */
public class AltNode {
	public static final int ELEMENT = 1;
	public static final int ATTRIBUTE = 2;
	public static final int COMMENT = 3;

	private final String key;
	private String value;
	private final int type;
	final List<AltNode> children = new ArrayList<AltNode>();

	public AltNode(String key, String value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void addChild(AltNode child) {
		children.add(child);
	}

	public void addChild(AltNode child, int index) {
		children.add(index, child);
	}

	/** The first child element with that key, or null. */
	public AltNode getChild(String key) {
		AltNode[] found = getChildren(key);
		return found.length == 0 ? null : found[0];
	}

	/** The child elements with that key, in document order. */
	public AltNode[] getChildren(String key) {
		List<AltNode> found = new ArrayList<AltNode>();
		for (AltNode c : children)
			if (c.type == ELEMENT && key.equals(c.key))
				found.add(c);
		return found.toArray(new AltNode[found.size()]);
	}

	/** The value of the attribute, or else of the child element, with that key; null if none. */
	public String getValue(String key) {
		AltNode element = null;
		for (AltNode c : children) {
			if (key.equals(c.key) && c.type == ATTRIBUTE)
				return c.value;
			if (key.equals(c.key) && element == null)
				element = c;
		}
		return element == null ? null : element.value;
	}

	public int getValueInt(String key, int defaultValue) {
		String v = getValue(key);
		return v == null ? defaultValue : AltString.stringToInt(v);
	}

	/** 0 when the value is absent. */
	public long getValueLong(String key) {
		String v = getValue(key);
		return v == null ? 0 : AltString.stringToLong(v);
	}
}
