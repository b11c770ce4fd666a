package com.torrazo.systemconsole.core.services;

/**
 * A bit field of a slave register: its lowest bit and its width in bits.
 */
public interface ISlaveField
{
    String getName();

    int getOffset();

    int getWidth();
}
