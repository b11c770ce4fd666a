/*
 * Checked exception reporting that handing a monitor event to a listener took longer than the
 * allowed time in milliseconds. It keeps the listener, the missed event and the limit so a handler
 * can act on each of them.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMonitorListener;
import com.torrazo.systemconsole.monitor.IMonitorServiceEvent;

public class MonitorServicePropagationToListenerTimedOutException 
    extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitorServicePropagationToListenerTimedOutException(IMonitorListener faulty_listener, IMonitorServiceEvent missed_event, long allowed_time) {
        // The limit is written into the message, so a limit of 500 reads as limit=500ms.
        super("The propgation of the IMonitorServiceEvent to the IMonitorListener timed out (limit=" + allowed_time + "ms)");
        this.faulty_listener = faulty_listener;
        this.missed_event= missed_event;
        this.allowed_time = allowed_time;
    }


    public IMonitorServiceEvent getMissedEvent() {
        return this.missed_event;
    }

    public IMonitorListener getFaultyListener() {
        return this.faulty_listener;
    }
    
    public long getAllowedTime() {
        return this.allowed_time;
    }
    
    private IMonitorListener  faulty_listener;
    private IMonitorServiceEvent  missed_event;
    private long allowed_time;

}
