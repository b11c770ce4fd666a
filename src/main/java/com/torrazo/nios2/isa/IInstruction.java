/*
 * Describes a Nios II instruction: its address, its 32-bit word, its opcode, its raw fields and
 * predicates that classify it. Assembler reads getInstWord from instances that InstructionFactory
 * builds, and Disassembler calls disassemble on them.
 */
package com.torrazo.nios2.isa;

public interface IInstruction {

    /**
     * One instruction word is 4 bytes, which fits the 32-bit int that getInstWord returns.
     */
    public static final int BytesPerInstWord = 4;
    
    public int getInstAddr();
    
    public int getInstWord();
    
    public Opcode getOpcode();
    
    /**
     * The symbol table may be null, since the single-argument overloads in Disassembler pass null.
     */
    String disassemble(ISymbolTable symbolTable);

    public Register getRAField();

    public Register getRBField();

    public Register getRCField();

    public int getIMM5Field();

    public ControlRegister getCtlField();

    public int getIMM8Field();

    public int getIMM16Field();

    public int getIMM26Field();

    public int getOPField();

    public int getOPXField();
    
    public boolean getREADRAField();

    public boolean getREADRBField();

    public boolean getWRITERCField();
    
    public int getS16();

    public int getU16();
    
    public int getL16();

    public int getL26();

    public boolean isControlTransfer();

    public boolean isBranch();

    public boolean isConditional();

    public boolean isLoad();

    public boolean isStore();

    public boolean hasImmediateDestinationAddress();

    public int getImmediateDestinationAddress();

    public boolean isDataAccess();
    
    public boolean isDCT();
    
    public boolean isIDCT();

}
