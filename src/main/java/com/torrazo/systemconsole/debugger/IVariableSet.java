package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.program.model.IProgramVariable;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * This class represents a set of variables. This is the case for user expression lists, and also for stack frames.
 */
public interface IVariableSet extends ISystemObject {
    /**
     * Return a {@link ByteBuffer} containing the value of the {@link IProgramVariable}.
     * 
     * @param variable
     * @param request
     * @return
     * @throws Exception
     * 
     * @see {@link IMakerService#createByteBuffer(int, ByteOrder)}
     */
    ByteBuffer getValue(IProgramVariable variable, IInfoRequest<ByteBuffer> request) throws Exception;

    /**
     * Return a list of {@link ByteBuffer} containing the values of the given {@link IProgramVariable}s.
     * 
     * @param variables
     *            List of {@code IProgramVariable}s
     * @param request
     * @return A list of {@code ByteBuffer}; the order of the values is the same as the order of the arguments.
     * @throws Exception
     * 
     * @see {@link IMakerService#createByteBuffer(int, ByteOrder)}
     */
    List<ByteBuffer> getValues(List<IProgramVariable> variables, IInfoRequest<List<ByteBuffer>> request) throws Exception;

    /**
     * Create a {@link ByteBuffer} for a {@link IProgramVariable} with the right size and order.
     * 
     * @param variable
     * @return
     * 
     * @see {@link IMakerService#createByteBuffer(int, ByteOrder)}
     */
    ByteBuffer createBufferForVariable(IProgramVariable variable);

    /**
     * Return a {@link List} of the regions containing the value of the {@link IProgramVariable}.
     * 
     * @param variable
     * @param request
     * @return A {@link List} of {@code IRegion}(s}
     * @throws Exception
     * 
     * @see {@link IMakerService#createVariableLocator()}
     * @see {@link IVariableLocator#locate(IProgramVariable, ByteOrder)}
     * @see {@link IVariableLocator#locate(List, ByteOrder)}
     * @see {@link IVariableSet#getLocations(List, IInfoRequest)}
     */
    List<IRegion> getLocation(IProgramVariable variable, IInfoRequest<List<IRegion>> request) throws Exception;

    /**
     * Returns a {@link List} of {@link IRegion} for each {@link IProgramVariable}.
     * 
     * @param variables
     *            List of {@code IProgramVariable}s
     * @param request
     * @return A {@link List} of {@link List} of {@link IRegion} of {@code IRegion}(s}): the order of the regions is the
     *         same as the order of the arguments.
     * @throws Exception
     * 
     * @see {@link IMakerService#createVariableLocator()}
     * @see {@link IVariableLocator#locate(IProgramVariable, ByteOrder)}
     * @see {@link IVariableLocator#locate(List, ByteOrder)}
     * @see {@link IVariableSet#getLocation(IProgramVariable, IInfoRequest)}
     */
    List<List<IRegion>> getLocations(List<IProgramVariable> variables, IInfoRequest<List<List<IRegion>>> request) throws Exception;

    /**
     * Set a the given {@link IProgramVariable} with the {@link ByteBuffer}.
     * 
     * @param variable
     *            A variable, in the frame of its scope (e.g. a frame)
     * @param data
     *            The buffer containing the data.
     * @param request
     * @throws Exception
     * 
     * @see {@link IMakerService#createByteBuffer(int, ByteOrder)}
     * @see {@link IMakerService#putInt(ByteSequence, int, int, ByteOrder)}
     * @see {@link IMakerService#getSubVariable(IProgramVariable, IIndexable.Index)}
     * @see {@link IMakerService#createVariableContent(IVariable, ByteOrder)}
     */
    void setValue(IProgramVariable variable, ByteBuffer data, IInfoRequest<Void> request) throws Exception;

    /**
     * Set the variables with the data, in the same order.
     * 
     * @param variables
     * @param data
     *            list of datas.
     * @param request
     * @throws Exception
     */
    void setValues(List<IProgramVariable> variables, List<ByteBuffer> data, IInfoRequest<Void> request) throws Exception;

}
