/*
 * Generates synthetic trace events on its own thread and writes them into the trace database found
 * under the design instances location, pacing each round to a target period. The run loop blocks
 * on startEvent until start() sets the run flag. Each round then adds one event per source,
 * measures write latency and sleep time, and periodically posts averages to the view on the Swing
 * event thread. setPacketsPerSec and setPayloadSize are called from other threads, and later
 * rounds pick up the volatile fields they set.
 */
package com.torrazo.systemconsole.trace.gui.datasource;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.internal.TraceEvent;

import java.util.Collections;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * Feeds trace data to a trace sink periodically.
 * 
 */
public class DataSource implements Runnable {

    private static final int NO_DELAYS_PER_YIELD = 16;
    public static final int NUM_PACKETS_PER_SEC_DEFAULT = 10000;
    public static final int DEFAULT_PACKET_SIZE_IN_BYTES = 32;
    
    private final int NUM_SOURCES = 10;
    private final Random rand = new Random();
    /**
     * Last end timestamp per source. Each new event starts 0 to 9 ticks after it, so a source's
     * events never start before its previous one ends.
     */
    private final long[] latestEop = new long[NUM_SOURCES];
    /**
     * Nanoseconds by which the previous sleep overshot its request. It is subtracted from the next
     * sleep so the average round length stays near period.
     */
    private long overSleepTime = 0L;
    private long beforeTime, afterTime, timeDiff, sleepTime;
    private volatile long period = 10000000L; // 10MS
    private volatile int numWritesBeforeUpdate = NUM_PACKETS_PER_SEC_DEFAULT;
    private int noDelays = 0;
    private volatile boolean run = false;
    private volatile int payloadSize = 1;
    private long avgWriteLatency;
    private int numWriteLatencies;
    private long avgSleepTime;
    private Object startEvent = new Object();
    
    private final DataSourceView view;
    private final ITraceDatabase db;

    /**
     * Constructor.
     *
     * @param view The GUI that is updated with the current status.
     * @param sys The System Console instance.
     */
    public DataSource(DataSourceView view, ISystemConsole sys) {
        this.view = view;
        this.db = sys.getVirtualFilesystem().
                getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances).
                getChildByName("manager").getInterface(ITraceDatabase.class);
    }

    @Override
    public void run() {
        for (;;) {
            beforeTime = System.nanoTime();
            
            // While stopped, this blocks until start() calls notify. run is rechecked under the
            // lock before each wait.
            if (!run) {
                try {
                    synchronized (startEvent) {
                        while (!run) {
                            startEvent.wait();
                        }
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            for (int i = 0; i < NUM_SOURCES; i++) {
                // Example: latestEop 100, random remainder 3 and length 5 give timeStamp 103 and a
                // new latestEop of 107, so the event covers 103 to 107.
                long timeStamp = latestEop[i] + getPositiveRandomNumber() % 10;
                int length = getPositiveRandomNumber() % 10 + 1;
                latestEop[i] = timeStamp + length - 1;
                byte[] payload = new byte[payloadSize];
                // The first payload byte carries the length. setPayloadSize keeps payloadSize at
                // least 1, so index 0 exists.
                payload[0] = (byte)length;
                long wlTime = System.nanoTime();
                db.addEvents(Collections.singletonList(
                        (ITraceEvent)new TraceEvent(
                                i, timeStamp, payload, ITraceEvent.Kind.DATA, db)));
                avgWriteLatency += (System.nanoTime() - wlTime) / 1;
                ++numWriteLatencies;
            }
             
            afterTime = System.nanoTime();
            timeDiff = afterTime - beforeTime;
            // What remains of the period after this round's writes, less the last oversleep. It
            // goes negative when the writes take longer than the period.
            sleepTime = period - timeDiff - overSleepTime;
            avgSleepTime += sleepTime;
            
            // At 10000 packets/s, reporting happens once more than 10000 writes have accumulated,
            // after 1001 rounds (10010 writes). The sleep sum is divided by 1001 rounds and the
            // latency sum by 10010 writes.
            if (numWriteLatencies > numWritesBeforeUpdate) {
                updateView(avgSleepTime / (numWriteLatencies / NUM_SOURCES), avgWriteLatency / numWriteLatencies);
                avgSleepTime = 0;
                avgWriteLatency = 0;
                numWriteLatencies = 0;
            }
            
            if (sleepTime > 0) {
                try {
                    // Nanoseconds are truncated to milliseconds, so a 900000 ns request sleeps 0
                    // ms. The resulting negative overSleepTime lengthens the next sleep.
                    Thread.sleep(sleepTime / 1000000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                overSleepTime = (System.nanoTime() - afterTime) - sleepTime;
            } else {
                overSleepTime = 0;
                if (++noDelays >= NO_DELAYS_PER_YIELD) {
                    Thread.yield();
                    noDelays = 0;
                }
            }
        }        
    }               
    
    /**
     * Update the GUI, restricted within the event dispatching thread.
     *
     * @param sleepTime Desired sleep time 
     * @param writeLatency Actual write to trace sink latency
     */
    public void updateView(final long sleepTime, final long writeLatency) {
        // The view's fields are Swing components, so the update is queued to the event dispatch
        // thread rather than run on the producer thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.update(sleepTime, writeLatency);
            }
        });
    }
    
    /**
     * Start producing data.
     */
    public void start() {
        // run() checks the flag under the same lock before waiting, so a start that comes before
        // the producer waits is not lost.
        run = true;
        synchronized (startEvent) {
            startEvent.notify();
        }
    }
    
    /**
     * Stop producing data.
     */
    public void stop() {
        // Only clears the flag. The current round finishes, and the producer blocks at the top of
        // the next one.
        run = false;
    }
    
    /**
     * Set the number of packets per second to be produced.
     *
     * @param num Number of packets per second
     */
    public void setPacketsPerSec(int num) {
        if (num < 1) {
            num = 1;
        }
        // Each round writes NUM_SOURCES events, so the per-event interval is multiplied by 10. For
        // example, 10000 packets/s gives 100000 ns × 10 = 1000000 ns per round.
        period = (1000000000 / num) * (long)NUM_SOURCES;
        numWritesBeforeUpdate = num;
    }
    
    /**
     * Set packet payload size.
     *
     * @param payloadSize The size of the payload
     */
    public void setPayloadSize(int payloadSize) {
        if (payloadSize < 1) {
            payloadSize = 1;
        }
        this.payloadSize = payloadSize;
    }
    
    private int getPositiveRandomNumber() {
        int randomNumber = rand.nextInt();
        // Clearing the sign bit maps any int into 0..Integer.MAX_VALUE, so the % 10 results in
        // run() are never negative.
        randomNumber = randomNumber & Integer.MAX_VALUE;
        return randomNumber;
    }
    
}
