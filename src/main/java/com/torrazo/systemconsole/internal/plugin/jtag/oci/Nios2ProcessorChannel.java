/*
 * Exposes a Nios II processor through its On Chip Debug client, acting as both the processor
 * channel and its only thread, and forwards all memory traffic to the wrapped master channel.
 * Run-control and register operations are wrapped in Nios2Access objects and queued on the shared
 * JTAG executor. Each access calls the OCI client while holding the JNILock monitor, then keeps
 * the result for the returned Future. Nios2ProcessorAgent locks and unlocks the same client
 * through that monitor. Reset is split into an assert call and a deassert call that share the
 * inReset flag, and the processor is paused only when a deassert follows an assert.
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

/**
 ############################################################################
 Provides access to a NIOS processor through the On Chip Debug port
 ############################################################################
 */
public class Nios2ProcessorChannel extends BaseChannel implements IProcessorChannel, IProcessorThread
{
    /**
     * Shared executor from JtagExecutor.getExecutor(); every Nios2Access is built against this
     * executor together with jtagAgent.
     */
    private final JtagExecutor jtagExec = JtagExecutor.getExecutor();
    /**
     * Agent that the executor uses to lock and unlock the OCI client around queued accesses.
     */
    private final JtagAgent jtagAgent = new Nios2ProcessorAgent();

    private final Nios2ProcessorChannelFactory factory ;
    private final OciClient oci ;
    private final IMasterChannel mc ;

    /**
     * Weak reference to this channel, created once in the constructor and handed out by getRef, so
     * holders of it do not keep the channel reachable.
     */
    private final WeakReference< Nios2ProcessorChannel > ref ;
    /**
     * Unmodifiable after construction; the index of each entry equals the register number that is
     * passed to the OCI client.
     */
    private final List<IRegister> registers ;
    /**
     * Set by an asserting reset call and consumed by the next deasserting call.
     */
    private final AtomicBoolean inReset = new AtomicBoolean() ;

    /**
     * A label's position is its register number: 0 to 31 are the general registers ("sp" is 27),
     * "pc" is 32 and the control registers follow, 49 entries in all.
     */
    static final String [] registerLabels = new String[] { "zero", "at","r2","r3","r4","r5","r6","r7","r8","r9","r10","r11","r12","r13","r14","r15","r16","r17","r18","r19","r20","r21","r22",
            "r23","et","bt","gp","sp","fp","ea","ba","ra","pc","status", "estatus", "bstatus", "ienable", "ipending", "cpuid", "ctl6", "exception", "pteaddr",
            "tlbacc", "tlbmisc", "ctl11", "badaddr", "config", "mpubase", "mpuacc" } ;

    protected Nios2ProcessorChannel( Nios2ProcessorChannelFactory factory, OciClient oci, IMasterChannel mc )
    {
        super( mc ) ;

        this.factory = factory ;
        this.oci = oci ;
        this.mc = mc ;

        ref = new WeakReference<>( this );

        // One Register per label, numbered by position, so "pc" becomes Register("pc", 32) and
        // getProgramCounter can index it directly.
        ArrayList< IRegister > regs = new ArrayList<>() ;
        for ( int i = 0 ; i < registerLabels.length ; i++ )
        {
            final String lbl = registerLabels[ i ] ;
            regs.add( new Register( lbl, i ) ) ;
        }

        registers = Collections.unmodifiableList( regs ) ;
    }

    @Override
    public IMasterChannelFactory getFactory()
    {
        // Returns the factory of the wrapped master channel, not the Nios2ProcessorChannelFactory
        // held in the field.
        return mc.getFactory() ;
    }

    @Override
    protected void doClose( Exception exception )
    {
        // Closing this channel closes the wrapped master channel; the exception argument is not
        // used.
        mc.close() ;
    }

    public WeakReference< Nios2ProcessorChannel > getRef()
    {
        return ref ;
    }

