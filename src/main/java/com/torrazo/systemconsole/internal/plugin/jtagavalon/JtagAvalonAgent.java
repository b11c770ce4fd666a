package com.torrazo.systemconsole.internal.plugin.jtagavalon;

import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.ExecutorMasterAgent;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagExecutor;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Communicate with an on-chip system memory or similar via a JTAG master to
 * avalon bridge.
 */
abstract class JtagAvalonAgent extends ExecutorMasterAgent {
    final IJtagChannelFactory jcf;

    protected IJtagChannel jtagChannel;

    JtagAvalonAgent(IJtagChannelFactory jcf) {
        this.jcf = jcf;
    }

    /**
     * Returns the 32 bit address range.
     * 
     * @return 2^32
     */
    @Override
    protected BigInteger getSize() {
        // 0x100000000 is 2^32, the whole 32-bit address space. It needs a long literal because it
        // does not fit in an int.
        return BigInteger.valueOf(0x100000000L);
    }

    /**
     * We're always a master
     * 
     * @return <code>false</code> unless overridden.
     */
    protected boolean isSlave() {
        return false;
    }

    @Override
    protected IMasterChannelFactory.EndianFlavour getEndianFlavour() {
        return IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
    }

    /**
     * Currently we only support the 32bit transfer size that is guaranteed to
     * work on every device.
     * 
     * @return a set containing only {@link IMemoryService.TransferSize#TRANSFER_32}.
     */
    @Override
    protected Set<IMemoryService.TransferSize> getTransferSizes() {
        return EnumSet.of(IMemoryService.TransferSize.TRANSFER_32);
    }

    @Override
    protected int getSplitSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * Return the JtagChannel we're connected to.
     */
    @Override
    protected IJtagChannel getChannel() {
        return jtagChannel;
    }

    @Override
    public void close() {
        // Later calls do nothing once the channel has been cleared.
        if (jtagChannel != null) {
            jtagChannel.close();
            jtagChannel = null;
        }
    }

    /**
     * Holds information about the agent
     */
    static class JtagAgentInfo {
        private final String name;

        private final JtagAvalonFieldsService fields;

        JtagAgentInfo(String name, JtagAvalonFieldsService fields) {
            this.name = name;
            this.fields = fields;
        }

        public String getName() {
            return name;
        }

        public JtagAvalonFieldsService getFields() {
            return fields;
        }
    }

    /**
     * This method tries to get information about the range of addresses
     * accepted by this agent. It will not throw an exception on failure, but
     * instead tries to make the best of the situation.
     */
    JtagAgentInfo getAgentInfo(int instance) {
        // These defaults are kept if opening or querying fails. For example, instance 3 then gives
        // "mem_3" with null fields, and all exceptions are swallowed.
        String prefix = "mem_";
        String suffix = "";
        JtagAvalonFieldsService fields = null;
        try {
            openAgent(true);
            try {
                prefix = getNamePrefix();
                String ns = getNameSuffix();
                if (ns != null)
                    suffix = "_" + ns;
                fields = getFields();
            } finally {
                // Closing in finally releases the channel even if one of the getters throws.
                close();
            }
        } catch (Exception e) {
            // Do nothing
        }
        String memName = String.format("%s%d%s", prefix, instance, suffix);
        return new JtagAgentInfo(memName, fields);
    }

    /**
     * This gets the name prefix.
     */
    abstract String getNamePrefix();

    /**
     * Gets the name suffix.
     */
    abstract String getNameSuffix();

    JtagAvalonFieldsService getFields() {
        return null;
    }

    /*
     * From here on we have functions that are tuned for fast JTAG implementimations.
     */
    
    /**
     * Prepare write buffer. Redirect to agent specific function.
     */
    @Override
    protected ByteBuffer prepareWriteBuffer(JtagExecutor exec, ByteBuffer data, int n) {
        // One byte more than the data length n, for agents whose copyWriteData puts a control byte
        // before the data.
        ByteBuffer write = exec.allocateBuffer(n + 1);
        copyWriteData(write, data, n);
        return write;
    }
    
    /**
     * Copies write data.
     * Adds additional control bits if needed.
     * Note that n is the length of data, not the size of write.
     * 
     * @param write
     * @param data
     * @param n
     */
    abstract void copyWriteData(ByteBuffer write, ByteBuffer data, int n);
    
    /**
     * Returns a future for write scan
     */
    @Override
    protected Future<ByteBuffer> submitWrite(int address, int n, ByteBuffer data) throws Exception {
        // The address is set before the scan is queued on the same channel.
        setAddress(address);
        return writeScan(n, data);
    };

    /**
     * Returns a future for read scan
     */
    @Override
    protected Future<ByteBuffer> submitRead(int address, int n, ByteBuffer bounce) throws Exception {
        setAddress(address);
        return readScan(n, bounce);
    };

    /**
     * Updates agent address.
     * 
     * @param address
     * @throws Exception
     */
    abstract void setAddress(int address) throws Exception;

    /**
     * Returns a read scan future
     * 
     * @param numBytes
     * @param bounce
     * @return Future for the scan
     * @throws Exception
     */
    abstract Future<ByteBuffer> readScan(int numBytes, ByteBuffer bounce) throws Exception;

    /**
     * Starts a write scan. 
     * Note that numBytes is length of the data, not length of the buffer.
     * 
     * @param numBytes
     * @param write
     * @return Future for the scan
     * @throws Exception
     */
    abstract Future<ByteBuffer> writeScan(int numBytes, ByteBuffer write) throws Exception;
}
