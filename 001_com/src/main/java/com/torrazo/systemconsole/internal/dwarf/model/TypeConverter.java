/*
 * Converts raw DWARF attribute values read from a debugging-information entry into typed values of
 * the program object model. These include numbers, strings, booleans, addresses, enumeration
 * codes, location expressions, statement programs and the program objects of referenced entries.
 * Each converter returns null when the attribute is absent or its value has the wrong kind. The
 * instance registers itself on its system node under its own class. It reaches entries and
 * statement programs through the IProgramPartAccess interface found on that same node.
 */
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
 * Type converter.
 * <p>
 * This type converter converts from the low-level DWARF structural model to the
 * high-level program object model.
 */
public class TypeConverter extends SystemObject {

  public TypeConverter(ISystemNode node) {
    super(node);
    // Registering here lets other parts of the node find this converter with
    // node.getInterface(TypeConverter.class).
    node.putInterface(TypeConverter.class, this);
  }

  protected IProgramPartAccess getProgramAccess() {
    // The interface is looked up on every call rather than cached, so it only has to be on the
    // node by the time a reference or statement attribute is converted.
    return node.getInterface(IProgramPartAccess.class);
  }

  /**
   * Resolves a reference attribute to the program object attached to the target entry's node. It
   * returns null for an absent attribute, for any form other than the six reference forms, or when
   * the lookup finds no entry.
   */
  IProgramObject dieReferenceValue(
      IAttributeValue v,
      DebugInformationEntry d) {
    IDebugInformationEntry die = null;
    if (v != null)
      switch (v.getForm()) {
        case DW_FORM_ref1:
        case DW_FORM_ref2:
        case DW_FORM_ref4:
        case DW_FORM_ref8:
        // The ref1, ref2, ref4, ref8 and ref_udata forms hold offsets relative to the enclosing
        // unit, so they go to getRelativeDIE. The ref_addr form is resolved by getAbsoluteDIE.
        case DW_FORM_ref_udata: {
          // The offset is narrowed to int, so a ref8 value wider than 32 bits keeps only its low
          // 32 bits.
          int relativeOffset = ((Number)v.getValue()).intValue();
          die = getProgramAccess().getRelativeDIE(relativeOffset);
          break;
        }
        case DW_FORM_ref_addr: {
          int globalOffs = ((Number)v.getValue()).intValue();
          die = getProgramAccess().getAbsoluteDIE(globalOffs);
          break;
        }
        default:
          die = null;
          break;
      }

    if (die != null)
      return die.getNode().getInterface(IProgramObject.class);
    else
      return null;
  }

  /**
   * The compilation directory comes from the same entry's DW_AT_comp_dir and may be null. It is
   * attached to the statement program found at the offset held in v.
   */
  IStatementProgram statementValue(
      IAttributeValue v,
      DebugInformationEntry die) {
    String compDir = stringValue(die.getValue(Attribute.DW_AT_comp_dir), die);
    LineNumberInfo.StatementProgram pgm = null;
    if (v != null) {
      int offset = intValue(v, die);
      pgm = getProgramAccess().getStatementProgram(offset);
      pgm.setCompilationDirectory(compDir);
    }
    return pgm;
  }

  Object objectValue(IAttributeValue v, DebugInformationEntry die) {
    return v != null ? v.getValue() : null;
  }

  /**
   * Any Number is narrowed to int. A String, ByteBuffer or other value gives null, as does an
   * absent attribute.
   */
  Integer intValue(IAttributeValue v, DebugInformationEntry die) {
    Object o = objectValue(v, die);
    Integer ival = null;
    if (o instanceof Number)
      ival = ((Number)o).intValue();
    return ival;
  }

  String stringValue(IAttributeValue v, DebugInformationEntry die) {
    Object o = objectValue(v, die);
    String s = null;
    if (o instanceof String)
      s = (String)o;
    return s;
  }

  Long longValue(IAttributeValue v, DebugInformationEntry die) {
    Object o = objectValue(v, die);
    Long val = null;
    if (o instanceof Number)
      val = ((Number)o).longValue();
    return val;
  }

  /**
   * Any nonzero flag value counts as true, so 2 gives true and 0 gives false. A non-numeric value
   * gives null.
   */
  Boolean booleanValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival == null)
      return null;
    else
      return ival != 0;
  }

  /**
   * The numeric value is always wrapped as a 32-bit address, whatever the width of the ELF file.
   */
  IAddress addressValue(IAttributeValue v, DebugInformationEntry die) {
    IAddress address = null;
    if (v != null)
      address = new Address32(longValue(v, die));
    return address;
  }

  File fileValue(IAttributeValue v, DebugInformationEntry die) {
    return null;
  }

  /**
   * The enumerated converters below all follow one pattern. The numeric code goes to the enum's
   * lookup method, and a missing or non-numeric value returns null without calling it.
   */
  Accessibility accessibilityValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Accessibility.fromFileValue(ival);
    else
      return null;
  }

  Ordering orderingValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Ordering.fromFileValue(ival);
    else
      return null;
  }

  Language languageValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Language.fromFileValue(ival);
    else
      return null;
  }

  Visibility visibilityValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Visibility.fromFileValue(ival);
    else
      return null;
  }

  /**
   * Only block-form values, which arrive as a ByteBuffer, become location expressions. A numeric
   * value gives null.
   */
  ILocation locationValue(IAttributeValue v, DebugInformationEntry die) {
    if (v != null && v.getValue() instanceof ByteBuffer)
      return new LocationExpression(die, (ByteBuffer)v.getValue());
    else
      return null;
  }

  Virtuality virtualityValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Virtuality.fromFileValue(ival);
    else
      return null;
  }

  IdentifierCase identifierCaseValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return IdentifierCase.fromFileValue(ival);
    else
      return null;
  }

  BaseTypeEncoding baseTypeEncodingValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return BaseTypeEncoding.fromFileValue(ival);
    else
      return null;
  }

  /**
   * This uses Endianity.getEndianity rather than fromFileValue, with the same null handling as the
   * other enumerated converters.
   */
  Endianity endianityValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Endianity.getEndianity(ival);
    else
      return null;
  }

  DecimalSign decimalSignValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return DecimalSign.fromFileValue(ival);
    else
      return null;
  }

  CallingConvention callingConventionValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return CallingConvention.fromFileValue(ival);
    else
      return null;
  }

  Inline inlineValue(IAttributeValue v, DebugInformationEntry die) {
    Integer ival = intValue(v, die);
    if (ival != null)
      return Inline.fromFileValue(ival);
    else
      return null;
  }

  /**
   * The reference is resolved first, and the result is kept only if it is an IType. For example, a
   * reference to an entry whose program object is not a type gives null.
   */
  IType typeValue(IAttributeValue v, DebugInformationEntry die) {
    IProgramObject pobj = dieReferenceValue(v, die);
    return pobj instanceof IType ? (IType)pobj : null;
  }

  /**
   * This is the same as intValue. It is kept separate so offset attributes have their own
   * converter.
   */
  Integer offsetValue(IAttributeValue v, DebugInformationEntry die) {
    return intValue(v, die);
  }
}
