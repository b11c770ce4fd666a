/*
 * Describes one monitor register at a byte offset, holding a single field that covers bits 0 to
 * 31.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.core.services.ISlaveField;
import com.torrazo.systemconsole.core.services.ISlaveRegister;

import java.util.ArrayList;
import java.util.List;

public class AlteraSlaveRegister implements ISlaveRegister {
	private int offset;
	private String name;
	private List<ISlaveField> fields;

	public AlteraSlaveRegister(String name, int offset) {
		// The default field name is the register name with a "__" prefix, so "xfers_read" gets the
		// field "__xfers_read".
		this(name, "__" + name, offset);
	}

	public AlteraSlaveRegister(String name, String fieldName, int offset) {
		this.offset = offset;
		this.name = name;
		fields = new ArrayList<ISlaveField>();
		fields.add(new AlteraSlaveField(fieldName, 0, 32));
	}

	public String getName() {
		return name;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public List<ISlaveField> getFields() {
		// Returns the internal list itself, so changes made by callers change this register.
		return fields;
	}

	@Override
	public boolean isVisible() {
		return true;
	}
}
