/*
 * Loads the PT_LOAD segments of an ELF executable into a target and can verify them and set the
 * program counter to the entry point. Only sections of type SHT_PROGBITS are transferred, and each
 * one is placed at its own offset from the segment's physical address. The deprecated path writes
 * synchronously through an IMemoryService, between open and close calls. It also stores the
 * executable's File in the context so that initializeRegisters can reopen it later. The channel
 * path queues asynchronous writes and reads, keeps one SegmentRecord per section, and then waits
 * on them in order: writes first, then verification, then the program counter.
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
import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Loader for ELF files.
 * 
 * 
 */
public class ELFLoader implements ILoaderService, IProcessorLoader {

	@Override
	public boolean isFileSupported(File executable) {
		try {
			// Any I/O error while probing the file is reported as "not supported" rather than
			// thrown.
			return ELF.isELF(executable);
		} catch (IOException e) {
			return false;
		}
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	@Override
	public void load(IMemoryService ps, File executable, ISystemNode context,
			ILoadProgressNotifier progress) throws Exception {
		// The processor is reset first when the context carries a "-reset" switch; see
		// preLoadTasks.
		preLoadTasks(ps, executable, context);
		// open memory
		ps.open();
		try {
			IELF elf = ELFProvider.open(executable);
			try {

				// The total is only needed for progress reports, so without a notifier the file is
				// not scanned a second time and 1 is used instead.
				int total = progress != null ? getTotalToLoad(elf) : 1;
				int curr = 0;
				for (ISegment seg : elf.getSegments()) {
					if (seg.getType().equals(IProgramHdr.SegmentType.PT_LOAD))
						curr += loadSegment(ps, seg, curr, total, progress);
				}
				// Recording the File here is what lets initializeRegisters find the executable
				// afterwards.
				context.putInterface(File.class, executable);
			} finally {
				elf.close();
				elf = null;
			}
		} finally {
			// Memory is closed even if loading fails, but postLoadTasks only runs after a load
			// that succeeded.
			ps.close();
		}
		postLoadTasks(ps, executable, context);
	}

	public void load(IProcessorChannel chan, File executable,
			ILoaderService.ILoadProgressNotifier progress,
			Set<Switch> switches) throws Exception {
		// Treating null as an empty set means none of the actions below run and the file is only
		// opened and closed.
		if (switches == null)
			switches = Collections.emptySet();

		IELF elf = ELFProvider.open(executable);
		try {

			if (switches.contains(Switch.RESET)) {
				// The channel is reset twice, first with true and then with false as the first
				// argument, both with true as the second.
				chan.reset(true, true);
				chan.reset(false, true);
			}

			boolean doVerify = switches.contains(Switch.VERIFY);
			boolean doLoad = switches.contains(Switch.LOAD);

			// curr accumulates bytes loaded so far, and each segment's return value advances it.
			int total = progress != null ? getTotalToLoad(elf) : 1;
			int curr = 0;
			List<SegmentRecord> segRecords = new ArrayList<SegmentRecord>();
			for (ISegment seg : elf.getSegments()) {
				if (seg.getType().equals(IProgramHdr.SegmentType.PT_LOAD))
					curr += loadSegment(chan, seg, curr, total, progress, doLoad,
							doVerify, segRecords);
			}

			if (doLoad) {
				SystemConsole.logInfo("Loading " + executable + "...");
				for (SegmentRecord segRecord : segRecords) {
					try {
						// Waiting on every write guarantees that the whole image has landed before
						// verifying or touching the PC. The first failure is rethrown wrapped in a
						// RuntimeException.
						segRecord.getWriteFuture().get();
					} catch (ExecutionException e) {
						throw new RuntimeException(e.getCause());
					} catch (InterruptedException e) {
						// restore the interrupted flag
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			}

			if (doVerify) {
				SystemConsole.logInfo("Verifying " + executable + "...");
				// Exclusions match section names exactly, so for example with NOTEXT the ".text"
				// record is skipped but all other sections are still compared.
				Set<String> doNotInclude = new HashSet<String>();
				if (switches.contains(Switch.NOTEXT)) {
					doNotInclude.add(".text");
				}
				if (switches.contains(Switch.NORODATA)) {
					doNotInclude.add(".rodata");
				}
				if (switches.contains(Switch.NORWDATA)) {
					doNotInclude.add(".rwdata");
				}
				if (switches.contains(Switch.NOENTRY)) {
					doNotInclude.add(".entry");
				}
				if (switches.contains(Switch.NOEXCEPTIONS)) {
					doNotInclude.add(".exceptions");
				}

				for (SegmentRecord segRecord : segRecords) {
					if (doNotInclude.contains(segRecord.getName())) {
						// skip section
					} else {
						try {
							SystemConsole
									.logInfo(String.format(
											"Verifying %s 0x%x - 0x%x...",
											segRecord.getName(), segRecord
													.getAddress().getLowerValue(),
											segRecord.getAddress().getLowerValue()
													+ segRecord.getSize() - 1));
							// ByteBuffer.equals compares only the remaining bytes of each buffer,
							// so the positions and limits of the written buffer and the read-back
							// buffer both matter.
							if (segRecord.getReadFuture().get()
									.equals(segRecord.buff) == false) {
								SystemConsole.logInfo("failure \n");
								String error = String.format(
										"Verification failed in section %s 0x%x-0x%x",
										segRecord.getName(), segRecord.getAddress()
												.getLowerValue(), segRecord
												.getAddress().getLowerValue()
												+ segRecord.getSize() - 1);
								throw new RuntimeException(error);
							}
						} catch (ExecutionException e) {
							throw new RuntimeException(e.getCause());
						} catch (InterruptedException e) {
							// restore the interrupted flag
							Thread.currentThread().interrupt();
							throw e;
						}
					}
				}

			}

			// The PC is only set when the image was loaded. It is written into the first thread
			// only, and the buffer is always little-endian here, unlike initializeRegisters, which
			// uses the processor's byte order.
			if (doLoad) {
				// set the program counter to the entry point
				IAddress entry = elf.getEntryAddress();
				ByteBuffer buff = ByteBuffer.allocate(entry.sizeInBytes());
				buff.order(ByteOrder.LITTLE_ENDIAN);
				IProcessorThread thread = chan.getThreads().get(0);
				IRegister pc = thread.getProgramCounter();
				entry.getValue(buff);
				// getValue advances the buffer, so it is rewound before setValue reads it.
				buff.position(0);
				pc.setValue(buff);
				SystemConsole.logInfo(String.format("Setting PC to 0x%x ...\n",
						entry.getLowerValue()));
			}
		} finally {
			elf.close();
			elf = null;
		}
	}

	protected void preLoadTasks(IMemoryService ps, File executable,
			IInterfaceContext context) throws Exception {
		// Reset happens only when both the "-reset" switch and a node exposing IProcessorService
		// are present; otherwise nothing is done.
		if (getResetFlag(context)
				&& context.getAvailableInterfaces().contains(
						ISystemNode.class)) {
			ISystemNode pointedToNode = context
					.getInterface(ISystemNode.class);
			if (pointedToNode.getAvailableInterfaces().contains(
					IProcessorService.class)) {
				IProcessorService procService = pointedToNode
						.getInterface(IProcessorService.class);
				procService.resetAndEnterDebugMode();
			}
		}
	}

	protected void postLoadTasks(IMemoryService ps, File executable,
			ISystemNode context) throws Exception {

	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public void initializeRegisters(IProcessorService ps,
			IInterfaceContext context) throws Exception {
		// Expects the File stored in the context by the deprecated load method.
		File executable = context.getInterface(File.class);
		IELF elf = ELFProvider.open(executable);
		IAddress entry = elf.getEntryAddress();
		ByteBuffer buff = ByteBuffer.allocate(entry.sizeInBytes());
		buff.order(ps.getByteOrder());
		Logger l = context.getInterface(Logger.class);
		if (l != null)
			l.info("Initializing program counter to entry point: " + entry);
		IRegister pc = ps.getProgramCounter();
		entry.getValue(buff);
		buff.position(0);
		pc.setValue(buff);

		elf.close();
		elf = null;
	}

	protected int loadSegment(IMemoryService ms, ISegment seg, int curr,
			int total, ILoadProgressNotifier progress) throws Exception {
		IAddress start = seg.getPhysicalAddress();
		int offset = 0;
		// Sections of other types, such as uninitialised data, are neither written nor counted,
		// matching getTotalToLoad.
		for (ISection s : seg.getSections()) {
			String name = s.getName().toString();

			int size = s.getSectionSize();

			if (s.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS)) {
				if (progress != null) {
					progress.loadProgress(name, 0, size, curr, total);
				}
				// Each section goes at its own offset in the segment from the segment's physical address.
				IAddress memAddr = ms.createRelativeAddressInBytes(start,
						(int) (s.getSectionAddress() - seg.getVirtualAddress().getLowerValue()));
				ByteBuffer buff = s.getPayload();
				ms.writeMemory(memAddr, buff, size);
				offset += size;
				if (progress != null) {
					progress.loadProgress(name, size, size, curr + size, total);
				}
			}
		}
		// The return value is the byte count of the written sections; it is used for progress and
		// does not affect any address.
		return offset;
	}

	protected int loadSegment(IMasterChannel chan, ISegment seg, int curr,
			int total, ILoadProgressNotifier progress, boolean doLoad,
			boolean doRead, List<SegmentRecord> segRecord) throws Exception {
		long start = seg.getPhysicalAddress().getLowerValue();
		int offset = 0;
		for (ISection s : seg.getSections()) {
			String name = s.getName().toString();
			if (!s.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS))
				continue;
			int size = s.getSectionSize();
			if (progress != null) {
				progress.loadProgress(name, 0, size, curr, total);
			}
			// The address is computed as physical start plus the section's offset from the
			// segment's virtual address, the same rule as the memory-service variant.
			IAddress memAddr = chan.getFactory().createAddress(
					start + s.getSectionAddress() - seg.getVirtualAddress().getLowerValue());
			// slice gives an independent position and limit, so the section's own payload buffer
			// is not moved by the write.
			ByteBuffer buff = s.getPayload().slice();
			Future<Void> futureWrite = null;
			Future<ByteBuffer> futureRead = null;
			if (doLoad) {
				futureWrite = chan.writeMemory(memAddr, buff);
				// flip rewinds the buffer to zero and sets its limit to the current position,
				// ready to be compared with the read-back data.
				buff.flip();
			}
			if (doRead) {
				// The read is queued right after the write, and its result is only examined after
				// all writes have been awaited.
				futureRead = chan.readMemory(memAddr, size);
			}
			// Records are appended in section order; a future is null when its action was not
			// requested.
			segRecord.add(new SegmentRecord(name, memAddr, buff, size,
					futureWrite, futureRead));
			offset += size;

			if (progress != null) {
				progress.loadProgress(name, size, size, curr + size, total);
			}
		}
		return offset;
	}

	/**
	 * Sums the sizes of the same sections the loadSegment methods transfer, so the final progress
	 * value equals this total.
	 */
	int getTotalToLoad(IELF elf) {
		int total = 0;
		for (ISegment segment : elf.getSegments()) {
			if (segment.getType().equals(IProgramHdr.SegmentType.PT_LOAD)) {
				for (ISection s : segment.getSections()) {
					if (s.getSectionType().equals(
							ISectionHdr.SectionType.SHT_PROGBITS)) {
						total += s.getSectionSize();
					}
				}
			}
		}
		return total;
	}

	protected boolean getResetFlag(IInterfaceContext context) {
		// A missing switch array yields false; the match is case-insensitive.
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

	/**
	 * Holds one transferred section, keeping the written buffer alongside its pending write and
	 * read so they can be checked later.
	 */
	public static class SegmentRecord {
		private final String name;
		private final IAddress address;
		private final ByteBuffer buff;
		private final int size;
		private final Future<ByteBuffer> readFuture;
		private final Future<Void> writeFuture;

		SegmentRecord(String name, IAddress address, ByteBuffer buff,
				int size, Future<Void> writeFuture,
				Future<ByteBuffer> readFuture) {
			super();
			this.name = name;
			this.address = address;
			this.buff = buff;
			this.size = size;
			this.readFuture = readFuture;
			this.writeFuture = writeFuture;
		}

		String getName() {
			return name;
		}

		IAddress getAddress() {
			return address;
		}

		ByteBuffer getBuff() {
			return buff;
		}

		int getSize() {
			return size;
		}

		Future<ByteBuffer> getReadFuture() {
			return readFuture;
		}

		Future<Void> getWriteFuture() {
			return writeFuture;
		}

	}

}
