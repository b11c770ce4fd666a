package com.torrazo.systemconsole.core.ident;

import com.torrazo.systemconsole.core.services.ChannelException;

import java.math.BigInteger;

/**
 * A connection as seen by {@link IdentMatcher}: it opens ident channels and is told the device
 * number it was matched to.
 */
public interface IIdentChannelFactory
{
    /** The design hash of the connection, or null if it has none. */
    BigInteger getDesignHash();

    /** Relative cost of using this connection for idents; the lowest is preferred. */
    int getLatency();

    /** May return null when no channel can be made. */
    IIdentChannel create() throws ChannelException;

    void setDeviceNumber(int number);
}
