/*
 * Decodes Nios II R-type words, where the operation is chosen by the 6-bit OPX field rather than
 * OP. It reuses the parent's A and B accessors and register naming, but has its own OPX-indexed
 * name and format tables, filled by the static block, which getOpCodeAsString and
 * getInstructionString read.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * A Nios II R-type instruction (OP 0x3A): C in bits 21..17, OPX in 16..11 and IMM5 in 10..6.
 */
public class RType extends NInstruction {

	public RType(BigInteger address, long value) {
		super(address, value);
	}

	public int getOpCodeExtId() {
		return (int)(value >>> 11) & 0x3F;
	}

	private int getC() {
		return (int)(value >>> 17) & 0x1F;
	}

	private int getImm5() {
		return (int)(value >>> 6) & 0x1F;
	}

	@Override
	public String getOpCodeAsString() {
		String name = OPX_NAMES[getOpCodeExtId()];
		return name != null ? name : "unknown";
	}

	@Override
	public BigInteger getTargetAddress() {
		// R-type words carry no immediate target, so none is given, even for jmp and callr, which
		// go through a register.
		return null;
	}

	@Override
	public String getInstructionString() {
		String op = getOpCodeAsString();
		String a = reg(getA()), b = reg(getB()), c = reg(getC());
		switch (FORMATS[getOpCodeExtId()]) {
		case '3':
			// add with B equal to 0 is shown as mov C, A, or as nop when A and C are also 0; for
			// example, 0x1007883A has A 2, B 0, C 3 and OPX 0x31, and prints as mov with register
			// 3, then register 2.
			if (getOpCodeExtId() == 0x31 && getB() == 0)
				return getA() == 0 && getC() == 0 ? "nop" : "mov " + c + ", " + a;
			return op + " " + c + ", " + a + ", " + b;
		case 'i':
			return op + " " + c + ", " + a + ", " + getImm5();
		case 'a':
			return op + " " + a;
		case 'c':
			return op + " " + c;
		case 'r':
			// rdctl and wrctl name the control register from the IMM5 field, as ctl followed by
			// its number.
			return op + " " + c + ", ctl" + getImm5();
		case 'w':
			return op + " ctl" + getImm5() + ", " + a;
		case '0':
			return op;
		default:
			// OPX values that were never registered keep the default format char and print as the
			// raw hex word.
			return String.format("0x%08x", value);
		}
	}

	private static final String[] OPX_NAMES = new String[64];
	/** 3 three registers, i shift by IMM5, a register A, c register C, r rdctl, w wrctl, 0 none. */
	private static final char[] FORMATS = new char[64];

	private static void opx(int code, String name, char format) {
		OPX_NAMES[code] = name;
		FORMATS[code] = format;
	}

	static {
		opx(0x01, "eret", '0'); opx(0x02, "roli", 'i'); opx(0x03, "rol", '3'); opx(0x04, "flushp", '0');
		opx(0x05, "ret", '0'); opx(0x06, "nor", '3'); opx(0x07, "mulxuu", '3'); opx(0x08, "cmpge", '3');
		opx(0x09, "bret", '0'); opx(0x0B, "ror", '3'); opx(0x0C, "flushi", 'a'); opx(0x0D, "jmp", 'a');
		opx(0x0E, "and", '3'); opx(0x10, "cmplt", '3'); opx(0x12, "slli", 'i'); opx(0x13, "sll", '3');
		opx(0x16, "or", '3'); opx(0x17, "mulxsu", '3'); opx(0x18, "cmpne", '3'); opx(0x1A, "srli", 'i');
		opx(0x1B, "srl", '3'); opx(0x1C, "nextpc", 'c'); opx(0x1D, "callr", 'a'); opx(0x1E, "xor", '3');
		opx(0x1F, "mulxss", '3'); opx(0x20, "cmpeq", '3'); opx(0x24, "divu", '3'); opx(0x25, "div", '3');
		opx(0x26, "rdctl", 'r'); opx(0x27, "mul", '3'); opx(0x28, "cmpgeu", '3'); opx(0x29, "initi", 'a');
		opx(0x2D, "trap", '0'); opx(0x2E, "wrctl", 'w'); opx(0x30, "cmpltu", '3'); opx(0x31, "add", '3');
		opx(0x34, "break", '0'); opx(0x36, "sync", '0'); opx(0x39, "sub", '3'); opx(0x3A, "srai", 'i');
		opx(0x3B, "sra", '3');
	}
}
