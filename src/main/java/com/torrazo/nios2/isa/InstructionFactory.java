/*
 * Builds Instruction objects either straight from a word or by encoding assembly text. assemble
 * looks up the mnemonic, checks the operand count for its format and fills six field slots. It
 * packs them into a word laid out for the opcode's kind (jump, OP 0x3a, custom or immediate) and
 * hands that word to the Instruction constructor, so the same accessors serve both paths.
 */
package com.torrazo.nios2.isa;

import java.util.List;

/**
 * Makes Nios II instructions from machine words and from assembly text.
 */
public class InstructionFactory {

    private InstructionFactory() {}

    public static IInstruction decode(int instAddr, int instWord) {
        return new Instruction(instAddr, instWord);
    }

    /**
     * @throws IllegalArgumentException if the text is not a Nios II instruction
     */
    public static IInstruction assemble(ISymbolTable symbolTable, int instAddr, String assemblyInst) {
        List<String> parts = AssemblyInstParser.parseAssemblyInst(assemblyInst);
        // The parser's first element is taken as the mnemonic and the rest as operands.
        return assemble(symbolTable, instAddr, parts.get(0), parts.subList(1, parts.size()));
    }

    /**
     * @throws IllegalArgumentException if the mnemonic is unknown or an operand does not fit
     */
    public static IInstruction assemble(ISymbolTable symbolTable, int instAddr, String mnemonic, List<String> operands) {
        Opcode o = Opcode.find(mnemonic);
        if (o == null)
            throw new IllegalArgumentException("Unknown instruction " + mnemonic);
        int[] f = new int[6]; // A, B, C, IMM, N, custom flags
        String[] ops = operands.toArray(new String[0]);
        switch (o.getFormat()) {
        // RRR text lists C first, then A and B, the order disassemble prints.
        case RRR: count(o, ops, 3); f[2] = reg(ops[0]); f[0] = reg(ops[1]); f[1] = reg(ops[2]); break;
        case RRI5: count(o, ops, 3); f[2] = reg(ops[0]); f[0] = reg(ops[1]); f[3] = imm(symbolTable, ops[2]); break;
        // CALLR encodes 31 in its C field implicitly; only A is given in text.
        case RA: count(o, ops, 1); f[0] = reg(ops[0]); if (o == Opcode.CALLR) f[2] = 31; break;
        case RC: count(o, ops, 1); f[2] = reg(ops[0]); break;
        case RCRA: count(o, ops, 2); f[2] = reg(ops[0]); f[0] = reg(ops[1]); break;
        case NONE:
            count(o, ops, 0);
            // These opcodes take no operands but encode fixed register numbers in their fields.
            if (o == Opcode.RET) f[0] = 31;
            if (o == Opcode.ERET) { f[0] = 29; f[1] = 30; }
            if (o == Opcode.BRET) { f[0] = 30; f[2] = 30; }
            break;
        case IMM5:
            // Zero or one operand is accepted; more than one fails in count, and a missing one
            // encodes 0.
            if (ops.length > 1) count(o, ops, 1);
            f[2] = o == Opcode.TRAP ? 29 : 30;
            f[3] = ops.length > 0 ? imm(symbolTable, ops[0]) : 0;
            break;
        case RDCTL: count(o, ops, 2); f[2] = reg(ops[0]); f[3] = ctl(ops[1]); break;
        case WRCTL: count(o, ops, 2); f[3] = ctl(ops[0]); f[0] = reg(ops[1]); break;
        case CUSTOM:
            count(o, ops, 4);
            f[4] = imm(symbolTable, ops[0]);
            // Operands 1 to 3 fill C, A and B; a register operand sets its flag (bit 14, 16 or
            // 15), while a c-prefixed one is a plain number with its flag clear, e.g. "5, r2, c3,
            // r4" gives N 5, C 2 with bit 14, A 3, and B 4 with bit 15.
            int[] fields = { 2, 0, 1 }, flags = { 1 << 14, 1 << 16, 1 << 15 };
            for (int i = 0; i < 3; i++) {
                String r = ops[i + 1].trim();
                boolean custom = r.startsWith("c") || r.startsWith("C");
                f[fields[i]] = custom ? number(r.substring(1)) : reg(r);
                if (!custom)
                    f[5] |= flags[i];
            }
            break;
        case IRRS:
        case IRRU: count(o, ops, 3); f[1] = reg(ops[0]); f[0] = reg(ops[1]); f[3] = imm(symbolTable, ops[2]); break;
        case MEM: count(o, ops, 2); f[1] = reg(ops[0]); mem(symbolTable, ops[1], f); break;
        case CACHE: count(o, ops, 1); mem(symbolTable, ops[0], f); break;
        // The offset is relative to the following instruction, the inverse of
        // getImmediateDestinationAddress: target 0x0FFC at address 0x1000 gives -4 -
        // BytesPerInstWord.
        case BRANCH: count(o, ops, 3); f[0] = reg(ops[0]); f[1] = reg(ops[1]); f[3] = imm(symbolTable, ops[2]) - instAddr - IInstruction.BytesPerInstWord; break;
        case BR: count(o, ops, 1); f[3] = imm(symbolTable, ops[0]) - instAddr - IInstruction.BytesPerInstWord; break;
        // The byte target becomes a word index; the 26-bit mask applied when packing drops its top
        // bits.
        case JUMP: count(o, ops, 1); f[3] = imm(symbolTable, ops[0]) >>> 2; break;
        }
        int word;
        // Masks keep only the low bits of each immediate, so a branch offset of -8 packs as 0xFFF8
        // in IMM16.
        if (o.getFormat() == Opcode.Format.JUMP)
            word = ((f[3] & 0x3ffffff) << 6) | o.getOP();
        else if (o.getOP() == 0x3a)
            word = (f[0] << 27) | (f[1] << 22) | (f[2] << 17) | (o.getOPX() << 11) | ((f[3] & 0x1f) << 6) | 0x3a;
        else if (o == Opcode.CUSTOM)
            word = (f[0] << 27) | (f[1] << 22) | (f[2] << 17) | f[5] | ((f[4] & 0xff) << 6) | o.getOP();
        else
            word = (f[0] << 27) | (f[1] << 22) | ((f[3] & 0xffff) << 6) | o.getOP();
        return new Instruction(instAddr, word);
    }

