/*
 * Wraps one listener and one monitor event so that delivering the event can be handed to a thread
 * or executor as a Runnable; run calls the listener's update method with the stored event.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMonitorListener;
import com.torrazo.systemconsole.monitor.IMonitorServiceEvent;

/**
 * Runnable initiating the propagation of an IMonitorServiceEvent ({@link com.torrazo.systemconsole.monitor.IMonitorServiceEvent})
 * to an listener.
 */
public class MonitorServiceEventPropagationTask 
    implements Runnable {

    public MonitorServiceEventPropagationTask(IMonitorListener listener, IMonitorServiceEvent event) {
        this.listener = listener;
        this.event = event;
    }

    private IMonitorListener listener;
    private IMonitorServiceEvent event;


    @Override
    public void run() {
        this.listener.monitorDataUpdated(this.event);
    }
}
