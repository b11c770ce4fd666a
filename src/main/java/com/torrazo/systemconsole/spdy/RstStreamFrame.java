/*
 * Holds a stream-reset frame: the stream it targets and an ErrorType whose numeric code is what
 * gets written out, with fromCode mapping a received number back to a constant.
 */
package com.torrazo.systemconsole.spdy;

/**
 * Resets one stream; the status code says why.
 */
public class RstStreamFrame extends Frame
{
    static final int TYPE = 3;

    public enum ErrorType
    {
        PROTOCOL_ERROR(1), INVALID_STREAM(2), REFUSED_STREAM(3), FLOW_CONTROL_ERROR(7);

        public final int code;

        ErrorType(int code)
        {
            this.code = code;
        }

        static ErrorType fromCode(int code)
        {
            for(ErrorType t : values())
                if(t.code == code)
                    return t;
            // Unknown codes, such as 4, fall back to PROTOCOL_ERROR instead of throwing.
            return PROTOCOL_ERROR;
        }
    }

    public final int streamId;
    public final ErrorType statusCode;

    RstStreamFrame(int flags, int streamId, ErrorType statusCode)
    {
        super(flags);
        this.streamId = streamId;
        this.statusCode = statusCode;
    }
}
