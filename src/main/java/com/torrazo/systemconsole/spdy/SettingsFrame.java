/*
 * Settings control frame, type 4, whose whole payload is the header map encoded as length-prefixed
 * pairs.
 */
package com.torrazo.systemconsole.spdy;

import java.util.HashMap;

public class SettingsFrame extends Frame
{
    static final int TYPE = 4;

    public final HashMap<String, String> headers;

    SettingsFrame(int flags, HashMap<String, String> headers)
    {
        super(flags);
        this.headers = headers;
    }
}
