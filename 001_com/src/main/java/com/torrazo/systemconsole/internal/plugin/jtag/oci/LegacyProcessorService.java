/*
 * Adapts a processor channel and its first thread to the ProcessorService base class, which drives
 * opening, closing, debug mode and breakpoints through the hooks overridden here. openService
 * either reuses a channel that is already open on the node or creates one through the factory with
 * a single exclusive claim, and closeService closes only a channel it created. The queries and
 * debug hooks reopen lazily while channel is null, checking with openIfNecessary or
 * openIfNecessaryQuiet before they touch thread or channel.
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
	 * leaves it open for its other holder; openService resets it to false on each open.
	 */
	private boolean stolenChannel;

	LegacyProcessorService(ISystemNode node, IProcessorChannelFactory factory)
	{
		super(node);
		this.factory = factory;
	}

	@Override
	protected void openService() throws Exception
	{
		// TODO open on demand?
		final List<IProcessorChannelFactory.ProcessorClaim> claims = Collections.singletonList(new IProcessorChannelFactory.ProcessorClaim(IProcessorChannelFactory.ProcessorClaim.Mode.EXCLUSIVE));

		// If the channel is already open, just try to grab it. This handles the case where we are trying to get a
		// service for a node that is already open (on a different claim). Such a channel is not closed by us.
		stolenChannel = false;
		
		// A channel found on the node but not open is not reused, and a fresh channel is created
		// through the factory instead.
		channel = getNode().getInterface(IProcessorChannel.class, IInterfaceContext.Route.GROUPS);
		if (channel != null && channel.isOpen())
		{
			stolenChannel = true;
		}
		else
		{
			// If we are not already given a channel, create our own
			channel = factory.create(claims);
		}
		// Only the first thread is used; an empty thread list makes List.get throw, so the open
		// fails.
		thread = (IProcessorThread) channel.getThreads().get(0);
	}
	
    /**
     * Opens through the base class only while channel is null and reports whether a channel is now
     * held; open failures propagate to the caller.
     */
    private boolean openIfNecessary() throws Exception
    {
        if (channel == null)
            open();

        return channel != null;
    }

    /**
     * Same as openIfNecessary but swallows open failures and clears channel, so the getters below
     * return their empty or null fallback instead of throwing.
     */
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
                channel = null;
            }
        }

        return channel != null;
    }
	
	@Override
	protected void closeService()
	{
		super.closeService();

		// If the channel was stolen, we should not be closing it
		if (!stolenChannel)
		{
		    channel.close();
		}
		
		// Clearing channel makes the next query or hook reopen through openIfNecessary.
		channel = null;
	}

	@Override
	public boolean inDebugMode()
	{
		// Any failure, whether opening or from the thread's future, is reported as not in debug
		// mode.
		try
		{
			if (!openIfNecessary())
				return false;

			return (Boolean) thread.inDebugMode().get();
		}
		catch (Exception e)
		{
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
		// TODO Get rid of this?
		return factory.getByteOrder();
	}

	@Override
	protected void doEnterDebugMode(boolean reset) throws Exception
	{
		if (!openIfNecessary())
		    return;

		// A reset calls channel.reset twice, first with true and then with false as the first
		// argument, and waits only on the second call's future; without reset the thread is asked
		// to enter debug mode and the call blocks until that completes.
		if (reset)
		{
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

		thread.leaveDebugMode().get();
	}

	@Override
	protected void doSingleStep() throws Exception
	{
		if (!openIfNecessary())
            return;

		// No result is awaited here, unlike entering and leaving debug mode.
		thread.singleStep();
	}

	@Override
	protected Breakpoint createBreak(IAddress addr, boolean hardware)
	{
		//TODO Support hardware breakpoints
		return new Breakpoint(Breakpoint.TYPE.EXECUTE, addr, 0);
	}

	@Override
	protected void doAddBreak(Breakpoint brk) throws Exception
	{
		if (!openIfNecessary())
            return;

		channel.addBreakpoint(brk.getAddress(), true, 0);
	}

	@Override
	protected void doRemoveBreak(Breakpoint brk) throws Exception
	{
		if (!openIfNecessary())
            return;

		channel.removeBreakpoint(brk.getAddress(), 0);
	}
}
