/*
 * Exposes a processor's debug controls over an OCI client taken from the node: registers,
 * breakpoints, single stepping, entering and leaving debug mode, and cache and address queries.
 * openService fetches or creates that client, opens it, and builds the register list by asking the
 * client for the ID at each label's index. closeService closes the client and drops the reference,
 * so most other methods need the service to be open. Every call into the client holds the shared
 * JNILock instance, which serializes native access with other users of that lock. The overridden
 * do* hooks supply the hardware side of the breakpoint and debug-mode handling in
 * ProcessorService.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.services.ProcessorService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OCI-based instances of IProcessorService.
 */
@SuppressWarnings("restriction")
class OciProcessorService extends ProcessorService<Breakpoint> implements IProcessorService {

	/**
	 * Null until openService runs and again after closeService; methods that dereference it
	 * without a check throw NullPointerException outside that window.
	 */
	private OciClient oci;
	/**
	 * Filled by openService in label order, so a list index matches the position in
	 * registerLabels; empty before the first open.
	 */
	private List<IRegister> registers = new ArrayList<IRegister>();
	/**
	 * Looked up from the node on first use by getLogger and then cached.
	 */
	private Logger log = null;
	
	final static int REGNUM_MAX = 44;
	private final NodeInfo nodeInfo;
	final static int RETRY_COUNT = 5;
	
	/**
	 * A fixed 32-bit register handle; values move through the OCI client by the client's register
	 * ID, not by the list index.
	 */
	class Register implements IRegister {
		private int id;
		private String label;

		Register(String label, int id) {
			this.label = label;
			this.id = id;
		}

		@Override
		public ByteOrder getByteOrder() {
			return OciProcessorService.this.getByteOrder();
		}

		@Override
		public String getName() {
			return label;
		}

		@Override
		public void setValue(ByteBuffer b) throws Exception {
			synchronized(JNILock.getInstance()) {
				ensureProcessorIsStopped();
				oci.getClient().writeRegister(id, b, sizeInBits());
			}
		}

		@Override
		public void getValue(ByteBuffer b) throws Exception {
			synchronized(JNILock.getInstance()) {
				ensureProcessorIsStopped();
				oci.getClient().readRegister(id, b, sizeInBits());
			}
		}

		@Override
		public int sizeInBits() {
			return 32;
		}

		@Override
		public int sizeInBytes() {
			return 4;
		}
	}
	
	/**
	 * Position in this array is the index passed to getRegisterID. There are 49 labels, with sp at
	 * 27 and pc at 32, which are the indices getStackPointer and getProgramCounter read.
	 */
	final static String [] registerLabels = {
		"zero","at","r2","r3","r4","r5","r6","r7",
        "r8","r9","r10","r11","r12","r13","r14","r15",
        "r16","r17","r18","r19","r20","r21","r22","r23",
        "et","bt","gp","sp","fp","ea",
        "ba","ra","pc","status","estatus",
        "bstatus","ienable","ipending","cpuid",
        "ctl6","exception","pteaddr","tlbacc",
        "tlbmisc","ctl11","badaddr","config",
        "mpubase","mpuacc"
	};
	
	OciProcessorService(NodeInfo node) {
		super(node);
		nodeInfo = node;
		node.putInterface(IProcessorService.class, this);
	}

	protected Logger getLogger() {
		if(null == log) {
			log = node.getInterface(Logger.class);
		}
		return log;
	}
	
	public List<IProcessorService> getServices() {
		return Collections.singletonList((IProcessorService) this);
	}

	public IMemoryService getMemoryServiceForLoading() {
		return node.getInterface(IMemoryService.class);
	}
	
	@Override
	public IRegister getProgramCounter() {
		return registers.get(32);
	}

	@Override
	public IRegister getStackPointer() {
		return registers.get(27);
	}
	
	@Override
	public ByteOrder getByteOrder() {
		synchronized(JNILock.getInstance()) {
			// Asked of the client on each call rather than cached, so it needs the service open.
			return oci.getClient().getBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		}
	}

	@Override
	protected synchronized void closeService() {
		super.closeService();
		
		// Clearing the reference lets inDebugMode and doRemoveBreak, which check for null, report
		// not halted or skip removal instead of touching a closed client.
		oci.close();
		oci = null;
	}

	@Override
	protected synchronized void openService() throws Exception {
		super.openService();
		
		oci = OciClient.safelyFetchOrCreateOnNode(nodeInfo);
		oci.open();
		// Cleared first so that reopening does not append a second set of registers.
		registers.clear();
		for (int i = 0; i < registerLabels.length; i++) {
			String lbl = registerLabels[i];
			// The returned ID, not i, is what Register uses for reads and writes.
			int id = oci.getClient().getRegisterID(i, 0L);
			registers.add(new Register(lbl, id));
		}
	}

