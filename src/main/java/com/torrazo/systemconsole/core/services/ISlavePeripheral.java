package com.torrazo.systemconsole.core.services;

import java.math.BigInteger;
import java.util.List;

/**
 * Register layout of a memory-mapped slave: its registers by name and the size of the register
 * space in bytes.
 */
public interface ISlavePeripheral
{
    String getName();

    List<String> getRegisterNames();

    /** Null when the slave has no register of that name. */
    ISlaveRegister getRegister(String name);

    BigInteger getRegistersSize();
}
