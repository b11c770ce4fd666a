package com.torrazo.systemconsole.spdy;

import java.nio.ByteBuffer;

/**
 * Carries stream data. Each payload buffer must have its mark at the start of its data.
 */
public class DataFrame extends Frame
{
    static final int FLAG_FIN = 1;

    public final int streamId;
    public final ByteBuffer[] payload;

    DataFrame(int streamId, int flags, ByteBuffer... payload)
    {
        super(flags);
        this.streamId = streamId;
        this.payload = payload;
    }
}
