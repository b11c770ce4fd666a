package com.torrazo.nios2.isa;

/**
 * The Nios II instructions: the OP field (and OPX field for R-type instructions, OP 0x3a) and the
 * operand syntax of each. The lower-case constant name is the mnemonic.
 */
public enum Opcode {
    CALL(0x00, -1, Format.JUMP),
    JMPI(0x01, -1, Format.JUMP),
    LDBU(0x03, -1, Format.MEM),
    ADDI(0x04, -1, Format.IRRS),
    STB(0x05, -1, Format.MEM),
    BR(0x06, -1, Format.BR),
    LDB(0x07, -1, Format.MEM),
    CMPGEI(0x08, -1, Format.IRRS),
    LDHU(0x0b, -1, Format.MEM),
    ANDI(0x0c, -1, Format.IRRU),
    STH(0x0d, -1, Format.MEM),
    BGE(0x0e, -1, Format.BRANCH),
    LDH(0x0f, -1, Format.MEM),
    CMPLTI(0x10, -1, Format.IRRS),
    INITDA(0x13, -1, Format.CACHE),
    ORI(0x14, -1, Format.IRRU),
    STW(0x15, -1, Format.MEM),
    BLT(0x16, -1, Format.BRANCH),
    LDW(0x17, -1, Format.MEM),
    CMPNEI(0x18, -1, Format.IRRS),
    FLUSHDA(0x1b, -1, Format.CACHE),
    XORI(0x1c, -1, Format.IRRU),
    BNE(0x1e, -1, Format.BRANCH),
    CMPEQI(0x20, -1, Format.IRRS),
    LDBUIO(0x23, -1, Format.MEM),
    MULI(0x24, -1, Format.IRRS),
    STBIO(0x25, -1, Format.MEM),
    BEQ(0x26, -1, Format.BRANCH),
    LDBIO(0x27, -1, Format.MEM),
    CMPGEUI(0x28, -1, Format.IRRU),
    LDHUIO(0x2b, -1, Format.MEM),
    ANDHI(0x2c, -1, Format.IRRU),
    STHIO(0x2d, -1, Format.MEM),
    BGEU(0x2e, -1, Format.BRANCH),
    LDHIO(0x2f, -1, Format.MEM),
    CMPLTUI(0x30, -1, Format.IRRU),
    CUSTOM(0x32, -1, Format.CUSTOM),
    INITD(0x33, -1, Format.CACHE),
    ORHI(0x34, -1, Format.IRRU),
    STWIO(0x35, -1, Format.MEM),
    BLTU(0x36, -1, Format.BRANCH),
    LDWIO(0x37, -1, Format.MEM),
    RDPRS(0x38, -1, Format.IRRS),
    FLUSHD(0x3b, -1, Format.CACHE),
    XORHI(0x3c, -1, Format.IRRU),
    ERET(0x3a, 0x01, Format.NONE),
    ROLI(0x3a, 0x02, Format.RRI5),
    ROL(0x3a, 0x03, Format.RRR),
    FLUSHP(0x3a, 0x04, Format.NONE),
    RET(0x3a, 0x05, Format.NONE),
    NOR(0x3a, 0x06, Format.RRR),
    MULXUU(0x3a, 0x07, Format.RRR),
    CMPGE(0x3a, 0x08, Format.RRR),
    BRET(0x3a, 0x09, Format.NONE),
    ROR(0x3a, 0x0b, Format.RRR),
    FLUSHI(0x3a, 0x0c, Format.RA),
    JMP(0x3a, 0x0d, Format.RA),
    AND(0x3a, 0x0e, Format.RRR),
    CMPLT(0x3a, 0x10, Format.RRR),
    SLLI(0x3a, 0x12, Format.RRI5),
    SLL(0x3a, 0x13, Format.RRR),
    WRPRS(0x3a, 0x14, Format.RCRA),
    OR(0x3a, 0x16, Format.RRR),
    MULXSU(0x3a, 0x17, Format.RRR),
    CMPNE(0x3a, 0x18, Format.RRR),
    SRLI(0x3a, 0x1a, Format.RRI5),
    SRL(0x3a, 0x1b, Format.RRR),
    NEXTPC(0x3a, 0x1c, Format.RC),
    CALLR(0x3a, 0x1d, Format.RA),
    XOR(0x3a, 0x1e, Format.RRR),
    MULXSS(0x3a, 0x1f, Format.RRR),
    CMPEQ(0x3a, 0x20, Format.RRR),
    DIVU(0x3a, 0x24, Format.RRR),
    DIV(0x3a, 0x25, Format.RRR),
    RDCTL(0x3a, 0x26, Format.RDCTL),
    MUL(0x3a, 0x27, Format.RRR),
    CMPGEU(0x3a, 0x28, Format.RRR),
    INITI(0x3a, 0x29, Format.RA),
    TRAP(0x3a, 0x2d, Format.IMM5),
    WRCTL(0x3a, 0x2e, Format.WRCTL),
    CMPLTU(0x3a, 0x30, Format.RRR),
    ADD(0x3a, 0x31, Format.RRR),
    BREAK(0x3a, 0x34, Format.IMM5),
    SYNC(0x3a, 0x36, Format.NONE),
    SUB(0x3a, 0x39, Format.RRR),
    SRAI(0x3a, 0x3a, Format.RRI5),
    SRA(0x3a, 0x3b, Format.RRR);

    /**
     * How the operands are written: r = register field, s16/u16 = immediate, ctl = control register.
     */
    public enum Format {
        /** rC, rA, rB */ RRR,
        /** rC, rA, imm5 */ RRI5,
        /** rA */ RA,
        /** rC */ RC,
        /** rC, rA */ RCRA,
        /** no operands */ NONE,
        /** imm5 */ IMM5,
        /** rC, ctlN */ RDCTL,
        /** ctlN, rA */ WRCTL,
        /** N, rC, rA, rB */ CUSTOM,
        /** rB, rA, s16 */ IRRS,
        /** rB, rA, u16 */ IRRU,
        /** rB, s16(rA) */ MEM,
        /** s16(rA) */ CACHE,
        /** rA, rB, label */ BRANCH,
        /** label */ BR,
        /** label (J-type) */ JUMP
    }

    private final int op;
    private final int opx;
    private final Format format;

    private Opcode(int op, int opx, Format format) {
        this.op = op;
        this.opx = opx;
        this.format = format;
    }

    public int getOP() {
        return op;
    }

    /** @return the OPX field, or -1 for an I-type or J-type instruction */
    public int getOPX() {
        return opx;
    }

    public Format getFormat() {
        return format;
    }

    public String getMnemonic() {
        return name().toLowerCase();
    }

    /** @return the instruction with these fields, or null if the word is not a Nios II instruction */
    public static Opcode find(int op, int opx) {
        for (Opcode o : values())
            if (o.op == op && (op != 0x3a || o.opx == opx))
                return o;
        return null;
    }

    /** @return the instruction with this mnemonic (any case), or null */
    public static Opcode find(String mnemonic) {
        for (Opcode o : values())
            if (o.name().equalsIgnoreCase(mnemonic.trim()))
                return o;
        return null;
    }
}
