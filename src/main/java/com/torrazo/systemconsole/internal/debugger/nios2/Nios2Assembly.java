/*
 * Gives a debugger configuration node Nios II disassembly by registering itself as the node's
 * IAssembly. disassemble reads each region's bytes into a buffer and cuts them into 4-byte words.
 * Each word becomes a Nios2Instruction, which is a 4-byte subregion at its address, decoded
 * through InstructionFactory.
 */
package com.torrazo.systemconsole.internal.debugger.nios2;

import com.torrazo.nios2.isa.InstructionFactory;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IAssembly;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.internal.core.SystemObject;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Nios2Assembly extends SystemObject implements IAssembly {

	public Nios2Assembly(ISystemNode node) {
		super(node);
		node.putInterface(IAssembly.class, this);
	}
	
	@Override
	public void assemble(String line, ByteBuffer buff) throws Exception {
		throw new Exception("TBD");
	}

	@Override
	public List<IAssembly.IInstruction> disassemble(List<IRegion> regions) throws Exception {
		List<IInstruction> instructions = new LinkedList<IInstruction>();
		for (IRegion r : regions) {
			long addr = r.getStart().getLowerValue();
			// The buffer is as long as the region; if that length is not a multiple of four, the
			// last getInt finds too few bytes and throws.
			ByteBuffer buff = r.createBuffer((int)r.getLength());
			r.read(r.createAddress(addr), buff);
			// Rewinding after the read makes getInt start at the first byte read.
			buff.rewind();
			while (buff.hasRemaining()) {
				instructions.add(new Nios2Instruction(addr, buff.getInt(),r));
				addr += 4;
			}
		}
		return instructions;
	}

	static class Nios2Instruction extends SubRegion implements IInstruction {

		private com.torrazo.nios2.isa.IInstruction ins;

		public Nios2Instruction(long instAddr, int instWord, IRegion r) {
			super(r, instAddr);
			setLength(4);
			// The instruction address is cast to int before being passed to the decoder along with
			// the word.
			ins = InstructionFactory.decode((int)instAddr, instWord);
		}

		@Override
		public String getArguments() {
			String istr = getInstruction();
			String op = getOpcode();
			// Splits by length only: the text after as many characters as the opcode name has,
			// with leading spaces kept, or empty when the text is no longer than the name.
			String args =  op.length() < istr.length() ? istr.substring(op.length()) : ""; 
			return args;
		}

		@Override
		public String getOpcode() {
			return ins.getOpcode().name();
		}

		@Override
		public String getName() {
			return getInstruction();
		}

		@Override
		public String getInstruction() {
			return ins.disassemble(null);
		}
		
		@Override
		public String toString() {
			return getInstruction();
		}

	}

}