    private static void count(Opcode o, String[] ops, int n) {
        if (ops.length != n)
            throw new IllegalArgumentException(o.getMnemonic() + " takes " + n + " operand(s), not " + ops.length);
    }

    private static int reg(String name) {
        Register r = Register.find(name);
        if (r == null)
            throw new IllegalArgumentException(name + " is not a Nios II register");
        return r.getRegNum();
    }

    private static int ctl(String name) {
        ControlRegister r = ControlRegister.find(name);
        if (r == null)
            throw new IllegalArgumentException(name + " is not a Nios II control register");
        return r.getRegNum();
    }

    private static int number(String text) {
        try {
            return (int) (long) Long.decode(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(text + " is not a number");
        }
    }

    /** A number, or a symbol of the symbol table. */
    private static int imm(ISymbolTable symbols, String text) {
        try {
            // Long.decode accepts a sign and 0x, # or leading-0 octal prefixes, so "010" is 8; the
            // int cast keeps the low 32 bits.
            return (int) (long) Long.decode(text.trim());
        } catch (NumberFormatException e) {
            // Text that is not a number is looked up as a symbol; without a table it fails.
            if (symbols == null)
                throw new IllegalArgumentException(text + " is not a number");
            return symbols.symbolToInstAddr(text.trim());
        }
    }

    /** "offset(reg)" into the A and IMM fields. */
    private static void mem(ISymbolTable symbols, String text, int[] f) {
        // The last ')' closes the register, and an empty offset means 0, as in "(r3)".
        int open = text.indexOf('('), close = text.lastIndexOf(')');
        if (open < 0 || close < open)
            throw new IllegalArgumentException(text + " is not of the form offset(register)");
        String offs = text.substring(0, open).trim();
        f[3] = offs.isEmpty() ? 0 : imm(symbols, offs);
        f[0] = reg(text.substring(open + 1, close));
    }
}
