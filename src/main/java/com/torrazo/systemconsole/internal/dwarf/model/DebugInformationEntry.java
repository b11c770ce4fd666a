package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;
import com.torrazo.systemconsole.dwarf.Tag;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.dwarf.TypeToSize;
import com.torrazo.systemconsole.program.model.IProgramObject;

import java.util.Map;

/**
 * A debugging information entry. Each entry is a system node below its parent entry, named after
 * its DW_AT_name (last path component).
 */
public abstract class DebugInformationEntry extends SystemNode implements IProgramObject {

	private IAbbreviation abbrev;
	private Map<Attribute, IAttributeValue> values;
	private IRegion region;

	public DebugInformationEntry(IAbbreviation abbrev, Map<Attribute, IAttributeValue> values, IRegion region) {
		super(null);
		putInterface(IProgramObject.class, this);
		putInterface(IDebugInformationEntry.class, this);
		putInterface(DebugInformationEntry.class, this);
		this.abbrev = abbrev;
		this.region = region;
		setAttributes(values);
	}

	public ISystemNode getNode() {
		return this;
	}

	public IAbbreviation getAbbreviation() {
		return abbrev;
	}

	public void setAbbreviation(IAbbreviation abbrev) {
		this.abbrev = abbrev;
	}

	/**
	 * The span of .debug_info the entry was read from.
	 */
	public IRegion getRegion() {
		return region;
	}

	public void setRegion(IRegion region) {
		this.region = region;
	}

	public void setAttributes(Map<Attribute, IAttributeValue> values) {
		this.values = values;
		IAttributeValue name = getValue(Attribute.DW_AT_name);
		if (name != null && name.getValue() instanceof String) {
			String n = (String) name.getValue();
			setName(n.substring(n.lastIndexOf('/') + 1));
		}
	}

	/**
	 * @return the value of the attribute, or null if the entry does not have it
	 */
	public IAttributeValue getValue(Attribute a) {
		return values != null ? values.get(a) : null;
	}

	public Tag getTag() {
		return abbrev != null ? abbrev.getTag() : null;
	}

	public int getOffset() {
		return region != null ? (int) region.getStart().getLowerValue() : -1;
	}

	/**
	 * The size of a type entry, or of the type of a data entry; -1 if unknown.
	 */
	public int getSize() {
		return new TypeToSize(this, null).getSize();
	}

	protected TypeConverter converter() {
		return getInterface(TypeConverter.class);
	}

	@Override
	public String toString() {
		return getTag() + " " + getName() + " @" + getOffset();
	}
}
