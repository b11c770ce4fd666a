/*
 * Wraps an instruction address and a 32-bit Nios II word, decoding the opcode once from the OP and
 * OPX fields and extracting every other field on demand by shift and mask. Classification methods
 * test the opcode and its format, and disassemble formats the operands per format, resolving
 * branch and jump targets through an optional symbol table. A word with no matching opcode has a
 * null opcode, which the classification checks treat as no match.
 */
package com.torrazo.nios2.isa;

/**
 * A decoded Nios II instruction word. A word that encodes no instruction has a null opcode and
 * disassembles as ".word".
 */
class Instruction implements IInstruction {

    private final int addr;
    private final int word;
    private final Opcode opcode;

    Instruction(int addr, int word) {
        this.addr = addr;
        this.word = word;
        this.opcode = Opcode.find(getOPField(), getOPXField());
    }

    public int getInstAddr() {
        return addr;
    }

    public int getInstWord() {
        return word;
    }

    public Opcode getOpcode() {
        return opcode;
    }

    /**
     * Field layout: A is bits 31-27, B 26-22, C 21-17, OPX 16-11, IMM5 10-6 and OP 5-0; immediate
     * forms reuse bits 21-6 as IMM16 and bits 31-6 as IMM26.
     */
    public Register getRAField() {
        return Register.find((word >>> 27) & 0x1f);
    }

    public Register getRBField() {
        return Register.find((word >>> 22) & 0x1f);
    }

    public Register getRCField() {
        return Register.find((word >>> 17) & 0x1f);
    }

    public int getIMM5Field() {
        return (word >>> 6) & 0x1f;
    }

    public ControlRegister getCtlField() {
        return ControlRegister.find(getIMM5Field());
    }

    public int getIMM8Field() {
        return (word >>> 6) & 0xff;
    }

    public int getIMM16Field() {
        return (word >>> 6) & 0xffff;
    }

    public int getIMM26Field() {
        return (word >>> 6) & 0x3ffffff;
    }

    public int getOPField() {
        return word & 0x3f;
    }

    public int getOPXField() {
        return (word >>> 11) & 0x3f;
    }

    /**
     * These three flags are bits 16, 15 and 14 of a custom instruction; disassemble prints a
     * c-prefixed register number when a flag is clear.
     */
    public boolean getREADRAField() {
        return (word & (1 << 16)) != 0;
    }

    public boolean getREADRBField() {
        return (word & (1 << 15)) != 0;
    }

    public boolean getWRITERCField() {
        return (word & (1 << 14)) != 0;
    }

    /**
     * The short cast sign-extends, so an IMM16 of 0xFFF8 gives -8.
     */
    public int getS16() {
        return (short) getIMM16Field();
    }

    public int getU16() {
        return getIMM16Field();
    }

    /**
     * IMM16 moved into the upper half, e.g. 0x1234 gives 0x12340000.
     */
    public int getL16() {
        return getIMM16Field() << 16;
    }

    /**
     * IMM26 is a word index, so the byte address is four times it.
     */
    public int getL26() {
        return getIMM26Field() << 2;
    }

    private boolean is(Opcode... ops) {
        for (Opcode o : ops)
            if (o == opcode)
                return true;
        return false;
    }

    public boolean isControlTransfer() {
        return isBranch() || hasImmediateDestinationAddress()
                || is(Opcode.JMP, Opcode.CALLR, Opcode.RET, Opcode.ERET, Opcode.BRET, Opcode.TRAP, Opcode.BREAK);
    }

    /**
     * BR counts as a branch, though only BRANCH-format opcodes are conditional.
     */
    public boolean isBranch() {
        return opcode != null && (opcode.getFormat() == Opcode.Format.BRANCH || opcode == Opcode.BR);
    }

    public boolean isConditional() {
        return opcode != null && opcode.getFormat() == Opcode.Format.BRANCH;
    }

    /**
     * Any opcode whose name begins with LD counts, whatever its format; stores also require the
     * MEM format.
     */
    public boolean isLoad() {
        return opcode != null && opcode.name().startsWith("LD");
    }

    public boolean isStore() {
        return opcode != null && opcode.getFormat() == Opcode.Format.MEM && opcode.name().startsWith("ST");
    }

    public boolean hasImmediateDestinationAddress() {
        return isBranch() || (opcode != null && opcode.getFormat() == Opcode.Format.JUMP);
    }

    /**
     * JUMP keeps the top four bits of the instruction's own address and takes the rest from L26;
     * everything else is relative to the following instruction, e.g. addr 0x1000 with S16 -8 gives
     * 0x1000 + BytesPerInstWord - 8.
     */
    public int getImmediateDestinationAddress() {
        if (opcode != null && opcode.getFormat() == Opcode.Format.JUMP)
            return (addr & 0xf0000000) | getL26();
        return addr + BytesPerInstWord + getS16();
    }

    public boolean isDataAccess() {
        return isLoad() || isStore();
    }

    public boolean isDCT() {
        return is(Opcode.FLUSHD, Opcode.FLUSHDA, Opcode.INITD, Opcode.INITDA);
    }

    /**
     * A subset of isDCT: only the two init opcodes.
     */
    public boolean isIDCT() {
        return is(Opcode.INITD, Opcode.INITDA);
    }

    private String target(ISymbolTable symbols) {
        int t = getImmediateDestinationAddress();
        // Without a table, or when no symbol sits at the target, the hex address is shown.
        String s = symbols != null ? symbols.instAddrToSymbol(t) : null;
        return s != null ? s : Unsigned32.toHex(t);
    }

    public String disassemble(ISymbolTable symbols) {
        if (opcode == null)
            return ".word " + Unsigned32.toHex(word);
        String a = getRAField().toString(), b = getRBField().toString(), c = getRCField().toString();
        String ops;
        switch (opcode.getFormat()) {
        case RRR: ops = c + ", " + a + ", " + b; break;
        case RRI5: ops = c + ", " + a + ", " + getIMM5Field(); break;
        case RA: ops = a; break;
        case RC: ops = c; break;
        case RCRA: ops = c + ", " + a; break;
        // A zero immediate prints no operand, leaving the bare mnemonic.
        case IMM5: ops = getIMM5Field() != 0 ? Integer.toString(getIMM5Field()) : ""; break;
        case RDCTL: ops = c + ", " + getCtlField(); break;
        case WRCTL: ops = getCtlField() + ", " + a; break;
        case CUSTOM:
            ops = getIMM8Field() + ", " + (getWRITERCField() ? "" : "c") + c + ", " + (getREADRAField() ? "" : "c") + a
                    + ", " + (getREADRBField() ? "" : "c") + b;
            break;
        case IRRS: ops = b + ", " + a + ", " + getS16(); break;
        case IRRU: ops = b + ", " + a + ", " + getU16(); break;
        // Memory operands read as B, offset(A), unlike the RRR form's C, A, B order.
        case MEM: ops = b + ", " + getS16() + "(" + a + ")"; break;
        case CACHE: ops = getS16() + "(" + a + ")"; break;
        case BRANCH: ops = a + ", " + b + ", " + target(symbols); break;
        case BR:
        case JUMP: ops = target(symbols); break;
        default: ops = "";
        }
        return ops.isEmpty() ? opcode.getMnemonic() : opcode.getMnemonic() + " " + ops;
    }

    @Override
    public String toString() {
        return disassemble(null);
    }
}
