package com.torrazo.systemconsole.spdy;

/**
 * TYPE matches the type number the serializer writes. The last good stream id is masked to 31
 * bits when written.
 */
public class GoAwayFrame extends Frame
{
    static final int TYPE = 7;

    public final int lastGoodStreamId;
    public final int statusCode;

    GoAwayFrame(int flags, int lastGoodStreamId, int statusCode)
    {
        super(flags);
        this.lastGoodStreamId = lastGoodStreamId;
        this.statusCode = statusCode;
    }
}
