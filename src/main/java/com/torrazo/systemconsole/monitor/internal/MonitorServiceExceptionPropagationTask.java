package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMonitorListener;

/**
 * Runnable initiating the propagation of an Exception ({@link java.lang.Exception})
 * to an listener.
 */
public class MonitorServiceExceptionPropagationTask 
    implements Runnable {

    /**
     * Binds one listener to one exception. run passes it to monitorExceptionOccured, and anything
     * that throws propagates to the running thread.
     */
    public MonitorServiceExceptionPropagationTask(IMonitorListener listener, Exception exception) {
        this.listener = listener;
        this.exception = exception;
    }

    private IMonitorListener listener;
    private Exception exception;


    @Override
    public void run() {
        this.listener.monitorExceptionOccured(this.exception);
    }
}
