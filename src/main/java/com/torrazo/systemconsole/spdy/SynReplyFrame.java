/*
 * Reply control frame, type 2, carrying the replied stream's id followed by its header map.
 */
package com.torrazo.systemconsole.spdy;

import java.util.HashMap;

public class SynReplyFrame extends Frame
{
    static final int TYPE = 2;

    public final int streamId;
    public final HashMap<String, String> headers;

    SynReplyFrame(int flags, int streamId, HashMap<String, String> headers)
    {
        super(flags);
        this.streamId = streamId;
        this.headers = headers;
    }
}
