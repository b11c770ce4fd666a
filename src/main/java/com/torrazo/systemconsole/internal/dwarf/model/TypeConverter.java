package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.dwarf.IProgramPartAccess;
import com.torrazo.systemconsole.internal.dwarf.LineNumberInfo;
import com.torrazo.systemconsole.internal.dwarf.LocationExpression;
import com.torrazo.systemconsole.program.model.Accessibility;
import com.torrazo.systemconsole.program.model.BaseTypeEncoding;
import com.torrazo.systemconsole.program.model.CallingConvention;
import com.torrazo.systemconsole.program.model.DecimalSign;
import com.torrazo.systemconsole.program.model.Endianity;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IProgramObject;
import com.torrazo.systemconsole.program.model.IStatementProgram;
import com.torrazo.systemconsole.program.model.IType;
import com.torrazo.systemconsole.program.model.IdentifierCase;
import com.torrazo.systemconsole.program.model.Inline;
import com.torrazo.systemconsole.program.model.Language;
import com.torrazo.systemconsole.program.model.Ordering;
import com.torrazo.systemconsole.program.model.Virtuality;
import com.torrazo.systemconsole.program.model.Visibility;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A helper attached to the node to help convert possible types. Handle boxing
 * and unboxing.
 * 
 */
public class TypeConverter extends SystemObject {

	/**
	 * @param node
	 */
	public TypeConverter(ISystemNode node) {
		super(node);
		// Registers this converter on the node so other code can look it up by class; the node
		// must not be null.
		node.putInterface(TypeConverter.class, this);
	}

	/**
	 * @return program access
	 */
	protected IProgramPartAccess getProgramAccess() {
		// Returns whatever the node registered for IProgramPartAccess. The converter methods that
		// resolve references or statement programs depend on it being present.
		return node.getInterface(IProgramPartAccess.class);
	}

	/**
	 * @param v
	 * @param d
	 * @return converted object for the given value
	 */
	IProgramObject dieReferenceValue(IAttributeValue v,
			DebugInformationEntry d) {
		IDebugInformationEntry die = null;
		if (v != null) {
			// DW_FORM_ref_addr holds an offset from the start of the whole debug info section. The
			// ref1 to ref_udata forms hold offsets relative to the current compilation unit.
			switch (v.getForm()) {
			case DW_FORM_ref_addr: {
				int globalOffs = ((Number) v.getValue())
						.intValue();
				die = getProgramAccess().getAbsoluteDIE(globalOffs);
				break;
			}
			case DW_FORM_ref1:
			case DW_FORM_ref2:
			case DW_FORM_ref4:
			case DW_FORM_ref8:
			case DW_FORM_ref_udata: {
				int relativeOffset = ((Number) v.getValue()).intValue();
				die = getProgramAccess().getRelativeDIE(
						relativeOffset);
				break;
			}
			// Any non-reference form resolves to no entry rather than failing.
			default:
				die = null;
				break;
			}
		}
		if (die != null) {
			// Returns the IProgramObject registered on the referenced entry's node, or null if
			// none was registered.
			return die.getNode()
					.getInterface(IProgramObject.class);
		}
		return null;

	}

