package com.torrazo.systemconsole.spdy;

import java.util.HashMap;

/**
 * TYPE matches the type number the serializer writes. Adds headers to an open stream.
 */
public class HeadersFrame extends Frame
{
    static final int TYPE = 8;

    public final int streamId;
    public final HashMap<String, String> headers;

    HeadersFrame(int flags, int streamId, HashMap<String, String> headers)
    {
        super(flags);
        this.streamId = streamId;
        this.headers = headers;
    }
}
