/*
 * Implements the processor and processor-service interfaces for a Nios II node on a JTAG chain, on
 * top of Nios2Debug. openService opens the native connection for the node's cable, device and
 * instance and builds the register list, closeService closes it, and most other methods assume it
 * is open. Every native call made here runs inside the shared JNILock monitor, so such calls from
 * different threads are serialized. Breakpoints are execute-type Breakpoint objects inserted
 * through Nios2Debug. Single memory words go through peek and doPoke after size and alignment
 * checks, and bulk memory goes through Nios2AddressSpace in chunks of MAX_TRANSACTION_SIZE bytes.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.IProcessorThread;
import com.torrazo.systemconsole.internal.core.services.ProcessorService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OciProcessorService extends ProcessorService<Breakpoint> implements IProcessor, IProcessorService
{

	public static final String ARCHITECTURE_NAME = "Nios2";

	/**
	 * Null until openService runs and again after closeService; only inDebugMode checks for null.
	 */
	private Nios2Debug oci;
	/**
	 * Filled in registerLabels order, so a list index is the register number. The list is empty
	 * until openService runs, so getProgramCounter and getStackPointer throw
	 * IndexOutOfBoundsException before then.
	 */
	private List<IRegister> registers = new ArrayList<IRegister>();
	private Logger log = null;
	static final int REGNUM_MAX = 44;
	private final NodeInfo nodeInfo;
	/**
	 * Largest byte count passed to one native memory call by Nios2AddressSpace's read and write.
	 */
	static final int MAX_TRANSACTION_SIZE = 4096;
	static final int RETRY_COUNT = 5;

 	public OciProcessorService(NodeInfo node) {
		super(node);
		this.nodeInfo = node;
		node.putInterface(IProcessorService.class, this);
		node.putInterface(IProcessor.class, this);
  }

	/**
	 * Looked up from the node on first use and cached. If the node has no Logger, the lookup
	 * repeats on each call.
	 */
	protected Logger getLogger()
	{
		if (log == null)
			log = node.getInterface(Logger.class);
  	return log;
	}
  
  @Override
	protected IRegion createRegion()
	{
  	return new Nios2AddressSpace();
	}
	
  public List<IProcessorService> getServices()
	{
  	return Collections.singletonList((IProcessorService)this);
	}

  public IMemoryService getMemoryServiceForLoading()
	{
  	return this;
	}
	
	@Override
	public String getArchitectureName() 
	{
		return ARCHITECTURE_NAME;
	};

	@Override
	public IRegister getProgramCounter() 
	{
		// Index 32 is "pc" in registerLabels.
		return registers.get(32);
	}

	@Override
	public IRegister getStackPointer() 
	{
		// Index 27 is "sp" in registerLabels.
		return registers.get(27);
	}

	
	/**
	 * The native close runs under the JNI lock, and oci is set to null afterwards so inDebugMode
	 * reports false once closed.
	 */
	protected synchronized void closeService() {
    super.closeService();
	  synchronized (JNILock.getInstance()) {
  		oci.close();
  	}
    oci = null;
  }

	/**
	 * Opens the node's cable, device and instance, then maps each label index to a native register
	 * id with selector 0. The register list is cleared and refilled.
	 */
	protected synchronized void openService() throws Exception
	{
	  super.openService();
	  JtagCable cable = this.node.getInterface(JtagCable.class);
		synchronized (JNILock.getInstance()) {
			oci = Nios2Debug.open(cable.getName(), nodeInfo.getDeviceID(), nodeInfo.getInstanceID());
			oci.setup();
			oci.setMonitorDebug(true);
			registers.clear();
			// Maps register number i, with selector 0, for each of the 49 labels, so the native
			// ids follow label order.
			for (int i = 0; i < registerLabels.length; ++i) {
				String lbl = registerLabels[i];
				int id = oci.getRegisterID(i, 0);
				registers.add(new Register(lbl, id));
			}
		}
	}

	
	/**
	 * Every breakpoint made here is an execute breakpoint with count 4. The hardware flag is later
	 * handed to the native enable call by Nios2Debug.insertBreakpoint.
	 */
	protected Breakpoint createBreak(IAddress addr, boolean hardware) {
		Breakpoint b = new Breakpoint(Breakpoint.TYPE.EXECUTE, addr, 4);
		b.setHardware(hardware);
		return b;
	}

	@Override
	protected void doAddBreak(Breakpoint brk) throws Exception {
		getLogger().finer(node.getName() + " adding break - " + brk.getAddress());
		synchronized (JNILock.getInstance()) {
			// Nios2Debug reports failure as false, which is turned into an exception naming the
			// address.
			if (!oci.insertBreakpoint(brk))
				throw new Exception("Unable to add breakpoint at address: " + brk.getAddress());
		}
	}

	@Override
	protected void doRemoveBreak(Breakpoint brk) throws Exception 
	{
		getLogger().finer(node.getName() + " removing break - " + brk.getAddress());
		synchronized (JNILock.getInstance()) {
			if (!oci.removeBreakpoint(brk))
				throw new Exception("Unable to remove breakpoint: " + brk.getAddress());
		}
	}

	protected void doSingleStep() throws Exception
	{
		getLogger().finer(node.getName() + " single step");
		synchronized (JNILock.getInstance()) {
			oci.singleStep(false);
		}
	}

	public synchronized void addWatchpoint(IAddress address, int len, boolean hardware) throws Exception
  {
		
  }

	/**
	 * If entering debug mode fails with ADI_TARGET_BROKEN, the processor is reset into debug mode
	 * and a warning is logged; any other Nios2DebugException propagates. The final inDebugMode
	 * check turns a failure on either path that threw nothing into an exception.
	 */
	@Override
	protected void doEnterDebugMode(boolean reset) throws Exception
		{
		synchronized (JNILock.getInstance()) {
			try {
				if (reset)
					oci.resetAndEnterDebugMode();
				else
					oci.enterDebugMode();
			} catch(Nios2DebugException nde) {
				if (nde.getError() != Nios2DebugException.Error.ADI_TARGET_BROKEN)
					throw nde;
				// Target is likely broken, need to reset
				oci.resetAndEnterDebugMode();
				Logger logger = node.getInterface(Logger.class);
				logger.log(Level.WARNING, "Processor was reset");
			}
			if (!oci.inDebugMode())
				throw new Exception("Unable to enter debug mode");
		}
	}

	public int getDataCacheSize()
	{
		synchronized (JNILock.getInstance()) {
			return oci.getDCacheSize();
		}
	}

	public IAddress getExceptionAddress()
	{
		synchronized (JNILock.getInstance()) {
			long addr = oci.getExceptionAddress();
			return createAddress(addr);
		}
	}

	public int getHardwareBreakCount() 
	{
		synchronized (JNILock.getInstance()) {
			return oci.getHWBreakCount();
		}
	}

	public int getHardwareWatchCount()
	{
		synchronized (JNILock.getInstance()) {
			return oci.getHWWatchCount();
		}
	}

	public int getInstructionCacheSize() 
	{
		synchronized (JNILock.getInstance()) {
			return oci.getICacheSize();
		}
	}

	public List<IRegister> getRegisters() 
	{
		return this.registers;
	}

	public IAddress getResetAddress() 
	{
		synchronized (JNILock.getInstance()) {
			long addr = oci.getResetAddress();
			return new Address32(addr);
		}
	}

	/**
	 * Asks for the native stop reason only while halted; a running processor is reported as
	 * RUNNING directly.
	 */
	public IProcessorThread.StopReason getStopReason()
	{
  	synchronized (JNILock.getInstance()) {
  		if (oci.inDebugMode()) {
  			return oci.getStopReason();
  		}
  		return IProcessorThread.StopReason.RUNNING;
  	}
	}

	public boolean inDebugMode()
	{
		boolean result;
		synchronized (JNILock.getInstance()) {
			result = (oci == null) ? false : oci.inDebugMode();
		}
		return result;
	}
	
	/**
	 * Leave DebugMode.
	 */
	@Override
	protected void doLeaveDebugMode() throws Exception
	{
		synchronized (JNILock.getInstance()) {
			oci.leaveDebugMode();
		}
	}
	
	public synchronized void removeWatchpoint(IAddress address) throws Exception 
  {
		
  }

	public TransferSize maximumPeekSize()
	{
		return TransferSize.TRANSFER_32;
	}

	public TransferSize maximumPokeSize()
	{
		return TransferSize.TRANSFER_32;
	}

	/**
	 * Sizes are checked first. The 8-, 16- and 32-bit cases then pass counts -1, -2 and 4 through
	 * Nios2Debug.readMemory to the native side unchanged. The buffer's position is not advanced
	 * here.
	 */
	public void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception
	{
		synchronized (JNILock.getInstance()) {
			long addr = checkMemoryArguments(address, data, size);
			switch (size) {
			case TRANSFER_8:
				oci.readMemory(addr, data, -1);
				break;
			case TRANSFER_16:
				oci.readMemory(addr, data, -2);
				break;
			case TRANSFER_32:
				oci.readMemory(addr, data, 4);
				break;
			}
		}
	}

	/**
	 * Needs at least the transfer's byte count remaining in data and an address aligned to that
	 * size. For example, 0x1002 passes for TRANSFER_16 (0x1002 & 1 = 0) but fails for TRANSFER_32
	 * (0x1002 & 3 = 2). Any other size throws, so the switches in peek and doPoke only see the
	 * three handled sizes.
	 */
	protected long checkMemoryArguments(IAddress address, ByteBuffer data, TransferSize size) throws IllegalArgumentException
	{
		long addr = address.getLowerValue();
		if (data.limit() - data.position() < size.getSizeInBytes())
			throw new IllegalArgumentException("Insufficient room in data buffer");

		switch (size) {
		case TRANSFER_8:
			break;
		case TRANSFER_16:
			if ((addr & 0x1) != 0)
				throw new IllegalArgumentException("Bad address alignment");
			break;
		case TRANSFER_32:
			if ((addr & 0x3) != 0)
				throw new IllegalArgumentException("Bad address alignment");
			break;
		default:
			throw new IllegalArgumentException("Unsupported transfer");
		}
		return addr;
	}
	
	/**
	 * Same checks and counts as peek, writing from the buffer's position without advancing it.
	 */
	protected void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception
	{
		synchronized (JNILock.getInstance()) {
			long addr = checkMemoryArguments(address, data, size);
			switch (size) {
			case TRANSFER_8:
				oci.writeMemory(addr, data, -1);
				break;
			case TRANSFER_16:
				oci.writeMemory(addr, data, -2);
				break;
			case TRANSFER_32:
				oci.writeMemory(addr, data, 4);
				break;
			}
		}
	}

	void ensureProcessorIsStopped() throws Exception 
	{

	}

	/**
	 * A memory region that asks the target for its byte order on each call and splits bulk reads
	 * and writes into several native calls.
	 */
	class Nios2AddressSpace extends AddressSpace32
	{
		Nios2AddressSpace()
		{
			super(null, 0, Integer.MAX_VALUE);
		}

		public ByteOrder getByteOrder()
		{
			synchronized (JNILock.getInstance()) {
				return OciProcessorService.this.oci.getBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			}
		}

		public void read(IAddress address, ByteBuffer buffer) throws Exception 
		{
			synchronized (JNILock.getInstance()) {
				ensureProcessorIsStopped();
				long addr = address.getLowerValue();
				// Example: 10000 remaining bytes go as 4096, 4096 and 1808. Address and position
				// move after each chunk because readMemory reads at the position without moving
				// it, so the buffer ends with its position at its limit.
				int nleft = buffer.remaining();
				// divide transaction into multiple requests
				while (nleft > 0) {
					int n = Math.min(nleft, MAX_TRANSACTION_SIZE);
					oci.readMemory(addr, buffer, n);
					nleft -= n;
					addr += n;
					buffer.position(buffer.position()+n);
				}
			}
		}

		public void write(IAddress address, ByteBuffer buffer) throws Exception 
		{
			synchronized (JNILock.getInstance()) {
				long addr = address.getLowerValue();
				// Split into chunks the same way as read.
				int nleft = buffer.remaining();
				// divide transaction into multiple requests
				while (nleft > 0) {
					int n = Math.min(nleft, MAX_TRANSACTION_SIZE);
					oci.writeMemory(addr, buffer, n);
					nleft -= n;
					addr += n;
					buffer.position(buffer.position()+n);
				}
			}
		}
	}


	
	/**
	 * A 32-bit register addressed by the native id found in openService. Reads and writes hold the
	 * JNI lock and transfer 32 bits at the buffer's position.
	 */
	class Register implements IRegister
	{
		private int id;
		private String label;

		Register(String label, int id) {
			this.label = label;
			this.id = id;
		}
		
		public ByteOrder getByteOrder()
		{
			return OciProcessorService.this.getByteOrder();
		}

		public String getName() 
		{
			return label;
		}

		public void setValue(ByteBuffer b) throws Exception
		{
			synchronized (JNILock.getInstance()) {
				ensureProcessorIsStopped();
				oci.writeRegister(id, b, 32);
			}
		}

		public void getValue(ByteBuffer b) throws Exception
		{
			synchronized (JNILock.getInstance()) {
				ensureProcessorIsStopped();
				oci.readRegister(id, b, 32);
			}
		}

		public int sizeInBits()
		{
			return 32;
		}

		public int sizeInBytes()
		{
			return 4;
		}
	}

	/**
	 * Index i names register number i as passed to getRegisterID; the 49 entries cover numbers 0
	 * to 48.
	 */
	static final String registerLabels[] = {
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13",
		"r14","r15", "r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23", "et", "bt",
		"gp", "sp", "fp", "ea", "ba", "ra",  // 26-31
		"pc", // 32
		"status", "estatus", "bstatus", "ienable", // 33 - 36
		"ipending", "cpuid",    // 37-38
    "ctl6", "exception", "pteaddr", "tlbacc", "tlbmisc", "ctl11", // 39-44
		"badaddr", "config", "mpubase", "mpuacc", // 45-48
	};

}
