/*
 * Stream-opening control frame, type 1, with stream id, associated stream id, priority and
 * headers, serialized in that order.
 */
package com.torrazo.systemconsole.spdy;

import java.util.HashMap;

public class SynStreamFrame extends Frame
{
    static final int TYPE = 1;

    public final int streamId;
    public final int associatedStreamId;
    /**
     * Shifted left by 27 when sent, so only its low 5 bits are written.
     */
    public final int priority;
    public final HashMap<String, String> headers;

    SynStreamFrame(int flags, int streamId, int associatedStreamId, int priority, HashMap<String, String> headers)
    {
        super(flags);
        this.streamId = streamId;
        this.associatedStreamId = associatedStreamId;
        this.priority = priority;
        this.headers = headers;
    }
}
