package com.torrazo.nios2.isa;

import java.util.List;

/**
 * Provides a convenient interface for assembling Nios II assembly instructions.
 * 
 * This class is purely static. It should not be instantiated.
 */
public class Assembler {
    
    private Assembler() {}
    
    /**
     * Returns the binary opcode for the given assembly instruction. 
     * @param assemblyInst A complete Nios II assembly instruction. The instruction
     * must not contain any C-style comments. The instruction must start with the 
     * mnemonic for the instruction, followed by a space, followed by a comma separated
     * list of operands.
     * @return The 32-bit opcode of the instruction, represented in Java as a signed int.
     */
    public static int assemble(ISymbolTable symbolTable, int instAddr, String assemblyInst) {
        IInstruction instruction;
        // The symbol table and address go to the factory unchanged; only the encoded word of the
        // built instruction is returned.
        instruction = InstructionFactory.assemble(symbolTable, instAddr, assemblyInst);
        return instruction.getInstWord();
    }
    
    /**
     * This passes a null symbol table, and InstructionFactory decides how null is handled.
     */
    public static int assemble(int instAddr, String assemblyInst) {
        return assemble(null, instAddr, assemblyInst);
    }
    
    /**
     * This takes the mnemonic and operands already split, in the form parseAssemblyInst returns,
     * so the instruction text is not split here.
     */
    public static int assemble(ISymbolTable symbolTable, int instAddr, String mnemonic, List<String> operands) {
        IInstruction instruction;
        instruction = InstructionFactory.assemble(symbolTable, instAddr, mnemonic, operands);
        return instruction.getInstWord();
    }

    public static int assemble(int instAddr, String mnemonic, List<String> operands) {
        return assemble(null, instAddr, mnemonic, operands);
    }

}