    @Override
    public List< IProcessorThread > getThreads()
    {
        // The channel itself is the single thread, which is why getThreadNumber returns 0.
        return Collections.singletonList( ( IProcessorThread )this ) ;
    }

    @Override
    public List<IRegister> getRegisters()
    {
        return registers ;
    }

    @Override
    public boolean isResetSupported()
    {
        return true ;
    }

    @Override
    public int getHardwareBreakCount()
    {
        // Break and watch counts are read from the factory properties on every call rather than
        // cached.
        return factory.getProperties().hwBreakCount ;
    }

    @Override
    public int getHardwareWatchCount()
    {
        return factory.getProperties().hwWatchCount ;
    }

    @Override
    public Future<Void> addBreakpoint( IProcessorChannel.Breakpoint breakpoint ) throws Exception
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public Future<Void> removeBreakpoint( IProcessorChannel.Breakpoint breakpoint ) throws Exception
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public Future<Void> removeAllBreakpoints() throws Exception
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public boolean isBreakpointPresent( IProcessorChannel.Breakpoint breakpoint )
    {
        return false ;
    }

    @Override
    public Future<Void> addWatchpoint( Watchpoint watchpoint ) throws Exception
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public Future<Void> removeWatchpoint( Watchpoint watchpoint ) throws Exception
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public int getThreadNumber()
    {
        return 0 ;
    }

    @Override
    public IMasterChannel getAssociatedDataMasterChannel()
    {
        // The thread's data master is this channel, whose memory methods delegate to mc.
        return this ;
    }

    @Override
    public Future< Void > reset( final boolean isAssert, final boolean enterBreak ) throws Exception
    {
        // Asserting touches no hardware: it only records the reset and returns an
        // already-completed future.
        if ( isAssert )
        {
            inReset.set( true );
            return new SimpleFuture<>( (Void) null);
        }
        // This means take the board out of reset
        if ( ( !inReset.compareAndSet( true, false ) ) )
        {
            return new SimpleFuture<>( (Void) null);
        }
        // pause the CPU, as it could be active coming out of reset
        return executeInJtagExecutor(new Nios2Access<Void>() {
            @Override
            public Void call( Nios2Debug client ) throws Exception
            {
                // Runs on the JTAG executor inside Nios2Access.submit, so it already holds
                // JNILock.
                client.pauseProcessor( true, false ) ;
                return null;
            }
        } ) ;
    }

    @Override
    public Future< Void > haltProcessor() throws Exception
    {
        // Halting is the same operation as entering debug mode.
        return enterDebugMode() ;
    }

    @Override
    public Future< Void > enterDebugMode() throws Exception
    {

        return executeInJtagExecutor(new Nios2Access<Void>() {
            @Override
            public Void call( Nios2Debug client ) throws Exception
            {
                try
                {
                    // The first attempt passes false; only an ADI_TARGET_BROKEN error triggers a
                    // second attempt with true, the same call used after reset, and any other
                    // Nios2DebugException propagates out of call.
                    client.pauseProcessor( false, false ) ;
                }
                catch ( Nios2DebugException nde )  // retry once when the target reports itself broken
                {
                    if ( nde.getError() == Nios2DebugException.Error.ADI_TARGET_BROKEN )
                    {
                        client.pauseProcessor( true, false ) ;
                    }
                    else
                    {
                        throw nde ;
                    }
                }

                // Pausing is not trusted on its own: debug mode is queried afterwards, and if it
                // is not active an exception is thrown out of call.
                if ( !client.inDebugMode() )
                {
                    throw new Exception( "Unable to enter debug mode" ) ;
                }
                return null;
            }
        } ) ;
    }

    @Override
    public Future< Void > leaveDebugMode() throws Exception
    {
        return executeInJtagExecutor(new Nios2Access<Void>() {
            @Override
            public Void call( Nios2Debug client ) throws Exception
            {
                // Resumes execution by calling startProcessor with false.
                client.startProcessor( false ) ;
                return null;
            }
        } ) ;
    }

