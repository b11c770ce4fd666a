package com.torrazo.nios2.isa;

import java.util.HashMap;

/**
 * Enumeration of the Nios II processor register names. Since only the lower 5 bits of a register
 * number field in a Nios II instruction are interpreted, an enumeration rather than any larger type
 * suffices to represent a Nios II register. <br>
 * <br>
 * <b>Warning!</b> Not all registers are available for use as operands in the Nios II general purpose
 * instruction set. Regardless, all registers are represented in this enum.
 */
public enum Register {

  /** The implicit zero register. The hardware programmer's model does not explicitly contain this register number. */
  R0(0x00), 
  /** The Assembler Register. Intended only for use by assemblers. This register number field corresponds to register
   * name <tt>r1</tt> in the hardware programmer's model, and is not otherwise available for use in instructions. */
  AT(0x01), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the
   * <b>caller</b> register-usage convention in the Nios II ABI. */
  R2(0x02), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the
   * <b>caller</b> register-usage convention in the Nios II ABI. */
  R3(0x03), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the
   * <b>caller</b> register-usage convention in the Nios II ABI. */
  R4(0x04), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the
   * <b>caller</b> register-usage convention in the Nios II ABI. */
  R5(0x05), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the
   * <b>caller</b> register-usage convention in the Nios II ABI. */
  R6(0x06), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the
   * <b>caller</b> register-usage convention in the Nios II ABI. */
  R7(0x07), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R8(0x08), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R9(0x09), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R10(0x0A), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R11(0x0B), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R12(0x0C), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R13(0x0D), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R14(0x0E), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R15(0x0F), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R16(0x10), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R17(0x11), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R18(0x12), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R19(0x13), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R20(0x14), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R21(0x15), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R22(0x16), 
  /** a regular general-purpose Register. A general-purpose register is available for use, and conforms to the <b>callee</b>
   * register-usage convention in the Nios II ABI. */
  R23(0x17), 
  /** The Exception Temporary Register. Intended only for use by exception handlers. This register number field
   * corresponds to register name <tt>r24</tt> in the hardware programmer's model, and is not otherwise available for use
   * in instructions. */
  ET(0x18), 
  /** The Breakpoint Temporary Register. Intended only for use by debug software. This register number field corresponds
   * to register name <tt>r25</tt> in the hardware programmer's model, and is not otherwise available for use in
   * instructions. */
  BT(0x19), 
  /** The Global Memory Pointer. Intended only for use by the processor and by compiler-generated code for accessing
   * global memory.  This register number field corresponds to register name <tt>gp</tt> in the hardware programmer's
   * model, and should generally be treated as unavailable for use in assembly code. */
  GP(0x1A), 
  /** The Stack Memory Pointer. Intended only for use by the processor and by compiler-generated code for managing a
   * software program stack. This register number field corresponds to register name <tt>sp</tt> in the hardware
   * programmer's model, and should generally be treated as unavailable for use in assembly code. */
  SP(0x1B), 
  /** The Stack Frame Pointer. Intended only for use by the processor and by compiler-generated code for managing a
   * software program stack. This register number field corresponds to register name <tt>fp</tt> in the hardware
   * programmer's model, and should generally be treated as unavailable for use in assembly code. */
  FP(0x1C), 
  /** The Exception Return Address Register. This register is a write-only exception register. Nothing except the
   * exception processsing logic in the hardware should attempt to read this register. This register number field
   * corresponds to register name <tt>ea</tt> in the hardware programmer's model, and is not otherwise available for
   * use in instructions. */
  EA(0x1D), 
  /** The Breakpoint Return Address Register. This register is a write-only breakpoint register. Nothing except the
   * exception processsing logic in the hardware should attempt to read this register. This register number field
   * corresponds to register name <tt>ba</tt> in the hardware programmer's model, and is not otherwise available for use
   * in instructions. */
  BA(0x1E), 
  /** A regular general-purpose Register. A general-purpose register is available for use, and usually conforms to the
   * <b>callee</b> register-usage convention. <tt>ra</tt> is also the default destination register used by the CALL and
   * CALLI instructions. */
  RA(0x1F);

  /**
   * Get the register number, for use in an instruction's <i>x</i> or <i>c</i> field or in other register-related
   * indexing needs.
   */
  public int getRegNum() {
    // The result is always in 0..31 and fits the 5-bit register field of an instruction, e.g. SP
    // gives 0x1B.
    return regNum;
  }

  // registers have explicit internal numbering so the enum can be used to encode instruction bits
  private final int regNum;

  /**
   * Each constant passes a distinct number from 0x00 to 0x1F, so every 5-bit field value maps to
   * exactly one constant; a repeated number would make regMap keep only the last constant with it.
   */
  private Register(int r) {
    this.regNum = r;
  }

  @Override
  public String toString() {
    // Names come out lowercase, e.g. SP gives "sp" and R10 gives "r10"; find(String) compares
    // against this text, ignoring case.
    return name().toLowerCase();
  }

  /**
   * Lookup a Register by register number.
   * 
   * @param regNum
   *          int value of a register number from a Nios II register encoding.
   * @return the Register corresponding to the specified register number.
   * @throws IllegalArgumentException
   *           if the argument value is out of range.
   */
  public static Register find(int regNum) {
    // Any number outside 0..31, negative or not, has no map entry and gets here as null.
    Register r = regMap.get(regNum);
    if (r == null) {
      throw new IllegalArgumentException("Register value " + regNum
          + " is not a valid Nios II register number");
    }
    return r;
  }

  /**
   * Extended find for register names with different capitalization and for numeric register names.
   * 
   * @param regName
   *          register name string.
   * @return the Register corresponding to the specified register name, or <tt>null</tt> if no register matches.
   */
  public static Register find(String regName) {
    // A null name throws NullPointerException here; surrounding whitespace is ignored, so " sp "
    // matches SP.
    regName = regName.trim();
    int regNum;
    for (Register r : Register.values()) {
      // Name match comes first, so "sp", "SP" and "Sp" all give SP and "r5" gives R5; "r1" and
      // "r24" match no name and go on to the numeric path.
      if (regName.equalsIgnoreCase(r.toString())) {
        return r;
      }
    }
    // Numeric form "r<n>": "r1" gives AT and "r24" gives ET, since those constants hold numbers 1
    // and 24 under other names.
    if (regName.startsWith("r") || regName.startsWith("R")) {
      regNum = 0;
      try {
        // A bare "r" leaves an empty string, which fails to parse and returns null; leading zeros
        // are accepted, so "r05" gives R5.
        regNum = Integer.parseInt(regName.substring(1));
      } catch (NumberFormatException e) {
        return null;
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
      // Parsed numbers above 31 or below 0 match no constant and fall through to null.
      for (Register r : Register.values()) {
        if (regNum == r.regNum) {
          return r;
        }
      }
    }

    // Unlike find(int), an unknown name gives null rather than an exception.
    return null;
  }

  // search structure for fast register lookup by number
  private static HashMap<Integer, Register> regMap = new HashMap<Integer, Register>();
  static {
    // This runs after every constant has been built, because enum constants are initialized before
    // the other static fields.
    for (Register reg : Register.values()) {
      regMap.put(reg.regNum, reg);
    }
  }
}
