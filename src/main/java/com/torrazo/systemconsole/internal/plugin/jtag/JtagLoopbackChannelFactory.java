/*
 * Runs a JTAG loopback throughput test: a factory builds a channel that claims the device's
 * all-ones IR value, and each channel runs one background thread that repeatedly shifts a fixed
 * byte pattern through the DR with up to 16 asynchronous scans in flight. The thread locks the
 * cable in 3-second hold periods, drains finished scans strictly in queue order, and publishes bit
 * and runtime counters under the channel's monitor. Callers use set() for the timer and scan size
 * while the channel is idle, start() and stop() to run it, and get() to read settings and
 * counters.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.ILoopbackChannel;
import com.torrazo.systemconsole.core.services.ILoopbackChannelFactory;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.utilities.AltString;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class JtagLoopbackChannelFactory implements ILoopbackChannelFactory
{
    private final ISystemNode node;

    /**
     * Test parameters and counters are read and written under this object's monitor, while
     * stopRequest and loopThread are shared with the loop thread without it.
     */
    class JtagLoopbackChannel extends BaseChannel implements ILoopbackChannel
    {
        private final IJtagChannel       channel;
        private final int                bypass;
        /**
         * Upper bound on outstanding asynchronous DR scans; a new scan is queued only while fewer
         * than this many are pending.
         */
        private final int                PENDING_MAX = 16;

        /**
         * Run limit in milliseconds; zero means the loop runs until stop() is called.
         */
        private int                      timer       = 0;
        /**
         * Length of each DR scan in bits, so the default 65536 moves 8192 bytes per scan.
         */
        private int                      scanLength  = 65536;

        /**
         * There is just one loopback task. CAS pointer.
         */
        private final AtomicReference<Thread>         loopThread  = new AtomicReference<Thread>();

        /**
         * Start time of the current run.
         */
        private long                     start;
        /**
         * Set by stop() or by the timer check, and polled by the loop thread on every pass.
         */
        private volatile boolean         stopRequest;

        /**
         * These counters are reset by start() and updated only inside the synchronized block of
         * the loop.
         */
        private long                     bits;
        private long                     errors;
        private long                     runtime;

        JtagLoopbackChannel(IJtagChannel channel, int bypass)
        {
            super(channel);
            this.channel = channel;
            this.bypass = bypass;
        }

        @Override
        protected void doClose(Exception exception)
        {
            // Stops the loopback thread before closing the channel it scans on.
            stop();
            channel.close();
        }

        /**
         * Counters are reset even when a loop is already running; in that case the compare-and-set
         * below fails and the new thread is never started.
         */
        public synchronized void start()
        {
            start = System.currentTimeMillis();
            stopRequest = false;
            bits = 0;
            errors = 0;
            runtime = 0;
            Thread thread = new Thread("JTAG Loopback")
            {
                public void run()
                {
                    try
                    {
                        loopbackThread();
                    }
                    catch (Exception e)
                    {
                        System.out.println(String.format("Error"));
                        closeWithError(e);
                        return;
                    }
                    finally
                    {
                        // Clears the slot only when it still holds this thread, so the STATUS key
                        // reports idle once the loop ends for any reason.
                        loopThread.compareAndSet(Thread.currentThread(), null);
                    }
                };
            };
            if (loopThread.compareAndSet(null, thread))
                thread.start();
        }

        public void loopbackThread() throws ChannelException, InterruptedException, ExecutionException
        {
            // Rounds bits up to whole bytes, for example 65536 bits gives 8192 bytes and 9 bits
            // gives 2.
            int bufferSize = (scanLength + 7) / 8;

            ByteBuffer sendBuffer = ByteBuffer.allocateDirect(bufferSize);
            for (int i = 0; i < bufferSize; i++)
            {
                sendBuffer.put((byte) i);
            }
            sendBuffer.flip();

            List<Future<ByteBuffer>> pending = new LinkedList<Future<ByteBuffer>>();
            List<ByteBuffer> pool = new LinkedList<ByteBuffer>();
            long release = 0;
            boolean locked = false;

            try
            {
                // After a stop request the loop keeps running until every queued scan has been
                // drained, unless the thread is interrupted.
                while (!Thread.currentThread().isInterrupted() && (!stopRequest || !pending.isEmpty()))
                {
                    // Queue-up
                    if (pending.size() < PENDING_MAX && !stopRequest)
                    {
                        // A duplicate shares the pattern bytes but has its own position and limit,
                        // so each scan reads the whole pattern from the start.
                        ByteBuffer write = sendBuffer.duplicate();
                        write.position(0);
                        write.limit(bufferSize);
                        // Read buffers come back from completed scans through the pool, so new
                        // direct buffers are allocated only while the pool is empty.
                        ByteBuffer read = (pool.isEmpty()) ? ByteBuffer.allocateDirect(bufferSize) : pool.remove(0);
                        read.clear();

                        if (!locked)
                        {
                            // Opens a 3-second hold period measured from the moment the lock is
                            // taken; the check below releases the lock once it has passed.
                            release = System.currentTimeMillis() + 3000;
                            channel.lock(5000);
                            channel.setScanFlags(IJtagChannel.UnusedBits.DONTCARE, false);
                            // Loads the all-ones bypass instruction, so the DR scans go through
                            // the bypass register.
                            channel.accessIr(bypass);
                            locked = true;
                        }
                        Future<ByteBuffer> future = channel.accessDrAsync(scanLength, write, read);
                        pending.add(future);
                    }

                    // Release the lock once the hold period has passed, or on stop.
                    if (locked && (stopRequest || System.currentTimeMillis() - release > 0))
                    {
                        channel.unlock();
                        locked = false;
                    }

                    // Let channels consume-up
                    long moreBits = 0;
                    long moreErrors = 0;
                    while (!pending.isEmpty())
                    {
                        Future<ByteBuffer> first = pending.get(0);
                        ByteBuffer data;
                        try
                        {
                            // A zero timeout makes this a non-blocking poll: a scan that is not
                            // finished ends the drain, which keeps completions in queue order.
                            data = first.get(0, TimeUnit.MILLISECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        catch (TimeoutException e)
                        {
                            // not an error
                            break;
                        }

                        if (!first.isDone())
                            break;
                        pending.remove(first);
                        // The buffer a finished scan returns is kept for reuse as a later read
                        // buffer.
                        pool.add(data);
                        moreBits += scanLength;
                    }

                    // Update reporting at completion.
                    long delay = System.currentTimeMillis() - start;
                    // Counters are updated together under the monitor, so get() sees matching
                    // values for bits and runtime.
                    synchronized (this)
                    {
                        bits += moreBits;
                        errors += moreErrors;
                        runtime = delay;
                    }
                    // The elapsed time is measured from start(), for example a 10 second TIMER
                    // setting stops the loop once more than 10000 ms have passed.
                    if (timer > 0 && delay > timer)
                    {
                        stopRequest = true;
                    }
                }
            }
            finally
            {
                // Releases a lock that is still held when the loop ends early, for example on
                // interrupt or on an exception from a scan.
                if (locked)
                {
                    try
                    {
                        channel.unlock();
                    }
                    catch (Exception e)
                    {
                        // Don't mask the exception thrown in main loop.
                    }
                }
            }
        }

        public void stop()
        {
            Thread lt = loopThread.get();
            if (lt == null)
                return;

            // Asks the loop to finish its queued scans within one second, then interrupts it and
            // waits with no time limit.
            stopRequest = true;
            try
            {
                lt.join(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            lt.interrupt();
            try
            {
                lt.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void set(String key, String value)
        {
            // Enum.valueOf throws IllegalArgumentException for an unknown key, and it does so even
            // while the loop is running.
            StatusKey k = StatusKey.valueOf(key.toUpperCase());
            // Settings are frozen while a loop thread exists, and any value that is not an integer
            // is ignored.
            if (loopThread.get() != null)
                return;

            if (!AltString.stringIsInt(value))
                return;
            int v = AltString.stringToInt(value);
            switch (k)
            {
            case TIMER:
                // TIMER is given in seconds and stored in milliseconds, so 5 becomes 5000; zero or
                // a negative value turns the limit off.
                timer = (v > 0) ? v * 1000 : 0;
                break;
            case SIZE:
                // SIZE is given in bytes and stored in bits, so 1024 becomes 8192; a value of zero
                // or less keeps the current length.
                if (v > 0)
                    scanLength = v * 8;
                break;
            default:
                break;
            }
        }

        public synchronized String get(String key)
        {
            StatusKey k = StatusKey.valueOf(key.toUpperCase());
            switch (k)
            {
            case TIMER:
                return Integer.toString(timer / 1000);
            case SIZE:
                return Integer.toString(scanLength / 8);
            case MODE:
                return "RW";
            case STATUS:
                return (loopThread.get() != null) ? "running" : "idle";
            case BYTES:
                // Rounds up to whole bytes, for example 12 bits reports 2.
                return Long.toString((bits + 7) / 8);
            case ERRORS:
                return Long.toString(errors);
            case SECONDS:
                // Formats milliseconds as seconds with three decimals, for example 12345 gives
                // "12.345".
                return String.format("%d.%03d", runtime / 1000, runtime % 1000);
            default:
                return null;
            }
        }
    }

    JtagLoopbackChannelFactory(ISystemNode node)
    {
        this.node = node;
    }

    public Class<? extends ILoopbackChannel> getFlavour()
    {
        return ILoopbackChannel.class;
    }

    @Override
    public ILoopbackChannel create(List<LoopbackClaim> claims) throws Exception
    {
        IJtagChannelFactory jcf = node.getInterface(IJtagChannelFactory.class,
                IInterfaceContext.Route.THIS);

        IJtagDevice jd = node.getInterface(IJtagDevice.class, IInterfaceContext.Route.THIS);
        int irLength = jd.getIrLength();
        // All-ones instruction for the device's IR width, for example an IR length of 4 gives 15.
        int bypass = (1 << irLength) - 1;

        // The claim reserves the IR value the loop later loads, before the channel is wrapped for
        // the test.
        IJtagChannel jtagChan = jcf.create(Collections.singletonList(new IJtagChannelFactory.JtagClaim(
                IJtagChannelFactory.JtagClaim.ClaimType.IR, bypass, true)));
        return new JtagLoopbackChannel(jtagChan, bypass);
    }
}
