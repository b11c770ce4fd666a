/*
 * Holds one named bit field of a register. A null name becomes "count", and offset and width are
 * stored as given without checks.
 */
package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.core.services.ISlaveField;

public class AlteraSlaveField implements ISlaveField {
	private String name;
	private int offset, width;

	public AlteraSlaveField(String name, int offset, int width) {
		if (name == null) {
			this.name = "count";
		} else {
			this.name = name;
		}
		this.offset = offset;
		this.width = width;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getWidth() {
		return width;
	}

}
