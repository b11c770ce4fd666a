package com.torrazo.systemconsole.core.services;

import java.util.List;

/**
 * A register of a slave peripheral at a byte offset, made of fields.
 */
public interface ISlaveRegister
{
    String getName();

    int getOffset();

    List<ISlaveField> getFields();

    boolean isVisible();
}
