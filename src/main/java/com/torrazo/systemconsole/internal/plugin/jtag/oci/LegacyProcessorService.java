/*
 * Adapts a processor channel to the older processor-service interface and drives the first thread
 * of that channel. The channel is opened lazily: each operation first calls openIfNecessary or its
 * quiet variant, which invoke the inherited open(). openService either reuses a channel already
 * open on the node or creates one from the factory with a single exclusive claim. It records
 * whether the channel was reused, so closeService closes only channels this service created. The
 * base class tracks breakpoints as Breakpoint objects, and they are mirrored to the channel as
 * hardware breakpoints.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.IProcessorThread;
import com.torrazo.systemconsole.internal.core.services.ProcessorService;

import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class LegacyProcessorService extends ProcessorService<Breakpoint> implements IProcessorService
{
    private final IProcessorChannelFactory factory;
    private IProcessorChannel channel;
    private IProcessorThread thread;
    /**
     * True when the channel was taken from the node rather than created here, so closeService
     * leaves it open for its owner.
     */
    private boolean stolenChannel;
    
    /*package*/ LegacyProcessorService(ISystemNode node, IProcessorChannelFactory factory)
    {
        super(node);
        this.factory = factory;
    }
    
    @Override
    protected void openService() throws Exception
    {
        List<IProcessorChannelFactory.ProcessorClaim> claims = 
            Collections.singletonList(new IProcessorChannelFactory.ProcessorClaim(IProcessorChannelFactory.ProcessorClaim.Mode.EXCLUSIVE));
        // Reset on every open so that a flag left from an earlier open cannot stop a newly created
        // channel from being closed.
        stolenChannel = false;
        // Reuse a channel that is already open on the node, if any
        channel = getNode().getInterface(IProcessorChannel.class, IInterfaceContext.Route.GROUPS);
        if (channel != null && channel.isOpen())
        {
            // Steal it!
            stolenChannel = true;
        }
        else
            channel = factory.create(claims);
        // Precondition: the channel exposes at least one thread, because every thread operation
        // below uses this first one.
        thread = channel.getThreads().get(0);
    }
    
    /**
     * Exceptions from open() reach the caller; the result is false only if open() returns without
     * setting a channel.
     */
    private boolean openIfNecessary() throws Exception
    {
        if (channel == null)
            open();
        if (channel != null)
            return true;
        return false;
    }
    
    private boolean openIfNecessaryQuiet()
    {
        if (channel == null)
        {
            try
            {
                open();
            }
            catch (Exception e)
            {
                // Open failures are swallowed so the getters can return an empty list or null
                // instead of throwing.
                channel = null;
            }            
        }
        if (channel != null)
            return true;
        return false;        
    }
    
    @Override
    protected void closeService()
    {
        super.closeService();
        if (!stolenChannel)
            channel.close();
        // Cleared so that the next operation reopens through openIfNecessary.
        this.channel = null;
    }

    @Override
    public boolean inDebugMode()
    {
        try
        {
            if (!openIfNecessary())
                return false;
            // Blocks on the thread's result; any exception, including one from opening, makes the
            // answer false.
            return thread.inDebugMode().get();
        }
        catch (Exception e)
        {
            // TODO: Log.
        }
        return false;
    }

    @Override
    public List<IRegister> getRegisters()
    {
        if (!openIfNecessaryQuiet())
            return Collections.emptyList();
        return thread.getRegisters();
    }

    @Override
    public IRegister getProgramCounter()
    {
        if (!openIfNecessaryQuiet())
            return null;
        return thread.getProgramCounter();
    }

    @Override
    public IRegister getStackPointer()
    {
        if (!openIfNecessaryQuiet())
            return null;
        return thread.getStackPointer();
    }

    @Override
    public ByteOrder getByteOrder()
    {
        // Taken from the factory, so it is available without opening a channel.
        return factory.getByteOrder();
    }

    @Override
    protected void doEnterDebugMode(boolean reset) throws Exception
    {
        if (!openIfNecessary())
            return;
        // With reset, the channel asserts reset and then releases it, and only the release call's
        // result is awaited; without reset, the thread is asked to enter debug mode and that
        // result is awaited.
        if (reset)
        {
            // Pulse reset to enter debug mode
            channel.reset(true, true);
            channel.reset(false, true).get();
        }
        else
        {
            thread.enterDebugMode().get();
        }
    }

    @Override
    protected void doLeaveDebugMode() throws Exception
    {
        if (!openIfNecessary())
            return;
        // Simply release the thread.
        thread.leaveDebugMode().get();
    }

    @Override
    protected void doSingleStep() throws Exception
    {
        if (!openIfNecessary())
            return;
        thread.singleStep();
    }

    @Override
    protected Breakpoint createBreak(IAddress addr, boolean hardware)
    {
        // The hardware argument is ignored; every break is an execute breakpoint with a count of
        // 0.
        return new Breakpoint(Breakpoint.TYPE.EXECUTE, addr, 0);
    }

    @Override
    protected void doAddBreak(Breakpoint brk) throws Exception
    {
        if (!openIfNecessary())
            return;
        // Mirrored as a hardware breakpoint at the same address, whatever the Breakpoint's own
        // hardware flag holds.
        channel.addBreakpoint(new IProcessorChannel.Breakpoint(IProcessorChannel.BreakpointType.HARDWARE, brk.getAddress()));
    }

    @Override
    protected void doRemoveBreak(Breakpoint brk) throws Exception
    {
        if (!openIfNecessary())
            return;
        channel.removeBreakpoint(new IProcessorChannel.Breakpoint(IProcessorChannel.BreakpointType.HARDWARE, brk.getAddress()));
    }
}
