package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.RegisterFile;

import java.nio.ByteBuffer;

/**
 * Register set built on top of a processor service
 * 
 */
public class ProcessorRegisterSet extends RegisterFile
{
    /**
     * Single register
     */
    class ProcessorRegister extends RegisterFile.Register
    {
        /**
         * Represented register
         */
        private final IRegister reg;

        /**
         * Create a new register
         * 
         * @param id
         *            Register id
         * @param reg
         *            Processor register representation
         */
        ProcessorRegister(int id, IRegister reg)
        {
            super(id);
            this.reg = reg;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.torrazo.systemconsole.debugger.IRegisterFile.Register#getName
         * ()
         */
        @Override
        public String getName()
        {
            return reg.getName();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.torrazo.systemconsole.internal.core.AddressSpace32.AddressSpace32Region
         * #read(com.torrazo.systemconsole.core.IAddress,
         * java.nio.ByteBuffer)
         */
        @Override
        public void read(IAddress a, ByteBuffer b) throws Exception
        {
            int pos = b.position();
            reg.getValue(b);
            // Each register advances the buffer by exactly its size, whatever getValue did to the
            // position. For example, position 8 with a 4-byte register ends at 12.
            b.position(pos + reg.sizeInBytes());
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.torrazo.systemconsole.internal.core.AddressSpace32.AddressSpace32Region
         * #write(com.torrazo.systemconsole.core.IAddress,
         * java.nio.ByteBuffer)
         */
        @Override
        public void write(IAddress a, ByteBuffer b) throws Exception
        {
            int pos = b.position();
            reg.setValue(b);
            // The same fixed advance applies on write, so consecutive registers line up in one
            // buffer.
            b.position(pos + reg.sizeInBytes());
        }

        @Override
        public long getLengthInBytes()
        {
            return reg.sizeInBytes();
        }
    }

    /**
     * Create a new processor register set representation
     * 
     * @param ps
     *            Processor service being represented
     */
    public ProcessorRegisterSet(IProcessorService ps)
    {
        // The name is "<architecture>-registers". ps.getRegisters() is called twice, so both calls
        // must give the same size and order.
        super(ps.getArchitectureName() + "-registers", ps.getRegisters().size(), 0, ps.getByteOrder());
        // Replaces the entries the base constructor created with registers backed by the
        // processor.
        registers.clear();
        int id = 0;
        for(IRegister r : ps.getRegisters())
        {
            // Ids run 0 to n-1 in the service's register order.
            registers.add(new ProcessorRegister(id++, r));
        }
        // No local storage is kept; each register reads and writes through its IRegister.
        storage = null;
    }
}
