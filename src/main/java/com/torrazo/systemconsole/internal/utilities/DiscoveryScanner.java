package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doRescan on its own thread and applies results on the executor. Overlapping rescan requests
 * are folded into one worker.
 */
public abstract class DiscoveryScanner<T> {

    private final ISystemExecutor  exec;
    private final String           threadName;
    /**
     * Number of requests since the current worker started. Zero means no worker is running.
     */
    private final AtomicInteger    requests = new AtomicInteger();

    public DiscoveryScanner(ISystemExecutor exec, String threadBase) {
        // The executor is required because every result is delivered through it.
        if (exec == null) throw new NullPointerException();
        this.exec       = exec;
        this.threadName = threadBase + " scanning thread";
    }

    public void rescanRequest() {
        // Only the request that moves the count off zero starts a thread. Later requests just
        // raise the count for the running worker to see.
        if (requests.getAndIncrement() == 0) {
            Thread th = new Thread(threadName) {
                public void run() {
                    int  s;
                    // rescan again if further requests arrived during the scan
                    do {
                        // The count is read before scanning. The closing compareAndSet resets it
                        // to zero only if no request arrived meanwhile, otherwise the scan
                        // repeats.
                        s = requests.get();
                        try {
                            final T value = doRescan();
                            // Results are applied as a MUTATOR task on the executor, never on the
                            // scanning thread.
                            exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
                                public void run() {
                                    updateResults(value);
                                }
                            });
                        } catch (Throwable e) {
                            // A failing scan does not end the loop. The count still reaches zero,
                            // so a later request can start a new worker.
                            e.printStackTrace();
                        }
                    } while (!requests.compareAndSet(s, 0));
                }
            };
            // The thread is attached to the executor before it starts.
            exec.attachThread(th);
            th.start();
        }
    }

    /**
     * May be called from doRescan on the scanning thread. The value is handed to the executor.
     */
    protected void reportInterimResult(final T value) {
        exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
            @Override
            public void run() {
                interimResults(value);
            }
        });
    }

    /**
     * Scan for modules.  This method will be executed on a new thread, and so should
     * contain whatever synchronization is appropriate to make sure it is run without
     * collision with other threads outside the executor.
     */
    protected abstract T doRescan();

    /**
     * Update the state of the tree based on results of the scan.
     */
    protected abstract void updateResults(T results); // run in the executor

    /**
     * Shows Interim results of a long running scan update
     * @param results
     */
    protected void interimResults(T results) {
        updateResults(results);
    }


}
