/*
 * Loads the PROGBITS contents of an ELF executable into a target and sets the program counter to
 * its entry address. The deprecated path writes each segment synchronously through a memory
 * service. It can first reset the processor when a "-reset" string switch is present, and it
 * records the loaded file in the context. The channel path submits asynchronous writes, waits on
 * every returned future, then sets the first thread's program counter. Progress totals sum
 * PROGBITS section sizes in PT_LOAD segments, and each ELF handle is closed in a finally block.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ILoaderService;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorLoader;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.IProcessorThread;
import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.elf.IProgramHdr;
import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.elf.ISectionHdr;
import com.torrazo.systemconsole.elf.ISegment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class ELFLoader implements ILoaderService, IProcessorLoader {

	public boolean isFileSupported(final File executable) {
		try {
			return ELF.isELF(executable);
		} catch (IOException ioe) {
			// An I/O error while checking the file is reported as unsupported instead of being
			// propagated.
			return false;
		}
	}

	@Deprecated
	public void load(IMemoryService ps, File executable,
			IInterfaceContext context, ILoadProgressNotifier progress) throws Exception {
		// The optional reset and debug-mode entry happen before the service is opened, so the
		// processor is halted before any memory write.
		preLoadTasks(ps, executable, context);
		ps.open();
		try {

		IELF elf = ELFProvider.open(executable);
		try {
		// Without a notifier the total is never read, so the sizing pass over the sections is
		// skipped.
		int total = (progress != null) ? getTotalToLoad(elf) : 1;
		int curr = 0;

		for (ISegment seg : elf.getSegments()) {
			// curr accumulates bytes written so far, so progress continues across segments;
			// segments writing 100 and 40 bytes start reporting at 0 and 100.
			curr += loadSegment(ps, seg, curr, total, progress);
		}

		// let anybody know what file we just loaded
		context.putInterface(File.class, executable);
		} finally {

		// close the ELF file
		elf.close();
		elf = null;
		}
		
		} finally {
		ps.close();
		}
		// Runs only after the service was closed and only when loading threw nothing.
		postLoadTasks(ps, executable, context);
	}
	
	public void load(IProcessorChannel chan, File executable,
			ILoadProgressNotifier progress, Set<Switch> switches)
			throws Exception {
		
		// A null switch set is treated as empty so the contains check cannot fail.
		if (switches == null) {
			switches = Collections.emptySet();
		}
		
		IELF elf = ELFProvider.open(executable);
		
		try {
		if (switches.contains(IProcessorLoader.Switch.RESET)) {
			// Both reset calls run before anything is written, so every write lands on the reset
			// target.
			chan.reset(true, true);
			chan.reset(false, true);
		}

		int total = (progress != null) ? getTotalToLoad(elf) : 1;
		int curr = 0;
		List<Future<Void>> futures = new ArrayList<Future<Void>>();
	
		for (ISegment seg : elf.getSegments()) {
			curr += loadSegment(chan, seg, curr, total, futures, progress);
		}
		
		// Futures are awaited in submission order; the first failed write ends the loop and its
		// cause is rethrown wrapped in a RuntimeException.
		while (! futures.isEmpty()) {
			Future<Void> future = futures.remove(0);
			
			try {
				future.get();
			} catch (ExecutionException e) {
				throw new RuntimeException(e.getCause());
			} catch (InterruptedException e) {
				// Restores the interrupt flag before rethrowing so callers still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw e;
			}
		}
		
		IAddress entry = elf.getEntryAddress();
		ByteBuffer buff = ByteBuffer.allocate(entry.sizeInBytes());
		
		// The entry is written little-endian here, whatever byte order the ELF uses.
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		List<?> threads = chan.getThreads();
		// Only the first thread's program counter is set; an empty thread list throws here.
		IProcessorThread thread = (IProcessorThread) threads.get(0);
		IRegister pc = thread.getProgramCounter();
		
		entry.getValue(buff);
		// Rewinds after getValue so setValue reads from the first byte.
		buff.position(0);
		pc.setValue(buff);
		} finally {
		elf.close();
		elf = null;
		}
	}

	protected void preLoadTasks(IMemoryService ps, File executable,
			IInterfaceContext context) throws Exception {
		// The reset needs a system node in the context that offers a processor service; if either
		// is absent the switch has no effect.
		if (getResetFlag(context)) {
			if (context.getAvailableInterfaces().contains(ISystemNode.class)) {
				ISystemNode pointedToNode = context
						.getInterface(ISystemNode.class);
				if (pointedToNode.getAvailableInterfaces().contains(
						IProcessorService.class)) {
					IProcessorService procService = null;
					procService = pointedToNode
							.getInterface(IProcessorService.class);
					procService.resetAndEnterDebugMode();
				}
			}
		}
	}

	protected void postLoadTasks(IMemoryService ps, File executable,
			IInterfaceContext context) throws Exception {
	}

	@Deprecated
	public void initializeRegisters(IProcessorService ps,
			IInterfaceContext context) throws Exception {
		// Reads the file that the deprecated load stored in the context, so this must run after
		// that load.
		File executable = context.getInterface(File.class);
		IELF elf = ELFProvider.open(executable);
		IAddress entry = elf.getEntryAddress();
		ByteBuffer buff = ByteBuffer.allocate(entry.sizeInBytes());
		// The entry value will be automatically byte swapped based on the
		// return value of getByteOrder not the elf
		buff.order(ps.getByteOrder());
		Logger l = context.getInterface(Logger.class);
		if (l != null) {
			l.info("Initializing program counter to entry point: " + entry);
		}
		IRegister pc = ps.getProgramCounter();
		entry.getValue(buff);
		buff.position(0);
		pc.setValue(buff);
		elf.close();
		elf = null;
	}
	
	/**
	 * PROGBITS sections are written each at its own offset in the segment from the segment's
	 * physical address. Other section types are skipped. Returns the bytes written, and sizes are
	 * cast to int.
	 */
	protected int loadSegment(IMemoryService ps, ISegment seg, int curr, int total,
			ILoadProgressNotifier progress) throws Exception {
		IAddress start = seg.getPhysicalAddress();
		int offset = 0;
		int memSize = 0;
		
		for (ISection s : seg.getSections()) {
			String name = s.getName().toString();
			int size;

			size = (int) s.getSectionSize();
			if (s.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS)) {

				if (progress != null) {
					progress.loadProgress(name, 0, size, curr, total);
				}

				IAddress memAddr;
				// The section's offset from the segment's virtual base is applied to the physical
				// address; a section at virtual 0x8100 in a segment at virtual 0x8000 and physical
				// 0x0 goes to 0x100.
				memAddr = ps.createRelativeAddressInBytes(start, (int) (s.getSectionAddress() - seg.getVirtualAddress().getLowerValue()));
				ByteBuffer buff = s.getPayload();
				ps.writeMemory(memAddr, buff, size);
				memSize += size;

				offset += size;
				if (progress != null)
					progress.loadProgress(name, size, size, curr
							+ size, total);
			}
		}
		return memSize;                                            
	}
	
	protected int loadSegment(IMasterChannel chan, ISegment seg, int curr, int total, List<Future<Void>> futures, 
			ILoadProgressNotifier progress) throws Exception {
		long start = seg.getPhysicalAddress().getLowerValue();
		int offset = 0;
		int memSize = 0;
		
		for (ISection s : seg.getSections()) {
			String name = s.getName().toString();
			int size;

			if (s.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS)) {
				size = (int) s.getSectionSize();

				if (progress != null) {
					progress.loadProgress(name, 0, size, curr, total);
				}

				// Same rebasing as the memory-service variant, done on raw long values before the
				// address is created.
				IAddress memAddr = chan.getFactory().createAddress(start + s.getSectionAddress() - seg.getVirtualAddress().getLowerValue());
				// slice gives the asynchronous write its own position and limit over the payload
				// bytes.
				ByteBuffer buff = s.getPayload().slice();
		
				Future<Void> future = chan.writeMemory(memAddr, buff);
				// Writes are only submitted here; the caller waits on the collected futures.
				futures.add(future);
				memSize += size;

				offset += size;
				if (progress != null)
					progress.loadProgress(name, size, size, curr
							+ size, total);
			}
		}
		return memSize;                                            
	}

	/**
	 * Only PROGBITS sections of PT_LOAD segments count, and their long sizes are summed into an
	 * int.
	 */
	int getTotalToLoad(IELF elf) {
		int total = 0;

		for (ISegment segment : elf.getSegments()) {
			if (segment.getType().equals(IProgramHdr.SegmentType.PT_LOAD)) {
				for (ISection s : segment.getSections()) {
					if (s.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS)) {
						total += s.getSectionSize();
					}
				}
			}
		}
		return total;
	}

	protected boolean getResetFlag(IInterfaceContext context) {
		// Switches come from a String array in the context; matching is case-insensitive and stops
		// at the first "-reset".
		String[] switches = context.getInterface(String[].class);
		boolean reset = false;
		if (switches != null) {
			for (String s : switches) {
				if (s.equalsIgnoreCase("-reset")) {
					reset = true;
					break;
				}
			}
		}

		return reset;
	}
}
