/*
 * Window-update control frame, type 9, granting the peer deltaWindowSize more bytes on the given
 * stream.
 */
package com.torrazo.systemconsole.spdy;

public class WindowUpdateFrame extends Frame
{
    static final int TYPE = 9;

    public final int streamId;
    public final int deltaWindowSize;

    WindowUpdateFrame(int flags, int streamId, int deltaWindowSize)
    {
        super(flags);
        this.streamId = streamId;
        this.deltaWindowSize = deltaWindowSize;
    }
}
