package com.torrazo.systemconsole.trace.database;

import com.torrazo.systemconsole.core.ISystemPlugin;

import java.util.List;
import java.util.Map;

/**
 * Create a decoder.
 * 
 * 
 */
@ISystemPlugin.Service(name = "trace_decoder", isScriptable = false, isLegacy = false,
      secondaryInterfaces = { ITraceDecoder.class })
public interface ITraceDecoderFactory
{

    /**
     * Get the name of the decoder type
     * 
     * @return name
     */
    String getName();

    /**
     * Create a decoder object
     * 
     * @param regValues the register values that the decoder is created with.
     * @param infos all the monitor info available for the decoder. Use this
     *   to get enum maps and termmaps and module info that may be needed
     *   to decode values, and the like, and monitor ID and name and other miscellaneous
     *   info.
     * @return the decoder
     */
    ITraceDecoder create(Map<Integer, Integer> regValues,
            Map<ITraceDatabase.MonitorInfoKey, Object> infos);

    /**
     * Get the list of registers whose values need to be made available
     * to the decoder. 
     * @return list of addresses
     */
    List<Integer> getRequiredRegisters();

}
