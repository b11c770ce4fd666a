/*
 * Base for transceiver services that reach device registers through a slave channel, turning int-
 * and long-sized register reads and writes into byte-buffer channel calls. openService must run
 * first: it finds the channel factory (on the node, else after pending console tasks drain),
 * claims address regions shifted by the sub-slave base, records the module version and sets the
 * shared buffer's byte order. The register helpers then add that base to each register number, and
 * the blocking ones wait up to five seconds; closeService releases the channel.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.ISlaveChannel;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.designs.internal.ModuleClassMarker;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.TCLCommand;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 
 * this provides helper functions for abstracting the read memory, write memory
 * calls down to int based calls
 * 
 */
public abstract class ChannelServiceWithSlaveHandler extends ChannelServiceWithSimpleWriteLock {

    static final int DEFAULT_TIMEOUT = 5;
    /**
     * Shared 12-byte staging buffer reused by every write, so one write fits at most three ints or
     * one long; its byte order is set from the factory in openService.
     */
    private final ByteBuffer buff;
    /**
     * Module version taken from the ModuleClassMarker, left empty when no marker is found.
     */
    private String versionStr = "";

    private ISlaveChannelFactory mFactory;
    private ISlaveChannel mChannel;
    /**
     * Sub-slave base added to every register address; 0 when no SubSlaveInfo is found.
     */
    private int offset;

    ChannelServiceWithSlaveHandler(ISystemNode node) {
        super(node);
        this.buff = ByteBuffer.allocate(12);
    }

    @Override
    protected synchronized void openService() throws Exception {
        mFactory = getMasterChannelFactory();

        // Without a factory no channel can be created, so opening fails with a user-facing message
        // keyed by the concrete class's simple name.
        if (mFactory == null) {
            throw new TCLCommand.UserMsgLogException(TransceiverMessages.getString(getClass().getSimpleName() + ".MasterChannelFactoryNotFound"));
        }

        // get offset from subslaveinfo
        SubSlaveInfo ss = getInterfaceFromGroupOrParent(SubSlaveInfo.class);
        offset = ss != null ? (int) ss.getBase() : 0;
        
        // limit to subslaveinfo span
        int span = ss != null ? (int) ss.getSpan() : Integer.MAX_VALUE;
        
        // Subclasses may return flat (base, size) pairs relative to offset; an odd trailing
        // element is ignored because the claim count is length / 2.
        int[] baseAndSize = getClaimRegions();
        
        // without explicit claim regions, claim everything from the offset
        // up to the span limit
        if (baseAndSize == null) {
            // Example: factory size 0x1000, sub-slave base 0x400 and span 0x800 give min(0xC00,
            // 0x800), so the pair is {0, 0x800}, one claim of 0x800 bytes at 0x400.
            baseAndSize = new int[] { 0, Math.min(mFactory.getSize().intValue() - offset, span) };
        }
        
        IMasterChannelFactory.MasterClaim[] claims = new IMasterChannelFactory.MasterClaim[baseAndSize.length / 2];
        
        for (int i = 0; i < claims.length; i++) {
            // Pair i becomes a claim at offset + base; e.g. offset 0x400 and pairs {0x10, 4, 0x40,
            // 8} give claims at 0x410 of 4 bytes and 0x440 of 8 bytes.
            claims[i] = new IMasterChannelFactory.MasterClaim(new Address32(offset + baseAndSize[i * 2]), BigInteger
                    .valueOf(baseAndSize[i * 2 + 1]), IMasterChannelFactory.MasterClaim.Mode.NORMAL);
        }

        mChannel = mFactory.create(Arrays.asList(claims));

        ModuleClassMarker moduleMarker = getInterfaceFromGroupOrParent(ModuleClassMarker.class);
        if (moduleMarker != null) {
            versionStr = moduleMarker.getVersion();

        }
        // Matches buff's byte order to the factory's endianness so putInt and putLong lay out
        // values in that order.
        buff.order(mFactory.getEndianFlavour().order());
    }

    /**
     * Looks up clazz through group routing on this node first, then on its parent; returns null
     * when neither has it or there is no parent.
     */
    private <T> T getInterfaceFromGroupOrParent(Class<T> clazz) {
        T obj = node.getInterface(clazz, IInterfaceContext.Route.GROUPS);
        if (obj == null) {
            ISystemNode parent = node.getParent();
            if (parent != null) {
                obj = parent.getInterface(clazz, IInterfaceContext.Route.GROUPS);
            }
        }
        return obj;
    }

    private ISlaveChannelFactory getMasterChannelFactory() throws Exception {
        ISlaveChannelFactory ret = node.getInterface(ISlaveChannelFactory.class);

        if (ret == null) {
            // retry the lookup once pending system console tasks are done
            ret = getMasterChannelFactoryForNode();
        }

        return ret;
    }

