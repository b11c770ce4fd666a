package com.torrazo.nios2.isa;

import java.util.ArrayList;

/**
 * This class provides a convenient way to extract the mnemonic and operands from an assembly 
 * instruction string. 
 *
 * The class is purely static and should not be instantiated. 
 *
 */
public class AssemblyInstParser {

    private AssemblyInstParser() {}
    
    /**
     * Tokenizes an assembly instruction string. The returned list contains first the mnemonic 
     * and then each operand, in the order it appeared in the instruction. 
     * @param assemblyInst The assembly instruction to extract the mnemonic and operands from.
     * @return An list containing the mnemonic as the first element, followed by comma separated 
     * operands in the order they appeared in {@code assemblyInst}. The operands will have 
     * whitespace trimmed from them, but will not otherwise have been interpreted (operands will 
     * not have been fully broken apart). For instance, "ldw r3, 4(sp)" would result in three 
     * entries: {"ldw", "r3", "4(sp)"}. Operands will not be converted to uppercase.
     * @throws IllegalArgumentException {@code assemblyInst} was whitespace only, or it contained
     * no space but did contain a comma.
     */
    public static ArrayList<String> parseAssemblyInst(String assemblyInst) {
        ArrayList<String> parsedInst = new ArrayList<>();
        
        // A null instruction throws NullPointerException here, not IllegalArgumentException.
        assemblyInst = assemblyInst.trim();
        
        if (assemblyInst.length() == 0) {
            throw new IllegalArgumentException("Attempt to assemble empty instruction");
        }
        
        // Only the first space separates the mnemonic, and any later spaces stay inside the
        // operand text.
        int operandsIndex = assemblyInst.indexOf(" ");
        if (operandsIndex == -1) {
            parsedInst.add(assemblyInst);
            // With no space the whole text is the mnemonic, so a comma here means input like
            // "ldw,r3".
            if (assemblyInst.indexOf(",") != -1) {
                throw new IllegalArgumentException("Mnemonic must be separated from the first operand with a space, not a comma");
            }
        } else {
            String mnemonic = assemblyInst.substring(0, operandsIndex);
            // The operand text keeps its leading space, which the trim below removes. split drops
            // a trailing empty piece, so "add r1," gives one operand, but "add r1,,r2" keeps an
            // empty middle operand.
            String operands = assemblyInst.substring(operandsIndex, assemblyInst.length());
            
            parsedInst.add(mnemonic);
            for (String operand : operands.split(",")) {
                parsedInst.add(operand.trim());
            }
        }
        
        return parsedInst;
    }
    

}
