package com.torrazo.systemconsole.core.services;

import java.util.List;

/**
 * A slave peripheral that also has registers computed in software from the real ones.
 */
public interface ISlaveVirtualRegisters extends ISlavePeripheral
{
    List<ISlaveRegister> getVirtualRegisters();
}