    private ISlaveChannelFactory getMasterChannelFactoryForNode() throws Exception {
        ISystemConsole sys = node.getInterface(ISystemConsole.class);
        ISlaveChannelFactory ret;
        try {
            // Drains queued console tasks first so a factory registered by one of them can be
            // found; the lookup then runs as a MISC task and get() blocks until it completes.
            sys.waitForCurrentTasksToComplete();

            // look up the factory on the system console task queue
            ret = sys.addTask(TaskPriority.MISC, new Callable<ISlaveChannelFactory>() {

                @Override
                public ISlaveChannelFactory call() throws Exception {
                    return node.getInterface(ISlaveChannelFactory.class);
                }
            }).get();
        } catch (Exception e) {
            // Any failure, including interruption or a missing console interface, yields null so
            // openService reports the missing factory.
            ret = null;
        }

        return ret;
    }

    /**
     * Default of no explicit regions makes openService claim the whole window from offset, capped
     * by the span.
     */
    protected int[] getClaimRegions() {
        return null;
    }

    @Override
    protected void closeService() {
        // Requires openService to have created mChannel.
        mChannel.close();
    }

    /**
     * Gets parameter from sopc if exists. null otherwise.
     */
    String getSopcParameter(String key) {
        SOPCParameters params = node.getInterface(SOPCParameters.class);
        String ret = params != null ? params.getParameterValue(key) : null;
        return ret;
    }

    int versionCompare(String other) {
        // Compares as plain strings via String.compareTo: negative when this module's version
        // sorts before other; with no marker the empty default sorts before any non-empty version.
        return versionStr.compareTo(other);
    }

    private synchronized IAddress createAddress(int register) {
        // Register numbers are relative to the sub-slave base; e.g. offset 0x400 and register 8
        // give address 0x408.
        return mFactory.createAddress(register + offset);
    }

    void writeMemoryAndWait(int register, int value) throws Exception {
        // Blocks up to 5 seconds; Future.get throws TimeoutException if the write has not finished
        // by then.
        writeMemory(register, value).get(5, TimeUnit.SECONDS);
    }

    Future<Void> writeMemory(int register, int value) throws Exception {
        ensureWritable();
        // clear, put and flip leave position 0 and limit 4, so exactly the four bytes of value are
        // handed to the channel.
        this.buff.clear();
        this.buff.putInt(value);
        this.buff.flip();
        IAddress reg = createAddress(register);
        Future<Void> future = mChannel.writeMemory(reg, this.buff);
        return future;
    }

    void writeMemoryAndWait(int register, int... values) throws Exception {
        writeMemory(register, values).get(5, TimeUnit.SECONDS);
    }

    Future<Void> writeMemory(int register, int... values) throws Exception {
        ensureWritable();
        this.buff.clear();
        // Values are packed back to back, four bytes each, in the order given.
        for (int value : values) {
            this.buff.putInt(value);
        }
        this.buff.flip();
        IAddress reg = createAddress(register);
        Future<Void> future = mChannel.writeMemory(reg, this.buff);
        return future;
    }

    void writeMemoryAndWaitLong(int register, long value) throws Exception {
        writeMemory(register, value).get(5, TimeUnit.SECONDS);
    }

    Future<Void> writeMemory(int register, long value) throws Exception {
        ensureWritable();
        this.buff.clear();
        // Eight bytes in buff's byte order; flip sets the limit to 8.
        this.buff.putLong(value);
        this.buff.flip();
        IAddress reg = createAddress(register);
        Future<Void> future = mChannel.writeMemory(reg, this.buff);
        return future;
    }

    int readMemoryAndWait(int register) throws Exception {
        // perform the read
        IAddress reg = createAddress(register);
        // Reads four bytes and decodes them with the returned buffer's own order and position.
        ByteBuffer buffer = mChannel.readMemory(reg, 4).get(5, TimeUnit.SECONDS);
        int value = buffer.getInt();
        return value;
    }
    

    long readMemoryAndWaitLong(int register) throws Exception {
        // perform the read
        IAddress reg = createAddress(register);
        Future<ByteBuffer> future = mChannel.readMemory(reg, 8);
        ByteBuffer buffer = future.get(5, TimeUnit.SECONDS);
        long value = buffer.getLong();
        return value;
    }

    /**
     * Non-blocking variant: the caller receives the 8-byte read future and decodes it.
     */
    Future<ByteBuffer> readMemoryLong(int register) throws ChannelException {
        // perform the read
        IAddress reg = createAddress(register);
        Future<ByteBuffer> future = mChannel.readMemory(reg, 8);
        return future;
    }
}
