package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.List;
import java.util.Map;

/**
 * Processes a collection of virtual registers
 */
public interface IVirtualSWRegisterDispatcher {

    /**
     * Computes the virtual results of each register represented by this dispatcher and adds them
     * to the given map under each register's representative key.
     *
     * @param results maps keys to lists of results; generated results are added to it
     */
    void attachVirtualResults(Map<ITraceDecoder.ITraceDecodeKey,List<IResult>> results);

    /**
     * @return a reference to the list of shared virtual registers backing this dispatcher
     */
    List<IVirtualSWRegister> getRegisters();
}
