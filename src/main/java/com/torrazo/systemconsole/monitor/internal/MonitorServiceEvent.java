package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.monitor.IMonitorService;
import com.torrazo.systemconsole.monitor.IMonitorServiceEvent;
import com.torrazo.systemconsole.monitor.IReadResult;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

/**
 *  implementation of IMonitorServiceEvent ({@link IMonitorServiceEvent}).
 */

public class MonitorServiceEvent  
    extends ActionEvent  
    implements IMonitorServiceEvent {
    
    /**
     * delta_t and read_duration are in milliseconds, as the getters state. The results map is
     * stored as given.
     */
    public MonitorServiceEvent(IMonitorService monitor_service, Map<ISystemNode, List<IReadResult>> results,
                                long delta_t, long read_duration) {
        // The monitor service becomes the AWT event source. Every update uses id 0 and the command
        // "MonitorDataUpdateEvent".
        super(monitor_service, 0, "MonitorDataUpdateEvent");
        this.monitor_service = monitor_service;
        this.delta_t = delta_t;
        this.read_duration = read_duration;
        this.results = results;
    }


    private final IMonitorService monitor_service;
    private final long delta_t;
    private final long read_duration;


    private final Map<ISystemNode, List<IReadResult>> results; 

    /**
     * Returns the constructor's map itself, so changes made through it are visible to every holder
     * of this event.
     */
    @Override
    public Map<ISystemNode, List<IReadResult>> getAllReceivedData() {
        return this.results;
    }


    /**
     * returns how long ago before this IMonitorServiceEvent was generated
     * the reading task was started
     * @return delta in ms
     */
    @Override
    public long getDeltaT() {
        return this.delta_t;
    }


    /**
     * returns how long it took to perform the read operations of the monitor in ms
     * @return duration in ms
     */
    @Override
    public long getReadDuration() {
        return this.read_duration;
    }
    
    
    private static final long serialVersionUID = 166412064469895572L;


    @Override
    public IMonitorService  getSourceIMonitorService() {
        return this.monitor_service;
    }
    

}
