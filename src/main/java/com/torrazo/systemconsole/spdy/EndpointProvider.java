package com.torrazo.systemconsole.spdy;

import java.util.Map;

/**
 * Attaches an endpoint to each new stream, whichever side opened it. Returns false to refuse the
 * stream.
 */
public interface EndpointProvider
{
    boolean openEndpoint(Map<String, String> headers, Stream stream);
}