	/**
	 * @param v
	 * @param die
	 * @return statement program from the given value
	 */
	IStatementProgram statementValue(IAttributeValue v,
			DebugInformationEntry die) {
		// The compilation directory is read even when v is null, so die must never be null here.
		// It is null when the entry has no DW_AT_comp_dir.
		String compDir = stringValue(die.getValue(Attribute.DW_AT_comp_dir),
				die);
		LineNumberInfo.StatementProgram pgm = null;
		if (v != null) {
			int offset = intValue(v, die);
			pgm = getProgramAccess().getStatementProgram(offset);
			// The unit's compilation directory is attached to the statement program fetched for
			// this offset.
			pgm.setCompilationDirectory(compDir);
		}
		return pgm;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted object for the given value
	 */
	Object objectValue(IAttributeValue v, DebugInformationEntry die) {
		return v != null ? v.getValue() : null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted integer from the given value
	 */
	Integer intValue(IAttributeValue v, DebugInformationEntry die) {
		// A null attribute or a non-numeric value gives null. Wider numbers keep only their low 32
		// bits: 0x1_0000_0005L becomes 5.
		Object raw = objectValue(v, die);
		Integer ival = null;
		if (raw instanceof Number) {
			ival = ((Number) raw).intValue();
		}
		return ival;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted string from the given value
	 */
	String stringValue(IAttributeValue v, DebugInformationEntry die) {
		Object raw = objectValue(v, die);
		String str = null;
		// Only String values are returned. Any other value type gives null rather than a
		// conversion.
		if (raw instanceof String) {
			str = (String) raw;
		}
		return str;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted long from the given value
	 */
	Long longValue(IAttributeValue v, DebugInformationEntry die) {
		Object raw = objectValue(v, die);
		Long val = null;
		if (raw instanceof Number) {
			val = ((Number) raw).longValue();
		}
		return val;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted boolean from the given value
	 */
	Boolean booleanValue(IAttributeValue v, DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival == null) {
			return null;
		}
		// Any non-zero value counts as true, so 2 gives true. An absent or non-numeric value gives
		// null, not false.
		return (ival != 0) ? true : false;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted address from the given value
	 */
	IAddress addressValue(IAttributeValue v,
			DebugInformationEntry die) {
		IAddress addr = null;
		if (v != null) {
			addr = new Address32(longValue(v, die));
		}
		return addr;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted file from the given value
	 */
	File fileValue(IAttributeValue v, DebugInformationEntry die) {
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted accessibility from the given value
	 */
	Accessibility accessibilityValue(IAttributeValue v,
			DebugInformationEntry die) {
		// The code maps the raw number through the enum's file-value lookup. An absent or
		// non-numeric attribute gives null. The same pattern repeats in the enum converters below.
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Accessibility.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted ordering from the given value
	 */
	Ordering orderingValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Ordering.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted language from the given value
	 */
	Language languageValue(IAttributeValue v, DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Language.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted visibility from the given value
	 */
	Visibility visibilityValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Visibility.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted location from the given value
	 */
	ILocation locationValue(IAttributeValue v,
			DebugInformationEntry die) {
		// Only a block value delivered as a ByteBuffer becomes a location expression. A numeric
		// value yields null.
		if (v != null && v.getValue() instanceof ByteBuffer) {
			return new LocationExpression(die, (ByteBuffer) v.getValue());
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted virtuality from the given value
	 */
	Virtuality virtualityValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Virtuality.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted identifier case from the given value
	 */
	IdentifierCase identifierCaseValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return IdentifierCase.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted base type encoding from the given value
	 */
	BaseTypeEncoding baseTypeEncodingValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return BaseTypeEncoding.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted endianity from the given value
	 */
	Endianity endianityValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Endianity.getEndianity(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted decimal sign from the given value
	 */
	DecimalSign decimalSignValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return DecimalSign.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted calling convention from the given value
	 */
	CallingConvention callingConventionValue(IAttributeValue v,
			DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return CallingConvention.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted inline value from the given value
	 */
	Inline inlineValue(IAttributeValue v, DebugInformationEntry die) {
		Integer ival = intValue(v, die);
		if (ival != null) {
			return Inline.fromFileValue(ival);
		}
		return null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted type from the given value
	 */
	IType typeValue(IAttributeValue v, DebugInformationEntry die) {
		IProgramObject pobj = dieReferenceValue(v, die);
		// A reference that resolves to a non-type entry gives null, as does an unresolvable one.
		return pobj instanceof IType ? (IType) pobj : null;
	}

	/**
	 * @param v
	 * @param die
	 * @return converted offset from the given value
	 */
	Integer offsetValue(IAttributeValue v, DebugInformationEntry die) {
		// Offsets are handled exactly like plain integers, including the narrowing to int.
		return intValue(v, die);
	}

}
