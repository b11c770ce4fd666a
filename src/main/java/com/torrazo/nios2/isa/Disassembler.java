package com.torrazo.nios2.isa;

/**
 * This class provides a convenient interface for disassembling Nios II machine code instructions.
 * 
 * This class is purely static. It should not be instantiated.
 */
public class Disassembler {
    
    private Disassembler() {}

    /**
     * Returns the assembly representation for the given machine code instruction.
     * @param instWord A 32-bit Nios II machine code instruction, represented in Java
     * as a signed int.
     * @return The disassembly. It will start with the mnemonic, followed by a space, and 
     * then a comma separated list of operands. 
     */
    public static String disassemble(ISymbolTable symbolTable, int instAddr, int instWord) {
        IInstruction instruction;
        
        // Decoding uses only the address and the word, and the symbol table is applied later when
        // the text is produced.
        instruction = InstructionFactory.decode(instAddr, instWord);
        return disassemble(symbolTable, instruction);
    }
    
    /**
     * This passes a null symbol table, and the instruction's disassemble method decides how null
     * is treated.
     */
    public static String disassemble(int instAddr, int instWord) {
        return disassemble(null, instAddr, instWord);
    }
    
    public static String disassemble(ISymbolTable symbolTable, IInstruction instruction) {
        return instruction.disassemble(symbolTable);
    }

    public static String disassemble(IInstruction instruction) {
        return disassemble(null, instruction);
    }
}
