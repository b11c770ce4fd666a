package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;

/**
 * Represents the memory of a program. Read and write operations can be performed with optional parameters.
 */
public interface IMemory extends IRegion, IVariableSet {
    /**
     * Reads bytes at <code>source</code> to <code>data</code>.
     * 
     * @param source
     *            The {@link IAddress} of the data to read.
     * @param data
     *            A pre-allocated {@link ByteBuffer} (of the right type and length).
     * @throws Exception
     * @see {@link IMemory}
     * @see {@link IMakerService#createByteBuffer(int, ByteOrder)}
     * @see {@link IMakerService#createVariableContent(IVariable, ByteOrder)}
     */
    IRegion read(IAddress source, ByteBuffer data, IInfoRequest<IRegion> request) throws Exception;

    /**
     * Writes <code>data</code> at <code>destination</code>.
     * 
     * @param destination
     *            The {@link IAddress} to write at.
     * @param data
     *            The {@link ByteBuffer} containing the data.
     * 
     * @throws Exception
     * @see {@link IMemory}
     * @see {@link IMakerService#createByteBuffer(int, ByteOrder)}
     * @see {@link IMakerService#putInt(ByteSequence, int, int, ByteOrder)}
     * @see {@link IMakerService#createVariableContent(IVariable, ByteOrder)}
     * @see {@link IMakerService#setValue(IVariable, ByteBuffer, byte[])}
     */
    IRegion write(IAddress destination, ByteBuffer data, IInfoRequest<IRegion> request) throws Exception;

}
