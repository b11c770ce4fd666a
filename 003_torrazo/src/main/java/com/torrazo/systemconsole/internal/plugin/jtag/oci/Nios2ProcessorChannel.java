/*
 * Exposes a Nios2 processor, reached through a shared OCI client, as a processor channel that is
 * also its own single thread. Halt, resume, single step, reset release and register reads and
 * writes are each wrapped in a Nios2Access and queued on the shared JTAG executor. When the
 * executor runs an access, it calls oci.getClient() while holding the global JNI lock and stores
 * the result for the returned Future. The agent's lock and unlock also take the JNI lock around
 * the client's lock and unlock. Break counts, vectors and endianness come from the factory's
 * properties, and closing hands the channel back to the factory.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;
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

public class Nios2ProcessorChannel extends BaseChannel
	implements IProcessorChannel, IProcessorThread
{
	private final JtagExecutor jtagExec= JtagExecutor.getExecutor();
	private final JtagAgent jtagAgent= new Nios2ProcessorAgent();
	private final Nios2ProcessorChannelFactory factory;
	private final IProcessorChannelFactory.ProcessorClaim[] claims;
	private final OciClient oci;
	/**
	 * The same WeakReference instance is returned on every call, because the factory removes it
	 * from its list by reference identity; WeakReference does not override equals.
	 */
	private final WeakReference<Nios2ProcessorChannel> ref;
	private final List<IRegister> registers;
	/**
	 * Set by an asserting reset() and cleared by the matching deassert, so the hardware pause
	 * happens once per assert/deassert pair.
	 */
	private final AtomicBoolean inReset= new AtomicBoolean();

	protected Nios2ProcessorChannel(
		Nios2ProcessorChannelFactory factory,
		OciClient oci,
		IProcessorChannelFactory.ProcessorClaim[] claims)
	{
		super(null);
		this.factory= factory;
		this.claims= claims;
		this.oci= oci;
		ref= new WeakReference<Nios2ProcessorChannel>(this);
        ArrayList<IRegister> regs= new ArrayList<IRegister>();
        // The list index is the register number later passed to the client, so the order of
        // registerLabels fixes the mapping: index 27 is "sp" and index 32 is "pc".
        for (int i= 0;  i < registerLabels.length;  ++i)
        {
        	String lbl= registerLabels[i];
        	regs.add(new Register(lbl, i));
        }
        registers= Collections.unmodifiableList(regs);
	}

	/**
	 * Removes this channel from the factory's list; if it was the last one, the factory schedules
	 * closing of the OCI connection.
	 */
	protected void doClose(Exception exception)
	{
        factory.closeChannel(this);
	}

    public WeakReference<Nios2ProcessorChannel> getRef()
    {
        return ref;
    }

    public IProcessorChannelFactory.ProcessorClaim[]
    getClaims()
    {
        return claims;
    }

    /**
     * Exactly one thread is reported, the channel itself, which matches getThreadNumber returning
     * 0.
     */
    public List<IProcessorThread> getThreads()
    {
        return Collections.<IProcessorThread>singletonList(this);
    }

    public List<IRegister> getRegisters()
    {
        return registers;
    }

    public boolean isResetSupported() {
        return true;
    }

    public int getHardwareBreakCount() {
        return factory.getProperties().hwBreakCount;
    }

    public int getHardwareWatchCount() {
        return factory.getProperties().hwWatchCount;
    }

    public Future<Void> addBreakpoint(IAddress address, boolean hardware, int threadNum)
    	throws Exception
    {
    	throw new UnsupportedOperationException();
    }

    public Future<Void> removeBreakpoint(IAddress address, int threadNum)
    	throws Exception
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * No breakpoint can ever be added, so every query answers false.
     */
    public boolean isBreakpoint(IAddress address, int threadNum) {
    	return false;
    }

    public Future<Void> addWatchpoint(IAddress address, int len, boolean hardware, int threadNum)
    	throws Exception
    {
    	throw new UnsupportedOperationException();
    }

    public Future<Void> removeWatchpoint(IAddress address, int threadNum)
    	throws Exception
    {
    	throw new UnsupportedOperationException();
    }

    public int getThreadNumber() { return 0; }

    public IMasterChannel getAssociatedDataMasterChannel()
    {
        throw new UnsupportedOperationException();
    }

    public Future<Void> reset(boolean isAssert, boolean enterBreak)
    	throws Exception
    {
        // Asserting only records the state and returns an already-completed future without
        // touching the target.
        if( isAssert )
        {
            inReset.set( true );
            return new SimpleFuture<Void>( null );
        }
        else if( !inReset.compareAndSet( true, false ) )
            return new SimpleFuture<Void>( null );
        return executeInJtagExecutor(new Nios2Access<Void>() {
				protected Void call(Nios2Debug client)
					throws Exception
				{
                    // This is the same call that enterDebugMode uses as its fallback for a broken
                    // target.
                    client.pauseProcessor(true,false);
                    return null;
				}});
    }

    public Future<Void> haltProcessor()
    	throws Exception
    {
        return enterDebugMode();
    }

    public Future<Void> enterDebugMode()
    	throws Exception
    {
        return executeInJtagExecutor(new Nios2Access<Void>() {
				protected Void call(Nios2Debug client)
		    		throws Exception
				{
					// Tries the normal pause first. Only ADI_TARGET_BROKEN leads to a retry with
					// the first argument set to true; any other error propagates and fails the
					// future.
					try
					{
						client.pauseProcessor(false, false);
					}
					catch (Nios2DebugException nde)
					{
						if (nde.getError() != Nios2DebugException.Error.ADI_TARGET_BROKEN)
							throw nde;
						client.pauseProcessor(true, false);
		    		}
                    // The mode is checked again after pausing, so a pause call that returned
                    // without effect still fails the future.
                    if (!client.inDebugMode())
                    	throw new Exception("Unable to enter debug mode");
                    return null;
				}});
    }

    public Future<Void> leaveDebugMode()
    	throws Exception
    {
        return executeInJtagExecutor(new Nios2Access<Void>() {
				protected Void call(Nios2Debug client)
					throws Exception
				{
                    client.startProcessor(false);
                    return null;
				}});
    }

    public Future<Boolean> inDebugMode()
    {
    	return executeInJtagExecutor(new Nios2Access<Boolean>() {
    			protected Boolean call(Nios2Debug client)
    				throws Exception
    			{
    				return client.inDebugMode();
    			}});
    }

    public Future<Void> singleStep()
    	throws Exception
    {
        return executeInJtagExecutor(new Nios2Access<Void>() {
                protected Void call(Nios2Debug client)
                	throws Exception
                {
                    client.singleStep(false);
                    return null;
                }});
    }

    public IRegister getProgramCounter()
    {
    	// Index 32 is "pc" in registerLabels.
    	return registers.get(32);
    }

    public IRegister getStackPointer()
    {
    	// Index 27 is "sp" in registerLabels.
    	return registers.get(27);
    }

    public IAddress getResetAddress()
    {
        return factory.getProperties().resetAddress;
    }

    public IAddress getExceptionAddress()
    {
        return factory.getProperties().exceptionAddress;
    }

    public StopReason getStopReason()
    {
        throw new UnsupportedOperationException();
    }

    public void addProcessorListener(IProcessorListener listener)
    {
       throw new UnsupportedOperationException();
    }

    public void removeProcessorListener(IProcessorListener listener)
    {
       throw new UnsupportedOperationException();
    }

    class Register implements IRegister
    {
    	private final String label;
    	private final int num;

    	private Register(String label, int num)
    	{
    		this.label= label;
    		this.num= num;
    	}

    	public ByteOrder getByteOrder() {
            // Reads the factory's properties on every call, so setProperties must already have run
            // on the factory.
            return factory.getProperties().endian.order();
        }

        public String getName() {
            return label;
        }

        public void setValue(final ByteBuffer buffer)
        	throws Exception
        {
        	// Blocks the caller with get() until the executor has performed the write. The
        	// register number is this register's index in registerLabels, and the width is 32,
        	// matching sizeInBits.
        	executeInJtagExecutor(new Nios2Access<Void>() {
                    protected Void call(Nios2Debug client)
                    	throws Exception
                    {
                        client.writeRegister(num, buffer, 32);
                        return null;
                    }}).get();
        }

        public void getValue(final ByteBuffer buffer)
        	throws Exception
        {
        	// Blocks until the executor has filled the caller's buffer through the client.
        	executeInJtagExecutor(new Nios2Access<Void>() {
                    protected Void call(Nios2Debug client)
                    	throws Exception
                    {
                        client.readRegister(num, buffer, 32);
                        return null;
                    }}).get();
        }

        public int sizeInBits() {
            return 32;
        }

        public int sizeInBytes() {
            return 4;
        }

        @Override
        public String toString()
        {
        	return label;
        }
    }

    /** Defines the labels of the registers.
     * Each entry maps directly to the register number. */
    static final String[] registerLabels= {
        "zero",
        "at", "r2", "r3", "r4", "r5", "r6", "r7",
        "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
        "r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
        "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra",
        "pc", "status", "estatus", "bstatus", "ienable", "ipending", "cpuid", "ctl6",
        "exception", "pteaddr", "tlbacc", "tlbmisc", "ctl11", "badaddr", "config", "mpubase",
        "mpuacc"
    };

	/**
	 * The access object is both the queued work and the Future handed back, so its completion and
	 * value come from the executor running it.
	 */
	private <T> Future<T> executeInJtagExecutor(Nios2Access<T> access)
	{
		jtagExec.queuePendingAccess(access);
		return access;
	}

	/**
	 * Exposes no JTAG channel; all work goes through the OCI client instead. Failures reported to
	 * failed are ignored here.
	 */
	class Nios2ProcessorAgent extends JtagAgent
	{
		protected IJtagChannel getChannel()
		{
			throw new UnsupportedOperationException();
		}

		protected void lock(int timeout)
			throws ChannelException, InterruptedException
		{
			// The client's lock is taken under the JNI lock, so this native call cannot overlap
			// with any other call made under the same lock.
			synchronized (JNILock.getInstance()) {
				oci.getClient().lock();
			}
		}

		protected void unlock()
			throws ChannelException
		{
			synchronized (JNILock.getInstance()) {
				oci.getClient().unlock();
			}
		}

		protected void failed(Exception e)
		{
		}
	}

	/**
	 * The result field carries the value from submit, which runs call, to getResult, which returns
	 * it.
	 */
	abstract class Nios2Access<T>
    	extends JtagExecutor.PendingAccess<T>
	{
		private T result;

		Nios2Access() {
    		super(jtagExec, jtagAgent);
    	}

    	protected Future<ByteBuffer> submit()
			throws Exception
		{
	    	synchronized (JNILock.getInstance()) {
				// The call runs synchronously on the executor thread while the JNI lock is held.
				result= call(oci.getClient());
			}
			// The returned future is already complete and carries no data; getResult ignores the
			// buffer and returns the stored result.
			return new SimpleFuture<ByteBuffer>(null);
		}

    	protected abstract T call(Nios2Debug client)
			throws Exception;

    	protected T getResult(ByteBuffer buffer)
    		throws ExecutionException, InterruptedException
    	{
    		return result;
    	}
	}
}
