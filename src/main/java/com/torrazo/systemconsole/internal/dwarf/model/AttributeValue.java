/*
 * Holds one attribute value together with the form it was read in; both are fixed at construction.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.dwarf.Form;
import com.torrazo.systemconsole.dwarf.IAttributeValue;

/**
 * An attribute value as read in its form.
 */
public class AttributeValue implements IAttributeValue {
	private final Form form;
	private final Object value;

	public AttributeValue(Form form, Object value) {
		this.form = form;
		this.value = value;
	}

	public Form getForm() {
		return form;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Prints the form, then the value, for example a form name followed by ":" and a number.
		return form + ":" + value;
	}
}
