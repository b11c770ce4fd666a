package com.torrazo.systemconsole.core.ident;

import java.util.concurrent.Future;

/**
 * Reads and writes the 4-bit ident that connections to one device share, so that
 * {@link IdentMatcher} can tell which connections lead to the same device.
 */
public interface IIdentChannel
{
    void close();

    boolean isOpen();

    /** The OR of the idents written by all connections to the device. */
    Future<Integer> readMixedIdent();

    Future<Void> writeIdent(int ident);
}
