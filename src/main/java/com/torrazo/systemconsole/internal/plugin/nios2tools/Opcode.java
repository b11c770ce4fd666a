/*
 * Maps Nios II op and opx field codes to enum constants and to the Format that the disassembler
 * uses to print each one. Every constant carries its numeric code, a flag for whether that code
 * belongs to the opx field of R-type words, and its Format. The static block fills the lookup maps
 * once at class load, so the lookup methods rely on it having run first. Callers check isValidOp
 * or isValidOpx before calling the matching opcodeOf method.
 */
package com.torrazo.systemconsole.internal.plugin.nios2tools;

import java.util.HashMap;

/**
 * Enum for Nios II op and opx field codes.
 */
public enum Opcode {

	
	// <instr_name>(<field_code>, <is_opx>, <format>)
	ADD   (0x31, true, Format.CAB),
	ADDI  (0x04, false, Format.BAS16),
	AND   (0x0e, true, Format.CAB),
	ANDHI (0x2c, false, Format.BAU16),
	ANDI  (0x0c, false, Format.BAU16),
	BEQ   (0x26, false, Format.ABL16),
	BGE   (0x0e, false, Format.ABL16),
	BGEU  (0x2e, false, Format.ABL16),
	BLT   (0x16, false, Format.ABL16),
	BLTU  (0x36, false, Format.ABL16),
	BNE   (0x1e, false, Format.ABL16),
	BR    (0x06, false, Format.L16),
	BREAK (0x34, true, Format.U5),
	BRET  (0x09, true, Format.NAMEONLY),
	CALL  (0x00, false, Format.L26),
	CALLR (0x1d, true, Format.A),
	CMPEQ (0x20, true, Format.CAB),
	CMPEQI(0x20, false, Format.BAS16),
	CMPGE (0x08, true, Format.CAB),
	CMPGEI(0x08, false, Format.BAS16),
	CMPGEU(0x28, true, Format.CAB),
	CMPGEUI(0x28, false, Format.BAS16),
	CMPLT (0x10, true, Format.CAB),
	CMPLTI(0x10, false, Format.BAS16),
	CMPLTU(0x30, true, Format.CAB),
	CMPLTUI(0x30, false, Format.BAS16),
	CMPNE (0x18, true, Format.CAB),
	CMPNEI(0x18, false, Format.BAS16),
	CUSTOM(0x32, false, Format.U8CAB),
	DIV   (0x25, true, Format.CAB),
	DIVU  (0x24, true, Format.CAB),
	ERET  (0x01, true, Format.NAMEONLY),
	FLUSHD(0x3b, false, Format.S16A),
	FLUSHDA(0x1b, false, Format.S16A),
	FLUSHI(0x0c, true, Format.A),
	FLUSHP(0x04, true, Format.NAMEONLY),
	INITD (0x33, false, Format.S16A),
	INITI (0x29, true, Format.A),
	JMP   (0x0d, true, Format.A),
	JMPI  (0x01, false, Format.L26),
	LDB   (0x07, false, Format.BS16A),
	LDBIO (0x27, false, Format.BS16A),
	LDBU  (0x03, false, Format.BS16A),
	LDBUIO(0x23, false, Format.BS16A),
	LDH   (0x0f, false, Format.BS16A),
	LDHIO (0x2f, false, Format.BS16A),
	LDHU  (0x0b, false, Format.BS16A),
	LDHUIO(0x2b, false, Format.BS16A),
	LDW   (0x17, false, Format.BS16A),
	LDWIO (0x37, false, Format.BS16A),
	MUL   (0x27, true, Format.CAB),
	MULI  (0x24, false, Format.BAS16),
	MULXSS(0x1f, true, Format.CAB),
	MULXSU(0x17, true, Format.CAB),
	MULXUU(0x07, true, Format.CAB),
	NEXTPC(0x1c, true, Format.C),
	NOR   (0x06, true, Format.CAB),
	OR    (0x16, true, Format.CAB),
	ORHI  (0x34, false, Format.BAU16),
	ORI   (0x14, false, Format.BAU16),
	RDCTL (0x26, true, Format.CT),
	RET   (0x05, true, Format.NAMEONLY),
	ROL   (0x03, true, Format.CAB),
	ROLI  (0x02, true, Format.CAU5),
	ROR   (0x0b, true, Format.CAB),
	SLL   (0x13, true, Format.CAB),
	SLLI  (0x12, true, Format.CAU5),
	SRA   (0x3b, true, Format.CAB),
	SRAI  (0x3a, true, Format.CAU5),
	SRL   (0x1b, true, Format.CAB),
	SRLI  (0x1a, true, Format.CAU5),
	STB   (0x05, false, Format.BS16A),
	STBIO (0x25, false, Format.BS16A),
	STH   (0x0d, false, Format.BS16A),
	STHIO (0x2d, false, Format.BS16A),
	STW   (0x15, false, Format.BS16A),
	STWIO (0x35, false, Format.BS16A),
	SUB   (0x39, true, Format.CAB),
	SYNC  (0x36, true, Format.NAMEONLY),
	TRAP  (0x2d, true, Format.U5),
	WRCTL (0x2e, true, Format.TA),
	XOR   (0x1e, true, Format.CAB),
	XORHI (0x3c, false, Format.BAU16),
	XORI  (0x1c, false, Format.BAU16);

	/**
	 * Op and opx codes are kept in separate maps because the same number can mean different
	 * instructions in each field, e.g. 0x0e is AND as opx and BGE as op.
	 */
	private static HashMap<Integer, Opcode> opMap = new HashMap<Integer, Opcode>();
	private static HashMap<Integer, Opcode> opxMap = new HashMap<Integer, Opcode>();
	private static HashMap<Opcode, Format> formatMap = new HashMap<Opcode, Format>();

	static {
		// The opIsOpx flag chooses the map; a later constant with the same code in the same map
		// would replace an earlier one.
		for (Opcode opcode : Opcode.values()) {
			if (opcode.opIsOpx) {
				opxMap.put(opcode.op, opcode);
			} else {
				opMap.put(opcode.op, opcode);
			}
			formatMap.put(opcode, opcode.format);
		}
	}

	private int op;

	private boolean opIsOpx;

	private Format format;

	Opcode(int o, boolean oIsOpx, Format f) {
		op = o;
		opIsOpx = oIsOpx;
		format = f;
	}

	/*	Determine if op is r-type.   */
	public static boolean opIsRType(int op){
		// Only op value 0x3a marks an R-type word, whose real operation sits in the opx field;
		// 0x3a is not among the op codes in opMap, so both tests cannot match the same word.
		return ( op == 0x3a );
	}

	/** Determine if given op field code is valid. */
	public static boolean isValidOp(int op){
		return (opMap.containsKey(op));
	}

	/** Return Opcode for given op field code. */
	public static Opcode opcodeOfOp(int op){
		// For a code not in the map, HashMap.get returns null, so check isValidOp first.
		return (opMap.get(op));
	}

	/** Determine if given opx field code is valid. */
	public static boolean isValidOpx(int opx){
		return (opxMap.containsKey(opx));
	}

	/** Return Opcode for given opx field code. */
	public static Opcode opcodeOfOpx(int opx){
		// For a code not in the map, HashMap.get returns null, so check isValidOpx first.
		return (opxMap.get(opx));
	}

	/** Return Format for given Opcode. */
	public static Format formatOfOpcode(Opcode opcode){
		// Returns the same Format stored on the constant, read through formatMap.
		return (formatMap.get(opcode));
	}
}
