/*
 * Decodes a 32-bit Nios II word that is not R-type into its fields and assembly text. Two static
 * tables indexed by the 6-bit OP, filled once by the static block, give each opcode's mnemonic and
 * a format letter. getInstructionString switches on that letter to lay out the operands, and
 * getTargetAddress computes call and branch targets. Opcodes missing from the tables print as a
 * raw hex word.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

/**
 * A Nios II I-type or J-type instruction: OP in bits 5..0, A in 31..27, B in 26..22 and IMM16 in
 * 21..6 (IMM26 in 31..6 for J-type).
 */
public class NInstruction extends Instruction implements NRegisterIDConstants {

	public NInstruction(BigInteger address, long value) {
		// Only the low 32 bits are kept, so a sign-extended word still yields correct fields from
		// the unsigned shifts below.
		super(address, value & 0xFFFFFFFFL);
	}

	public int getOpCode() {
		return (int)(value & 0x3F);
	}

	protected int getA() {
		return (int)(value >>> 27) & 0x1F;
	}

	protected int getB() {
		return (int)(value >>> 22) & 0x1F;
	}

	protected int getImm16() {
		return (int)(value >>> 6) & 0xFFFF;
	}

	public String getOpCodeAsString() {
		String name = OP_NAMES[getOpCode()];
		return name != null ? name : "unknown";
	}

	@Override
	public BigInteger getTargetAddress() {
		int op = getOpCode();
		if (op == 0x00 || op == 0x01)
			return BigInteger.valueOf((address.longValue() & 0xF0000000L) | (((value >>> 6) & 0x3FFFFFFL) << 2));
		if (FORMATS[op] == 'J' || FORMATS[op] == 'b')
			return BigInteger.valueOf((address.longValue() + 4 + (short)getImm16()) & 0xFFFFFFFFL);
		return null;
	}

	@Override
	public String getInstructionString() {
		String op = getOpCodeAsString();
		String a = reg(getA()), b = reg(getB());
		int imm = getImm16();
		switch (FORMATS[getOpCode()]) {
		case 'c':
			return op + " 0x" + getTargetAddress().toString(16);
		case 'J':
			// br has A and B both zero and is printed without them; the word 0x003FFF06 at 0x100
			// prints as br 0x100.
			return getA() == 0 && getB() == 0 && getOpCode() == 0x06 ? "br 0x" + getTargetAddress().toString(16)
					: op + " " + a + ", " + b + ", 0x" + getTargetAddress().toString(16);
		case 'b':
			return op + " 0x" + getTargetAddress().toString(16);
		case 's':
			// With A equal to 0, addi is shown as movi, and ori and orhi become movui and movhi.
			if (getOpCode() == 0x04 && getA() == 0)
				return "movi " + b + ", " + (short)imm;
			return op + " " + b + ", " + a + ", " + (short)imm;
		case 'u':
			if (getA() == 0 && (getOpCode() == 0x14 || getOpCode() == 0x34))
				return (getOpCode() == 0x14 ? "movui " : "movhi ") + b + ", 0x" + Integer.toHexString(imm);
			return op + " " + b + ", " + a + ", 0x" + Integer.toHexString(imm);
		case 'm':
			return op + " " + b + ", " + (short)imm + "(" + a + ")";
		default:
			return String.format("0x%08x", value);
		}
	}

	protected static String reg(int id) {
		// Register 1 is named at; other ids are looked up in REGISTER_NAMES.
		return id == 1 ? "at" : REGISTER_NAMES[id];
	}

	private static final String[] OP_NAMES = new String[64];
	/** c call/jmpi, J two-register branch, b br, s signed immediate, u unsigned immediate, m load/store. */
	private static final char[] FORMATS = new char[64];

	private static void op(int code, String name, char format) {
		OP_NAMES[code] = name;
		FORMATS[code] = format;
	}

	static {
		op(0x00, "call", 'c'); op(0x01, "jmpi", 'c'); op(0x03, "ldbu", 'm'); op(0x04, "addi", 's');
		op(0x05, "stb", 'm'); op(0x06, "br", 'J'); op(0x07, "ldb", 'm'); op(0x08, "cmpgei", 's');
		op(0x0B, "ldhu", 'm'); op(0x0C, "andi", 'u'); op(0x0D, "sth", 'm'); op(0x0E, "bge", 'J');
		op(0x0F, "ldh", 'm'); op(0x10, "cmplti", 's'); op(0x13, "initda", 'm'); op(0x14, "ori", 'u');
		op(0x15, "stw", 'm'); op(0x16, "blt", 'J'); op(0x17, "ldw", 'm'); op(0x18, "cmpnei", 's');
		op(0x1B, "flushda", 'm'); op(0x1C, "xori", 'u'); op(0x1E, "bne", 'J'); op(0x20, "cmpeqi", 's');
		op(0x23, "ldbuio", 'm'); op(0x24, "muli", 's'); op(0x25, "stbio", 'm'); op(0x26, "beq", 'J');
		op(0x27, "ldbio", 'm'); op(0x28, "cmpgeui", 'u'); op(0x2B, "ldhuio", 'm'); op(0x2C, "andhi", 'u');
		op(0x2D, "sthio", 'm'); op(0x2E, "bgeu", 'J'); op(0x2F, "ldhio", 'm'); op(0x30, "cmpltui", 'u');
		op(0x33, "initd", 'm'); op(0x34, "orhi", 'u'); op(0x35, "stwio", 'm'); op(0x36, "bltu", 'J');
		op(0x37, "ldwio", 'm'); op(0x3B, "flushd", 'm'); op(0x3C, "xorhi", 'u');
	}
}
