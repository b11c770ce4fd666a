/*
 * Presents a processor's memory as a 32-bit address space and as a variable set for one target
 * node. Plain reads and writes go straight to the processor's loading memory service, sized by the
 * buffer's remaining bytes. The region-returning overloads queue that same transfer on the node's
 * executor, then either pass the result to the caller's receiver or fall back to a SyncInfoRequest
 * and return what it yields. Variable lookups and updates are delegated to an inner VariableSet
 * whose location context is built over this memory, so variable values come from the same service.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.debugger.IMemory;
import com.torrazo.systemconsole.debugger.IVariableSet;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.MemoryBuffer;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.dwarf.LocationContext;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IProgramVariable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Concrete implementation of IMemory sitting on top of processor
 * 
 */
public class Memory extends AddressSpace32 implements IMemory
{
    /**
     * Processor memory service
     */
    private IMemoryService ms;

    /**
     * Executor for memory service
     */
    private ISystemExecutor exec;

    /**
     * Variable manager
     */
    private IVariableSet variables;

    /**
     * Context accessor for variable manager
     */
    ILocation.ILocationContext context;

    /**
     * Create a new IMemory backend implementation
     * 
     * @param node
     *            Node for target to be monitored
     */
    public Memory(final ISystemNode node)
    {
        // The address space takes the target node's name and starts at address 0.
        super(node.getName(), 0L, -1);
        IProcessor p = node.getInterface(IProcessor.class);
        // The node must already carry an IProcessor; the memory service it supplies for loading
        // backs every read and write in this class.
        ms = p.getMemoryServiceForLoading();
        exec = node.getInterface(ISystemExecutor.class);
        node.putInterface(IMemory.class, this);
        // The context wraps this memory, so variable locations resolve to reads and writes on the
        // processor service; the second argument is left null.
        context = new LocationContext(this, null);
        variables = new VariableSet(node)
        {
            @Override
            protected ILocation.ILocationContext getContext()
            {
                // The field is read on every call rather than captured once, so assigning a new
                // context later changes how subsequent variable requests resolve.
                return Memory.this.context;
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torrazo.systemconsole.debugger.IVariableSet#createBufferForVariable
     * (com.torrazo.systemconsole.program.model.IProgramVariable)
     */
    public ByteBuffer createBufferForVariable(IProgramVariable v)
    {
        return variables.createBufferForVariable(v);
    }

    public ByteOrder getByteOrder()
    {
        return ms.getByteOrder();
    }

    public void read(IAddress a, ByteBuffer b) throws Exception
    {
        // The transfer length is the buffer's remaining bytes; for example, a buffer at position 4
        // with limit 16 moves 12 bytes starting at a.
        ms.readMemory(a, b, b.remaining());
    }

    public void write(IAddress a, ByteBuffer b) throws Exception
    {
        ms.writeMemory(a, b, b.remaining());
    }

    public IRegion read(final IAddress addr, final ByteBuffer buff, IInfoRequest<IRegion> receiver) throws Exception
    {
        // Turn asynchronous callback into synchronous call
        SyncInfoRequest<IRegion> sync = null;
        // A null receiver selects blocking mode: a private SyncInfoRequest stands in and its
        // result is returned below.
        if(receiver == null)
        {
            sync = new SyncInfoRequest<IRegion>();
            receiver = sync;
        }
        // The caller's thread only queues the work; the synchronous read runs later on the
        // executor at VIEW priority.
        exec.addTask(new CallbackTask<IRegion>(TaskPriority.VIEW, receiver)
        {
            @Override
            protected IRegion getRequest() throws Exception
            {
                Memory.this.read(addr, buff);
                // The returned region starts at the lower value of addr and wraps the same buffer
                // the read filled.
                return new MemoryBuffer(null, addr.getLowerValue(), buff);
            }
        });
        // With a caller-supplied receiver this returns null at once and the region arrives through
        // that receiver instead.
        return sync != null ? sync.getInfo() : null;
    }

    public IRegion write(final IAddress addr, final ByteBuffer buff, IInfoRequest<IRegion> receiver) throws Exception
    {
        // Turn asynchronous callback into synchronous call
        SyncInfoRequest<IRegion> sync = null;
        if(receiver == null)
        {
            sync = new SyncInfoRequest<IRegion>();
            receiver = sync;
        }
        // The write is queued the same way as the read, so it runs on the executor at VIEW
        // priority rather than on the caller's thread.
        exec.addTask(new CallbackTask<IRegion>(TaskPriority.VIEW, receiver)
        {
            @Override
            protected IRegion getRequest() throws Exception
            {
                Memory.this.write(addr, buff);
                return new MemoryBuffer(null, addr.getLowerValue(), buff);
            }
        });
        return sync != null ? sync.getInfo() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torrazo.systemconsole.debugger.IVariableSet#getLocations(java.util
     * .List, com.torrazo.systemconsole.core.IInfoRequest)
     */
    public List<List<IRegion>> getLocations(List<IProgramVariable> vars, IInfoRequest<List<List<IRegion>>> receiver)
            throws Exception
    {
        // This and the other variable methods forward unchanged to the inner variable set, which
        // does the location and value work.
        return variables.getLocations(vars, receiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IVariableSet#getValues(java.util
     * .List, com.torrazo.systemconsole.core.IInfoRequest)
     */
    public List<ByteBuffer> getValues(List<IProgramVariable> vars, IInfoRequest<List<ByteBuffer>> receiver)
            throws Exception
    {
        return variables.getValues(vars, receiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IVariableSet#setValues(java.util
     * .List, java.util.List, com.torrazo.systemconsole.core.IInfoRequest)
     */
    public void setValues(List<IProgramVariable> vars, List<ByteBuffer> values, IInfoRequest<Void> receiver)
            throws Exception
    {
        variables.setValues(vars, values, receiver);
    }

    public List<IRegion> getLocation(IProgramVariable v, IInfoRequest<List<IRegion>> receiver) throws Exception
    {
        return variables.getLocation(v, receiver);
    }

    public ByteBuffer getValue(IProgramVariable v, IInfoRequest<ByteBuffer> receiver) throws Exception
    {
        return variables.getValue(v, receiver);
    }

    public void setValue(IProgramVariable var, ByteBuffer value, IInfoRequest<Void> receiver) throws Exception
    {
        variables.setValue(var, value, receiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torrazo.systemconsole.debugger.IVariableSet#getNode()
     */
    public ISystemNode getNode()
    {
        // The node comes from the variable set, which was built from the same target node passed
        // to the constructor.
        return variables.getNode();
    }
}
