package com.torrazo.systemconsole.spdy;

/**
 * Base of all frames: the flags byte that goes in the top byte of the length word.
 */
public abstract class Frame
{
    public final int flags;

    Frame(int flags)
    {
        this.flags = flags;
    }
}