    @Override
    public Future<Boolean > inDebugMode()
    {
        return executeInJtagExecutor(new Nios2Access<Boolean>() {
            @Override
            public Boolean call( Nios2Debug client ) throws Exception
            {
                // The state is read on the executor thread, so the caller gets it only through the
                // Future.
                return Boolean.valueOf( client.inDebugMode() ) ;
            }
        } ) ;
    }

    @Override
    public Future< Void > singleStep() throws Exception
    {
        return executeInJtagExecutor(new Nios2Access<Void>() {
            @Override
            public Void call( Nios2Debug client ) throws Exception
            {
                // Performs one step through the OCI client while the executor holds the agent
                // lock.
                client.singleStep( false ) ;
                return null;
            }
        } ) ;
    }

    @Override
    public IRegister getProgramCounter()
    {
        // Index 32 is the "pc" entry of registerLabels.
        return registers.get( 32 ) ;
    }

    @Override
    public IRegister getStackPointer()
    {
        // Index 27 is the "sp" entry of registerLabels.
        return registers.get( 27 ) ;
    }

    @Override
    public IAddress getResetAddress()
    {
        return factory.getProperties().resetAddress ;
    }

    @Override
    public IAddress getExceptionAddress()
    {
        return factory.getProperties().exceptionAddress ;
    }

    @Override
    public IProcessorThread.WhyStopped getStopReason()
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public void addProcessorListener( IProcessorListener l )
    {
        throw new UnsupportedOperationException() ;
    }

    @Override
    public void removeProcessorListener( IProcessorListener l )
    {
        throw new UnsupportedOperationException() ;
    }

    /**
     * Adapts the executor's pending-access protocol to direct OCI calls. submit runs call
     * synchronously and stores its value, and getResult ignores the buffer and returns that stored
     * value, so the result is meaningful only after submit has run.
     */
    abstract class Nios2Access< T > extends JtagExecutor.PendingAccess< T >
    {
        private T result ;

        Nios2Access()
        {
            super( Nios2ProcessorChannel.this.jtagExec, Nios2ProcessorChannel.this.jtagAgent ) ;
        }

        @Override
        protected Future< ByteBuffer > submit() throws Exception
        {
            // JNILock is a single global monitor; the agent's lock and unlock take the same
            // monitor, so native OCI calls never overlap.
            synchronized ( JNILock.getInstance() )
            {
                result = call( Nios2ProcessorChannel.this.oci.getClient() ) ;
            }
            // No buffer is produced because the real result has already been stored in result.
            return new SimpleFuture<>( ( ByteBuffer )null ) ;
        }

        protected abstract T call( Nios2Debug client ) throws Exception ;

        @Override
        protected T getResult( ByteBuffer buffer ) throws ExecutionException, InterruptedException
        {
            return result ;
        }
    }

    /**
     * Queues the access and returns it as its own Future, since the access object is itself the
     * Future the executor completes.
     */
    private <T> Future< T > executeInJtagExecutor(Nios2Access<T> access)
    {
        jtagExec.queuePendingAccess( access ) ;
        return access ;
    }

    @Override
    public Future< ByteBuffer > readMemory( IAddress address, int byteCount ) throws ChannelException
    {
        // The memory methods go straight to the wrapped master channel and bypass the JTAG
        // executor and JNILock.
        return mc.readMemory( address, byteCount ) ;
    }

    @Override
    public Future< ByteBuffer > readMemory( IAddress address, IMemoryService.TransferSize byteTransferSize ) throws ChannelException
    {
        return mc.readMemory( address, byteTransferSize ) ;
    }

    @Override
    public Future< Void > writeMemory( IAddress address, ByteBuffer data )
            throws ChannelException
    {
        return mc.writeMemory( address, data ) ;
    }

