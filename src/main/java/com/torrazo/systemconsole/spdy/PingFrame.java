package com.torrazo.systemconsole.spdy;

/**
 * TYPE matches the type number the serializer writes. The receiver echoes pings the other side
 * started.
 */
public class PingFrame extends Frame
{
    static final int TYPE = 6;

    public final int id;

    PingFrame(int flags, int id)
    {
        super(flags);
        this.id = id;
    }
}
