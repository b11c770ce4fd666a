/*
 * Creates Nios2 processor channels that share one OCI client, and opens or closes that client
 * depending on whether any channel is registered. A four-state machine held in an AtomicReference
 * guards the transitions, and the real open and close run as mutator tasks on the system executor.
 * create checks new claims against those of open channels, registers the channel, and starts
 * opening if the state was CLOSED. closeChannel starts closing once the list is empty. safeOpen
 * and safeClose each check the list again when they finish, so a channel added or removed during a
 * transition still gets the right outcome. Freezing the JTAG device drops every registration and
 * triggers closing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class Nios2ProcessorChannelFactory implements IProcessorChannelFactory
{
    private final ISystemExecutor sys;
    private final IMasterChannelFactory mcf;
    private final OciClient oci;
    /**
     * Not final; it is set after construction through setProperties and read by channels and
     * getByteOrder.
     */
    private Nios2Processor.ProcessorProperties props;

    private static enum State
    {
        CLOSED,
        OPENING,
        OPEN,
        CLOSING;
    }

    private final AtomicReference<State> state=
        new AtomicReference<State>(State.CLOSED);
    private static final ProcessorClaim claimAll=
        new ProcessorClaim(ProcessorClaim.Mode.EXCLUSIVE);
    /**
     * Guarded by this object's monitor. An entry stays in the list until closeChannel or
     * forceClose removes it, even if its referent has been collected, and it still counts in
     * hasOpenChannels.
     */
    private final List<WeakReference<Nios2ProcessorChannel>> channels=
        new LinkedList<WeakReference<Nios2ProcessorChannel>>();

    public Nios2ProcessorChannelFactory(
        ISystemExecutor sys,
        ISystemNode sldNode,
        IMasterChannelFactory mcf,
        OciClient oci)
    {
        this.sys= sys;
        this.mcf= mcf;
        this.oci= oci;
        // close everything when the device gets frozen
        IJtagDevice device= sldNode.getInterface(IJtagDevice.class);
        if( device != null )
        {
            IJtagDevice.FreezeListener freezeListener= new IJtagDevice.FreezeListener() {
                    public void setFrozen(boolean frozen)
                    {
                        // Only freezing acts; unfreezing leaves everything as it is.
                        if(frozen)
                            forceClose();
                    }
            };
            device.addFreezeListener(freezeListener);
        }
    }

    public void setProperties(Nios2Processor.ProcessorProperties props)
    {
        this.props= props;
    }

    public Nios2Processor.ProcessorProperties getProperties()
    {
        return props;
    }

    public Class<IProcessorChannel> getFlavour()
    {
        return IProcessorChannel.class;
    }

    public String getArchitectureName()
    {
        return "Nios2";
    }

    public IProcessorChannel create(List<ProcessorClaim> claims)
        throws Exception
    {
        // A null or empty claim list becomes the single exclusive claim.
        if( claims == null || claims.size() == 0)
            claims= Collections.singletonList(claimAll);
        ProcessorClaim[] claimArray=
            claims.toArray(new ProcessorClaim[claims.size()]);
        // The channel is built before the compatibility check, but it is registered only if every
        // check passes.
        Nios2ProcessorChannel chan=
            new Nios2ProcessorChannel( this, oci, claimArray );
        synchronized(this)
        {
            // Each new claim is tested against each claim of every still-open channel. Collected
            // or closed channels are skipped, and the first incompatibility throws.
            for(WeakReference<Nios2ProcessorChannel> ref :channels)
            {
                Nios2ProcessorChannel other= ref.get();
                if(other == null || !other.isOpen())
                    continue;
                for(ProcessorClaim claim :claims)
                    for(ProcessorClaim otherClaim :other.getClaims())
                        if(!claim.isCompatible(otherClaim))
                            throw new ChannelException( "Channel(s) have already been claimed,"
                                    + " and the new claims are not compatible"
                                    + " with the existing claims(s)." );
            }
            channels.add(chan.getRef());
        }
        // Only the caller that moves the state from CLOSED to OPENING schedules the open. If the
        // state is OPEN, the channel is usable at once. If it is OPENING or CLOSING, the running
        // task's final check picks the channel up.
        if( state.compareAndSet(State.CLOSED, State.OPENING) )
        {
            SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR)
                {
                    public void run()
                    {
                        safeOpen();
                    }
                });
        }
        return chan;
    }

    private void safeOpen()
    {
        try
        {
            this.oci.open();
            state.compareAndSet(State.OPENING, State.OPEN);
        }catch(Exception e)
        {
            // If opening fails, every registered channel is closed. A copy of the list is iterated
            // so the list can change while the channels close.
            synchronized(this) {
                List<WeakReference<Nios2ProcessorChannel>> chans=
                    new ArrayList<WeakReference<Nios2ProcessorChannel>>(channels);
                for(WeakReference<Nios2ProcessorChannel> ref :chans)
                {
                    Nios2ProcessorChannel other= ref.get();
                    if(other != null)
                        other.close();
                }
            }
            state.compareAndSet(State.OPENING, State.CLOSED);
        }
        // If all channels went away while opening, the client is closed straight away. After a
        // failure the state is CLOSED, so this compareAndSet does not match.
        if( !hasOpenChannels() && state.compareAndSet(State.OPEN, State.CLOSING) )
            safeClose();
    }

    synchronized void forceClose()
    {
        // Drops every registration without closing the channels, then lets closeChannel(null)
        // schedule the close if the state is OPEN.
        channels.clear();
        closeChannel(null);
    }

    synchronized void closeChannel(Nios2ProcessorChannel chan)
    {
        if(chan != null)
            channels.remove(chan.getRef());
        // Acts only from OPEN. If the last channel leaves while the state is OPENING, safeOpen's
        // final check does the close instead.
        if( channels.isEmpty() && state.compareAndSet(State.OPEN, State.CLOSING) )
            SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR)
            {
                public void run()
                {
                    safeClose();
                }
            });
    }

    private void safeClose()
    {
        oci.close();
        state.compareAndSet(State.CLOSING, State.CLOSED);

        // A channel created while closing was in progress makes this task reopen the client at
        // once.
        if( hasOpenChannels() && state.compareAndSet(State.CLOSED, State.OPENING) )
            safeOpen();
    }

    private synchronized boolean hasOpenChannels()
    {
    	return !channels.isEmpty();
    }

    public IMasterChannelFactory getMasterChannelForLoading()
    {
        return  mcf;
    }

    public ByteOrder getByteOrder()
    {
        // Requires setProperties to have been called first.
        return this.props.endian.order();
    }
}
