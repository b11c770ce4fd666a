/*
 * Exposes a Nios II processor reached over JTAG as a single-thread processor channel whose debug
 * operations and register accesses run as queued jobs on the JTAG executor. Each operation wraps a
 * call on the OCI client's Nios2Debug in a Nios2Access, queues it, and hands the access back as
 * the Future. When the executor runs the access, the call is made under the global JNI lock and
 * its return value becomes the Future's result. Memory access skips that path and is forwarded to
 * the master channel passed in, which this channel also closes. Processor properties such as break
 * counts, reset address and byte order are read from the factory each time they are asked for.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorThread;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagAgent;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagExecutor;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class Nios2ProcessorChannel extends BaseChannel implements IProcessorChannel,IProcessorThread {

	/**
	 * Executor that every Nios2Access built here is queued on.
	 */
	private final JtagExecutor jtagExec = JtagExecutor.getExecutor();
	/**
	 * Agent handed to every Nios2Access; the executor uses it to lock and unlock the OCI client
	 * around jobs.
	 */
	private final JtagAgent jtagAgent = new Nios2ProcessorAgent();

	private final Nios2ProcessorChannelFactory factory;
	private final OciClient oci;
	private final IMasterChannel mc;
	/**
	 * Created once in the constructor, so every caller of getRef gets the same weak reference.
	 */
	private final WeakReference<Nios2ProcessorChannel> ref;
	private final List<IRegister> registers;
	/**
	 * Set by an asserting reset call and cleared by the matching release; it decides whether a
	 * release issues the hardware reset sequence.
	 */
	private final AtomicBoolean inReset = new AtomicBoolean();

	protected Nios2ProcessorChannel(Nios2ProcessorChannelFactory factory, OciClient oci, IMasterChannel mc) {
		super(mc);
		
		this.factory = factory;
		this.oci = oci;
		this.mc = mc;
		this.ref = new WeakReference<Nios2ProcessorChannel>(this);

		// Builds one Register per label, in label order, so a register's list index is also the
		// number passed to the debug client; the list is then made unmodifiable so callers cannot
		// reorder it.
		ArrayList<IRegister> regs = new ArrayList<IRegister>();
		for(int i=0; i<registerLabels.length; i++){
			String lbl = registerLabels[i];
			regs.add(new Register(lbl,i));
		}
		this.registers=Collections.unmodifiableList(regs);
	}

	@Override
	public IMasterChannelFactory getFactory() { return mc.getFactory(); }

	@Override
	protected void doClose(Exception exception) { 
		// Closing this channel closes the master channel it wraps.
		mc.close(); 
	}

	public WeakReference<Nios2ProcessorChannel> getRef() { 
		return ref; 
	}

	//=====
	// IProcessorChannel
	//=====

	@Override
	public List<IProcessorThread> getThreads() { 
		// The processor is modelled as one thread, and that thread is this channel itself,
		// numbered 0.
		return Collections.singletonList((IProcessorThread) this); 
	}

	@Override
	public List<IRegister> getRegisters() { 
		return registers; 
	}

	@Override
	public boolean isResetSupported() { 
		return true; 
	}

	//=====
	// IProcessorThread
	//=====

	@Override
	public int getHardwareBreakCount() { 
		// Read from the factory on each call, so setProperties must have run on the factory before
		// this is used.
		return factory.getProperties().hwBreakCount; 
	}

	@Override
	public int getHardwareWatchCount() { 
		return factory.getProperties().hwWatchCount; 
	}

	@Override
	public Future<Void> addBreakpoint(IAddress address, boolean hardware, int minSize) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Future<Void> removeBreakpoint(IAddress address, int minSize) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isBreakpoint(IAddress address, int minSize) { 
		return false; 
	}

	@Override
	public Future<Void> addWatchpoint(IAddress address, int length, boolean hardware, int minSize) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Future<Void> removeWatchpoint(IAddress address, int minSize) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getThreadNumber() { 
		return 0; 
	}

	@Override
	public IMasterChannel getAssociatedDataMasterChannel() { 
		// Memory access for the thread goes through this channel, which forwards it to the wrapped
		// master channel.
		return this; 
	}

	@Override
	public Future<Void> reset(final boolean isAssert,boolean breakOnReset) throws Exception {
		// Assert only records the request and returns an already-completed future; no hardware
		// access happens until the release.
		if(isAssert){
			this.inReset.set(true);
			return new SimpleFuture<Void>(null);
		} else {
			// compareAndSet makes a release without a prior assert, or a second release, return at
			// once, so one assert leads to at most one reset sequence even with concurrent
			// callers.
			if(!this.inReset.compareAndSet(true,false)) return new SimpleFuture<Void>(null);
			// issue the reset sequence
			return executeInJtagExecutor(new Nios2Access<Void>() {
				@Override
				public Void call(Nios2Debug client) throws Exception {
					client.resetAndEnterDebugMode();
					return null;
				}});
		}
	}

	@Override
	public Future<Void> haltProcessor() throws Exception {
		// Halting is the same operation as entering debug mode.
		return enterDebugMode();
	}

	@Override
	public Future<Void> enterDebugMode() throws Exception {
		return executeInJtagExecutor(new Nios2Access<Void>() {
			@Override
			public Void call(Nios2Debug client) throws Exception {
				try{
					client.enterDebugMode();
				} catch(Nios2DebugException nde){
					// Only a broken-target error gets one retry, using the same reset call the
					// reset sequence makes. Any other error propagates.
					if(nde.getError()==Nios2DebugException.Error.ADI_TARGET_BROKEN){
						// attempt to recover by resetting and trying again
						client.resetAndEnterDebugMode();
					} else {
						throw nde;
					}
				}
				// Checked after either path, so a recovery reset that still leaves the processor
				// outside debug mode fails the future with this exception.
				if(!client.inDebugMode()){
					throw new Exception("Unable to enter debug mode");
				}
				return null;
			}
		});
	}

	@Override
	public Future<Void> leaveDebugMode() throws Exception {
		return executeInJtagExecutor(new Nios2Access<Void>() {
			@Override
			public Void call(Nios2Debug client) throws Exception {
				client.leaveDebugMode();
				return null;
			}
		});
	}

	@Override
	public Future<Boolean> inDebugMode() {
		return executeInJtagExecutor(new Nios2Access<Boolean>() {
			@Override
			public Boolean call(Nios2Debug client) throws Exception {
				return client.inDebugMode();
			}
		});
	}

	@Override
	public Future<Void> singleStep() throws Exception {
		return executeInJtagExecutor(new Nios2Access<Void>() {
			@Override
			public Void call(Nios2Debug client) throws Exception {
				client.singleStep(false);
				return null;
			}
		});
	}

	@Override
	public IRegister getProgramCounter() { 
		// Index 32 is "pc" in registerLabels, and index 27 used below is "sp".
		return registers.get(32);
	}

	@Override
	public IRegister getStackPointer() { 
		return registers.get(27);
	}

	@Override
	public IAddress getResetAddress() { 
		return factory.getProperties().resetAddress; 
	}

	@Override
	public IAddress getExceptionAddress() { 
		return factory.getProperties().exceptionAddress; 
	}

	@Override
	public StopReason getStopReason() { 
		throw new UnsupportedOperationException(); 
	}

	@Override
	public void addProcessorListener(IProcessorListener monitor) { 
		throw new UnsupportedOperationException(); 
	}

	@Override
	public void removeProcessorListener(IProcessorListener monitor) { 
		throw new UnsupportedOperationException(); 
	}

	//=====
	// Registers
	//=====

	class Register implements IRegister {
		private final String label;
		/**
		 * Register number, equal to the label's index in registerLabels; sent to the debug client
		 * on every read and write.
		 */
		private final int num;

		private Register(String label,int num){
			this.label = label;
			this.num = num;
		}
		@Override
		public
		ByteOrder getByteOrder() {
			// Taken from the factory's properties at call time rather than asked of the target.
			return factory.getProperties().endian.order();
		}
		@Override
		public String getName() {
			return label;
		}
		@Override
		public void setValue(final ByteBuffer buffer) throws Exception {
			// Blocks on get until the executor has run the write, so the call is synchronous
			// despite the queued path; the width argument is fixed at 32 bits to match sizeInBits.
			Nios2ProcessorChannel.this.executeInJtagExecutor(new Nios2Access<Void>() {
				@Override
				public Void call(Nios2Debug client) throws Exception {
					client.writeRegister(num,buffer,32);
					return null;
				}
			}).get();
		}
		@Override
		public void getValue(final ByteBuffer buffer) throws Exception {
			// Same blocking pattern as setValue; the client call is handed the caller's buffer to
			// fill.
			Nios2ProcessorChannel.this.executeInJtagExecutor(new Nios2Access<Void>() {
				@Override
				public Void call(Nios2Debug client) throws Exception {
					client.readRegister(num,buffer,32);
					return null;
				}
			}).get();
		}
		@Override
		public int sizeInBits() { return 32; }
		@Override
		public int sizeInBytes(){ return 4; }
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * The array index is the register number, 0 to 48; the order must not change, because the
	 * register list and the pc and sp lookups rely on these positions.
	 */
	static final String[] registerLabels={
		"zero",     // 0
		"at",       // 1
		"r2",       // 2
		"r3",       // 3
		"r4",       // 4
		"r5",       // 5
		"r6",       // 6
		"r7",       // 7
		"r8",       // 8
		"r9",       // 9
		"r10",      // 10
		"r11",      // 11
		"r12",      // 12
		"r13",      // 13
		"r14",      // 14
		"r15",      // 15
		"r16",      // 16
		"r17",      // 17
		"r18",      // 18
		"r19",      // 19
		"r20",      // 20
		"r21",      // 21
		"r22",      // 22
		"r23",      // 23
		"et",       // 24
		"bt",       // 25
		"gp",       // 26
		"sp",       // 27
		"fp",       // 28
		"ea",       // 29
		"ba",       // 30
		"ra",       // 31
		"pc",       // 32
		"status",   // 33
		"estatus",  // 34
		"bstatus",  // 35
		"ienable",  // 36
		"ipending", // 37
		"cpuid",    // 38
		"ctl6",     // 39
		"exception",// 40
		"pteaddr",  // 41
		"tlbacc",   // 42
		"tlbmisc",  // 43
		"ctl11",    // 44
		"badaddr",  // 45
		"config",   // 46
		"mpubase",  // 47
		"mpuacc",   // 48
	};

	//=====
	// Job Submission
	//=====

	private <T> Future<T> executeInJtagExecutor(Nios2Access<T> access){
		// The queued access is itself the Future returned, so callers wait on the same object the
		// executor completes.
		jtagExec.queuePendingAccess(access);
		return access;
	}

	//=====
	// JtagAccess
	//=====

	class Nios2ProcessorAgent extends JtagAgent {
		@Override protected IJtagChannel getChannel() {
			throw new UnsupportedOperationException();
		}
		@Override protected void lock(int chain) throws ChannelException, InterruptedException {
			// Lock and unlock call into the native client, so both hold the global JNI lock like
			// every other client call in this class.
			synchronized(JNILock.getInstance()){
				oci.getClient().lock();
			}
		}
		@Override protected void unlock() throws ChannelException {
			synchronized(JNILock.getInstance()){
				oci.getClient().unlock();
			}
		}
		/**
		 * Failures reported to this agent are ignored.
		 */
		@Override protected void failed(Exception e) {
		};
	}

	abstract class Nios2Access<T> extends JtagExecutor.PendingAccess<T> {
		/**
		 * Written by submit and read back by getResult; the read buffer the executor supplies to
		 * getResult is not used.
		 */
		private T result;
		Nios2Access(){
			super(jtagExec,jtagAgent);
		}
		@Override
		protected java.util.concurrent.Future<ByteBuffer> submit() throws Exception {
			// The debug call runs synchronously inside submit while the JNI lock is held, and an
			// already-completed empty future is returned because no JTAG data comes back through
			// this path.
			synchronized(JNILock.getInstance()){
				result = call(oci.getClient());
			}
			return new SimpleFuture<ByteBuffer>(null);
		};
		protected abstract T call(Nios2Debug client) throws Exception;

		@Override
		protected T getResult(ByteBuffer read) throws ExecutionException, InterruptedException {
			return result;
		}
	}

	//=====
	// IMasterChannel
	//=====

	@Override
	public Future<ByteBuffer> readMemory(IAddress address,int minSize) throws ChannelException {
		// All memory traffic is delegated unchanged to the wrapped master channel.
		return mc.readMemory(address, minSize);
	}

	@Override
	public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size) throws ChannelException {
		return mc.readMemory(address, size);
	}

	@Override
	public Future<Void> writeMemory(IAddress address, ByteBuffer data) throws ChannelException {
		return mc.writeMemory(address, data);
	}

	@Override
	public Future<Void> writeMemory(IAddress address, ByteBuffer data, IMemoryService.TransferSize size) throws ChannelException {
		return mc.writeMemory(address, data, size);
	}

	@Override
	public Future<Boolean> verifyMemory(IAddress address, ByteBuffer expect) throws ChannelException {
		return mc.verifyMemory(address, expect);
	}

}
