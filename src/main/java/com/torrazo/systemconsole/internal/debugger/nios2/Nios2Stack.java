/*
 * Builds the Nios II call stack. unwind keeps the base Stack result and falls back to walking
 * saved frame pointers only when that result is null. The stack region is taken as running from
 * the current stack pointer up to the __alt_stack_pointer symbol. unwindUsingABI walks frames
 * inside the inherited location region: for each frame it reads the saved return address at fp+4
 * and the saved frame pointer at fp, stopping at the region end, on a read failure, or after
 * MAX_COUNT frames.
 */
package com.torrazo.systemconsole.internal.debugger.nios2;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.debugger.IMemory;
import com.torrazo.systemconsole.debugger.IStack;
import com.torrazo.systemconsole.debugger.IStackFrame;
import com.torrazo.systemconsole.debugger.maker.IStackMaker;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.debugger.ProcessorRegisterSet;
import com.torrazo.systemconsole.internal.debugger.Stack;
import com.torrazo.systemconsole.internal.dwarf.LocationContext;
import com.torrazo.systemconsole.program.IProgram;

import java.util.LinkedList;
import java.util.List;

public class Nios2Stack extends Stack {

	protected Nios2Stack(ISystemNode node) {
		super(node);
	}

	@Override
	protected List<IStackFrame> unwind() throws Exception {
		List<IStackFrame> frames = super.unwind();
		if (frames == null) {
			frames = unwindUsingABI();
		}
		return frames;
	}

	@Override
	protected IRegion computeStackLocationBeforeUnwind(IProgram pgm,
			IProcessorService ps) throws Exception {
		if (pgm != null) {
			// Without this symbol, or without a program, no stack region is given and null is
			// returned.
			IAddress stackTop = pgm.getGlobalSymbolLocation("__alt_stack_pointer");
			if (stackTop != null) {
				IMemory m = getMemory();
				long sp = Utility.getUnsigned32Register(ps.getStackPointer());
				return m.createSubRegion(node.getName(), m.createAddress(sp), stackTop);
			}
		}
		return null;
	}

	/**
	 * Caps the walk so that a saved frame-pointer chain that never reaches the region end still
	 * stops.
	 */
	static final int MAX_COUNT = 200;

	protected List<IStackFrame> unwindUsingABI() throws Exception {
		IProgram pgm = getProgram();
		if (pgm != null) {
			if (location != null) {
				List<IStackFrame> frames = new LinkedList<IStackFrame>();
				IProcessorService cpu = node.getInterface(IProcessorService.class);
				IRegion currRegisters = new ProcessorRegisterSet(cpu);
				IMemory mem = node.getInterface(IMemory.class);
				long pc = Utility.getUnsigned32Register(cpu.getProgramCounter());
				long fp = Utility.getUnsigned32Register(getRegister(cpu,"fp"));

				IAddress frameStart = location.getStart();
				// The first frame ends 8 bytes above fp and so takes in the two saved words; for
				// example fp 0x1000 gives an end of 0x1008.
				IAddress frameEnd = mem.createAddress(fp+8);

				int count = 0;
				IAddress pcAddr = mem.createAddress(pc);
				IAddress fpAddr = mem.createAddress(fp);
				while (count++ < MAX_COUNT) {
					// Every frame is given the same live register set and memory, not registers
					// restored for that frame.
					frames.add(createFrame(pcAddr,new LocationContext(mem, currRegisters),mem.createSubRegion(null,frameStart,frameEnd)));
					// A frame that ends exactly at the region end is the last one.
					if (frameEnd.equals(location.getEnd())) {
						// outermost frame
						break;
					}
					try {
						// saved return address sits one word above the saved frame pointer
						pcAddr = getAddressAtAddress(mem.createRelativeAddressInBytes(fpAddr,4));
						fpAddr = getAddressAtAddress(fpAddr);
						IAddress newfp = fpAddr;
						// A saved fp outside the region is clamped to 8 below the region end, so
						// the next frame ends at the region end and the loop stops there; an end
						// of 0x2000 gives fp 0x1FF8 and a frame end of 0x2000.
						if (!location.containsAddress(newfp)) 
							fpAddr = mem.createRelativeAddressInBytes(location.getEnd(), -8);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed read returns the frames found so far instead of failing the
						// whole unwind.
						return frames;
					}
					// Frames are contiguous: each one starts where the previous one ended.
					frameStart = frameEnd;
					frameEnd = mem.createRelativeAddressInBytes(fpAddr, 8);
				}
				return frames;
			}
		}
		return null;
	}
	
	/**
	 * Exact-name linear search through the CPU registers; returns null when no register has that
	 * name.
	 */
	public IRegister getRegister(IProcessorService cpu, String name) {
		for (IRegister r : cpu.getRegisters()) {
			if (r.getName().equals(name))
				return r;
		}
		return null;
	}

	IAddress getAddressAtAddress(IAddress addr) throws Exception {
		IMemory mem = getMemory();
		// Reads one 4-byte word and treats it as an address in the same memory.
		IRegion r = mem.createSubRegionInBytes(null, addr,4);
		long value = r.getPrimitiveUnsignedValue();
		return mem.createAddress(value);
	}

	public static class Maker implements IStackMaker {

		@Override
		public IStack createStack(ISystemNode node) {
			return new Nios2Stack(node);
		}
		
	}
	
}