    @Override
    public Future< Void > writeMemory( IAddress address, ByteBuffer data, IMemoryService.TransferSize byteTransferSize )
            throws ChannelException
    {
        return mc.writeMemory( address, data, byteTransferSize ) ;
    }

    @Override
    public Future< Boolean > verifyMemory( IAddress address, ByteBuffer expect ) throws ChannelException
    {
        return mc.verifyMemory( address, expect ) ;
    }

    @Override
    public Future<Void> setSemihostingEnable(@SuppressWarnings("unused") boolean set) throws Exception {
        return null;
    }

    @Override
    public IRegister getParameterRegister( ParameterRegisterType type ) throws Exception
    {
        // Return values sit in r2 (low word) and r3 (high word), and the first four arguments in
        // r4 to r7; any other parameter type throws.
        switch( type )
        {
            case RETURN_LSB:
                return registers.get( 2 );
            case RETURN_MSB:
                return registers.get( 3 );
            case REGISTER_ARG1:
                return registers.get( 4 );
            case REGISTER_ARG2:
                return registers.get( 5 );
            case REGISTER_ARG3:
                return registers.get( 6 );
            case REGISTER_ARG4:
                return registers.get( 7 );
            default:
                throw new Exception( "Nios2 does not support this parameter" );
        }
    }

    /**
     #############################################################################
     # Provides access to the processor registers
     #############################################################################
     */
    class Register implements IRegister
    {
        private final String label ;
        /**
         * Register number handed to the OCI client, equal to the label's position in
         * registerLabels.
         */
        private final int num ;

        private Register( String label, int num )
        {
            this.label = label ;
            this.num = num ;
        }

        @Override
        public ByteOrder getByteOrder()
        {
            // The byte order comes from the factory's endian property each time, so it follows any
            // change to those properties.
            return factory.getProperties().endian.order() ;
        }

        @Override
        public String getName()
        {
            return label ;
        }

        @Override
        public void setValue(final ByteBuffer b ) throws Exception
        {
            // Blocks on get() until the executor has written 32 bits from b into register num.
            executeInJtagExecutor( new Nios2Access< Void >()
            {
                @Override
                public Void call( Nios2Debug client ) throws Exception
                {
                    client.writeRegister( num, b, 32 ) ;
                    return null;
                }
            } ).get() ;
        }

        @Override
        public void getValue ( final ByteBuffer b  ) throws Exception
        {
            // Blocks until the executor has read register num into the caller's buffer b, so b
            // holds the value once this method returns.
            executeInJtagExecutor(
                    new Nios2Access< Void >() {
                        @Override
                        public Void call( Nios2Debug client ) throws Exception
                        {
                            client.readRegister( num, b, 32 ) ;
                            return null;
                        }
                    } ).get() ;
        }

        @Override
        public int sizeInBits()
        {
            // Every register, including the control registers, is treated as 32 bits or 4 bytes.
            return 32 ;
        }

        @Override
        public int sizeInBytes()
        {
            return 4 ;
        }

        @Override
        public String toString()
        {
            return label ;
        }
    }

    /**
     * Agent used only for locking: getChannel throws, and lock ignores its timeout.
     */
    class Nios2ProcessorAgent extends JtagAgent
    {
        @Override
        protected IJtagChannel getChannel()
        {
            throw new UnsupportedOperationException() ;
        }

        @Override
        protected void lock( int timeout ) throws ChannelException, InterruptedException
        {
            // Takes JNILock before locking the OCI client, so locking never runs alongside a
            // native call made in Nios2Access.submit.
            synchronized ( JNILock.getInstance() )
            {
                Nios2ProcessorChannel.this.oci.getClient().lock() ;
            }
        }

        @Override
        protected void unlock() throws ChannelException
        {
            synchronized ( JNILock.getInstance() )
            {
                Nios2ProcessorChannel.this.oci.getClient().unlock() ;
            }
        }

        @Override
        protected void failed( Exception e )
        {
            // Do nothing
        }

    }
}
