package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemNode;

import java.math.BigInteger;
import java.util.List;

/**
 * How a slave is reached: one mapping for each master that sees it, with the slave's base address
 * and span in that master's address space.
 */
public interface ISlaveAccess
{
    List<ISlaveMapping> getMappings();

    interface ISlaveMapping
    {
        ISystemNode getMasterNode();

        BigInteger getBaseAddress();

        BigInteger getSpan();
    }
}
