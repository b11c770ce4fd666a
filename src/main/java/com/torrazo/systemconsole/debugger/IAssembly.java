package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemObject;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Provides disassembly and possibly assembly of machine code.
 */
public interface IAssembly extends ISystemObject {
    /**
     * Represents a single disassembled instruction, e.g. on a RISC based system.
     */
    public interface IInstruction extends IRegion {
	/**
	 * @return Returns the formatted disassembly instruction, or <code>null</code> if disassemble was not successful.
	 *         In this case, the opcode found could be an invalid instruction code.
	 */
	String getInstruction();

	/**
	 * @return Returns the opcode part of the disassembled instruction, e.g. <code>add</code> if the full instruction
	 *         would be <code>add r1, r2, r3</code>.
	 */
	String getOpcode();

	/**
	 * @return Returns the arguments part of the disassembled instruction, e.g. <code>r1, r2, r3</code> if the full
	 *         instruction would be <code>add r1, r2, r3</code>.
	 */
	String getArguments();
    }

    /**
     * Disassembles the given list of regions.
     * 
     * @param region
     *            A list of regions that need disassembly.
     * @return Returns a {@link List} of {@link IInstruction} objects.
     * @throws Exception
     */
    List<IInstruction> disassemble(List<IRegion> region) throws Exception;

    /**
     * Assembles the given instruction in <code>String</code> format into machine code, and places the result in the
     * given buffer.
     * 
     * @param instruction
     *            The instruction to be assembled.
     * @param buffer
     *            A buffer object the result will be placed in. This object must have the correct size and byte order
     *            (use {@link ByteOrder} to determine the correct values).
     * @throws Exception
     */
    void assemble(String instruction, ByteBuffer buffer) throws Exception;
}