	@Override
	protected Breakpoint createBreak(IAddress addr, boolean hardware) {
		// An execute breakpoint spanning 4 bytes at the address, with the hardware flag carried on
		// the object to the client.
		Breakpoint b = new Breakpoint(Breakpoint.TYPE.EXECUTE, addr, 4);
		b.setHardware(hardware);
		return b;
	}

	@Override
	protected void doAddBreak(Breakpoint brk) throws Exception {
		getLogger().finer(node.getName() + " adding break - " + brk.getAddress());
		synchronized (JNILock.getInstance()) {		
			// A false result from the client is turned into an exception, so the caller sees the
			// failure.
			if(!oci.getClient().insertBreakpoint(brk)) {
				throw new Exception("Unable to add breakpoint at address: " + brk.getAddress());
			}			
		}
	}

	@Override
	protected void doRemoveBreak(Breakpoint brk) throws Exception {
		getLogger().finer(node.getName() + " removing break - " + brk.getAddress());

		synchronized (JNILock.getInstance()) {
			// Removal is skipped silently when the service is closed; only a false result from an
			// open client throws.
			if (oci != null && oci.getClient() != null && !oci.getClient().removeBreakpoint(brk)) {
				throw new Exception("Unable to remove breakpoint: " + brk.getAddress());
			}
		}
	}

	@Override
	protected void doSingleStep() throws Exception {
		getLogger().finer(node.getName() + " single step");
		synchronized (JNILock.getInstance()) {
			oci.getClient().singleStep(false);
		}
	}

	@Override
	public synchronized void addWatchpoint(IAddress address, int len, boolean hardware) throws Exception
	{
		//TODO: watchpoints
	}
	
	@Override
	protected void doEnterDebugMode(boolean reset) throws Exception {
		synchronized(JNILock.getInstance()) {
			try {
				if (reset) {
					oci.getClient().resetAndEnterDebugMode();
				} else {
					oci.getClient().enterDebugMode();
				}
			} catch (Nios2DebugException nde) {
				// A broken-target error is recovered by resetting into debug mode and logging a
				// warning; any other debug error propagates. For example, a non-reset entry that
				// throws ADI_TARGET_BROKEN ends with the processor reset and halted.
				if(nde.getError() == Nios2DebugException.Error.ADI_TARGET_BROKEN) {
					oci.getClient().resetAndEnterDebugMode();
					Logger logger = node.getInterface(Logger.class);
					logger.log(Level.WARNING, "Processor was reset");
				} else {
					throw nde;
				}
			}
			// Checked after either path, so a call that returned normally without halting still
			// fails.
			if (!oci.getClient().inDebugMode()) {
				throw new Exception("Unable to enter debug mode");
			}			
		}
	}

	public int getDataCacheSize() {
		synchronized(JNILock.getInstance()) {
			return oci.getClient().getDCacheSize();
		}
	}

	@Override
	public IAddress getExceptionAddress() {
		synchronized(JNILock.getInstance()) {
			// The client's long value is wrapped as a 32-bit address.
			long addr = oci.getClient().getExceptionAddress();
			return new Address32(addr);
		}
	}

	@Override
	public int getHardwareBreakCount() {
		synchronized(JNILock.getInstance()) {
			return oci.getClient().getHWBreakCount();
		}
	}

	@Override
	public int getHardwareWatchCount() {
		synchronized(JNILock.getInstance()) {
			return oci.getClient().getHWWatchCount();
		}
	}

	public int getInstructionCacheSize() {
		synchronized(JNILock.getInstance()) {
			return oci.getClient().getICacheSize();
		}
	}

	@Override
	public List<IRegister> getRegisters() {
		// Returns the live internal list, so callers see the registers rebuilt by each open.
		return registers;
	}

	@Override
	public IAddress getResetAddress() {
		synchronized(JNILock.getInstance()) {
			long addr = oci.getClient().getResetAddress();
			return new Address32(addr);
		}
	}

	@Override
	public StopReason getStopReason() {
		synchronized(JNILock.getInstance()) {
			// The stop reason is only asked of the client while halted; otherwise RUNNING is
			// reported.
			return oci.getClient().inDebugMode() ? oci.getClient().getStopReason() : StopReason.RUNNING;
		}
	}

	@Override
	public boolean inDebugMode() {
		synchronized(JNILock.getInstance()) {
			boolean result = false;
			// The null check lets this run while closed, reporting false.
			if (oci != null) {
				result = oci.getClient().inDebugMode();
			}
			return result;
		}
	}

	@Override
	protected void doLeaveDebugMode() throws Exception {
		synchronized(JNILock.getInstance()) {
			oci.getClient().leaveDebugMode();	
		}
	}

	@Override
	public synchronized void removeWatchpoint(IAddress address) throws Exception
	{
		//TODO: watchpoint
	}

	void ensureProcessorIsStopped() throws Exception {
		// Currently a no-op; register access does not halt the processor.
	}

}
