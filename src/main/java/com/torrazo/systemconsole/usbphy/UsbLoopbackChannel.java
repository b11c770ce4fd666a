/*
 * Runs a continuous loopback test: a background thread sends blocks of counting bytes through the
 * helper, and a receiver callback decodes each returned byte, checks that it follows the previous
 * one, and updates byte, error and elapsed-second counters. A semaphore caps the bytes sent but
 * not yet returned. The counters share this object's monitor with get(), and stop() interrupts the
 * thread and waits for it to end.
 */
package com.torrazo.systemconsole.usbphy;

import com.torrazo.systemconsole.core.services.ILoopbackChannel;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

class UsbLoopbackChannel extends BaseChannel implements ILoopbackChannel {

    private final IPacketChannel channel;
    private final UsbPhy.LoopbackHelper helper;

    private long bytes;
    private long errors;
    private int seconds;

    /**
     * Inverse of LoopbackAnalyser.expectNext: if sent byte i comes back as j = expectNext(i), then
     * reverse[j] = i, which recovers the value that was sent.
     */
    private static byte reverse[];

    static {
        byte r[] = new byte[256];
        for (int i=0; i<256; i++) {
            int j = LoopbackAnalyser.expectNext(i);
            r[j] = (byte) i;
        }
        reverse = r;
    }
    
    UsbLoopbackChannel(IPacketChannel channel, UsbPhy.LoopbackHelper helper) {
        super(channel);
        this.channel = channel;
        this.helper = helper;
    }

    @Override
    protected void doClose(Exception exception) {
        // Ends the sending thread before the underlying channel is closed.
        stop();
        channel.close();
    }

    private Thread loopThread;
    
    @Override
    public synchronized void start() {
        bytes = 0;
        errors = 0;
        seconds = 0;
        loopThread = new Thread("USB Loopback") {
            @Override
            public void run() {
                try {
                    // An exception thrown by the loop closes this channel through closeWithError.
                    loopbackThread();
                } catch (Exception e) {
                    closeWithError(e);
                }
            }
        };
        loopThread.start();
    }
    
    /**
     * Checks the looped-back data against the expected sequence and updates
     * the byte, error and elapsed-time counters.
     */
    class UsbLoopbackReceiver implements UsbPhy.LoopbackReceiver {

        private final AtomicBoolean open = new AtomicBoolean(true);
        private final Semaphore permits;
        private final long start = System.currentTimeMillis();
        private int recvSeq = 0;
        private final byte block[] = new byte[4096];


        UsbLoopbackReceiver(Semaphore permits) {
            this.permits = permits;
        }

        void close() {
            open.set(false);
        }

        @Override
        public void process(ByteBuffer result) {
            if (!open.get())
                return;

            int byteDelta = result.remaining();
            // Permits for the whole batch go back to the sender before the bytes are checked.
            permits.release( byteDelta );
            int errorDelta = 0;
            while (result.hasRemaining()) {
                int n = Math.min(result.remaining(), block.length);
                result.get(block, 0, n);
                for (int i = 0; i < n; i++) {
                    int d = reverse[block[i]&0xff]&0xff;
                    // On a mismatch, recvSeq resyncs to the decoded value plus one, so one bad
                    // byte counts as one error instead of failing every later comparison.
                    if (d != recvSeq) {
                        System.err.println(String.format("Expected f(0x%02X) but got f(0x%02X)", recvSeq, d));
                        errorDelta++;
                    }

                    recvSeq = (d+1)&0xff;
                }
            }
            int delay = (int) ((System.currentTimeMillis() - start)/1000);
            synchronized (UsbLoopbackChannel.this) {
                bytes += byteDelta;
                errors += errorDelta;
                seconds = delay;
            }
        }
    }
    
    public void loopbackThread() {
        final int PENDING_LIMIT = 2750000;
        // Up to 2,750,000 bytes may be in flight: the sender acquires one permit per byte and the
        // receiver releases them as data returns.
        final Semaphore permits = new Semaphore(PENDING_LIMIT);

        helper.enableLoopback(true);
        helper.setLoopMode(true, null);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            return;
        }
        // The receiver is attached only after the pause, and an interrupt during the pause ends
        // the thread before anything is sent.
        UsbLoopbackReceiver rec = new UsbLoopbackReceiver(permits);
        helper.setLoopMode(true, rec);

        final int BUFFER_SIZE = 65536/2;
        ByteBuffer sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
                
        for (int i=0; i<BUFFER_SIZE; i++) {
            sendBuffer.put((byte) i);
        }
        sendBuffer.flip();
        
        Random rand = new Random(1);
        
        int sendSeq = 0;
        while (!Thread.currentThread().isInterrupted()) {
            ByteBuffer buffer = sendBuffer.duplicate();
            // Index k holds k mod 256, because 32768 is a multiple of 256. Each block starts at
            // index sendSeq, which holds the value sendSeq, and drops 0 to 255 bytes from the end,
            // so lengths vary but values stay consecutive. With skip 10 the last byte sent is 245
            // and the next block starts at 246. Seed 1 repeats the same lengths on every run.
            int skip = rand.nextInt(256);
            buffer.position(sendSeq);
            buffer.limit(BUFFER_SIZE - skip);
            // the next block starts with the byte value following the last one sent
            sendSeq = (256-skip)&0xFF;

            try {
                // Waits until enough earlier bytes have returned; an interrupt here ends the loop.
                permits.acquire(buffer.remaining());
            } catch (InterruptedException e) {
                break;
            }
            helper.send(buffer);
        }
        // From here the receiver ignores any data that still arrives.
        rec.close();
    }

    @Override
    public void stop() {
        Thread lt;
        // The thread is joined outside the monitor, so get() and the receiver's counter updates
        // are not blocked while waiting.
        synchronized (this) {
            lt = loopThread;
            loopThread = null;
        }
        if (lt == null)
            return;
        lt.interrupt();
        try {
            lt.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void set(String key, String value) {
    }

    @Override
    public synchronized String get(String key) {
        // Keys match StatusKey names in any letter case; an unknown key makes valueOf throw
        // IllegalArgumentException.
        StatusKey k = StatusKey.valueOf(key.toUpperCase());
        switch (k) {
        case BYTES:
            return Long.toString(bytes);
        case ERRORS:
            return Long.toString(errors);
        case SECONDS:
            return Integer.toString(seconds);
        default:
            return null;
        }
    }
    
}
