package com.torrazo.systemconsole.spdy;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Reuses incoming-data buffers. A buffer's array is exactly the requested size, since endpoints
 * may read the whole backing array.
 */
class BufferStore
{
    private final HashMap<Integer, ArrayDeque<ByteBuffer>> free = new HashMap<Integer, ArrayDeque<ByteBuffer>>();

    synchronized ByteBuffer procure(int size)
    {
        ArrayDeque<ByteBuffer> q = free.get(size);
        ByteBuffer buf = (q == null || q.isEmpty()) ? ByteBuffer.allocate(size) : q.poll();
        buf.clear();
        buf.mark();
        return buf;
    }

    synchronized void release(ByteBuffer buf)
    {
        ArrayDeque<ByteBuffer> q = free.get(buf.capacity());
        if(q == null)
            free.put(buf.capacity(), q = new ArrayDeque<ByteBuffer>());
        if(q.size() < 8)
            q.add(buf);
    }
}
