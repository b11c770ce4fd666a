/*
 * Adds name-based monitor commands on top of a trace manager channel; wrapChannel must be called
 * first, because every command uses the stored channel. On first use, the channel's monitors are
 * fetched once and indexed by user name. A command given an unknown name logs a warning and
 * returns an empty or null result. Otherwise it delegates register access to the channel.
 */
package com.torrazo.systemconsole.trace.manager;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.manager.internal.TraceManagerChannelFactory;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Trace Manager channel decorator.
 */
public final class TraceManagerChannelDecorator implements IChannelDecorator<ITraceManagerChannel> {

    private ITraceManagerChannel channel;
    
    private final Logger logger = Logger.getLogger("com.torrazo.debug.core");
    
    /**
     * Built once and never refreshed, so monitors added to the channel later are not found. If two
     * monitors share a user name, the one later in channel order replaces the earlier.
     */
    private Map<String, ITraceMonitor> nameToMonitor;
    
    @Override
    public void wrapChannel(ITraceManagerChannel channel) throws Exception {
        this.channel = channel;
    }
    
    @ISystemPlugin.Command(name = "get_monitors")
    public List<String> getMonitors() throws Exception {
        buildMonitorMapIfNecessary();
        
        List<String> l = new ArrayList<>();
        l.addAll(nameToMonitor.keySet());
        // Sorted so the listing does not depend on HashMap iteration order.
        Collections.sort(l);
        return l;
    }
    
    @ISystemPlugin.Command(name = "get_monitor_info")
    public Map<ITraceDatabase.MonitorInfoKey, String> getMonitorInfo(String monitorName) throws Exception {
        buildMonitorMapIfNecessary();
        
        ITraceMonitor monitor = nameToMonitor.get(monitorName);
        if (monitor == null) {
            printMonitorNotFoundError(monitorName);
            return Collections.emptyMap();
        }
        
        // TYPE is always set. FULL_HPATH is added only when the factory can resolve the monitor's
        // node.
        Map<ITraceDatabase.MonitorInfoKey, String> result = new EnumMap<>(ITraceDatabase.MonitorInfoKey.class);
        result.put(ITraceDatabase.MonitorInfoKey.TYPE, monitor.getType());
        final String fullHpath = TraceManagerChannelFactory.getFullHpath(monitor.getNode(), logger);
        if (fullHpath != null) {
            result.put(ITraceDatabase.MonitorInfoKey.FULL_HPATH, fullHpath);
        }
        
        return result;
    }
    
    @ISystemPlugin.Command(name = "read_monitor")
    public String readMonitor(String monitorName, int addr) throws Exception {
        buildMonitorMapIfNecessary();
        
        ITraceMonitor monitor = nameToMonitor.get(monitorName);
        if (monitor == null) {
            printMonitorNotFoundError(monitorName);
            // A null result tells the caller that the name was not found, since any register value
            // would be a string.
            return null;
        }
        
        int value = channel.readMonitor(monitor, addr);
        // Always 0x plus eight uppercase hex digits: 255 becomes 0x000000FF and -1 becomes
        // 0xFFFFFFFF.
        return String.format("0x%08X", value);
    }
    
    @ISystemPlugin.Command(name = "write_monitor")
    public void writeMonitor(String monitorName, int addr, String data) throws Exception {
        buildMonitorMapIfNecessary();
        
        ITraceMonitor monitor = nameToMonitor.get(monitorName);
        if (monitor == null) {
            printMonitorNotFoundError(monitorName);
            return;
        }
        
        channel.writeMonitor(monitor, addr, AltString.stringToInt(data));
    }
    
    private void buildMonitorMapIfNecessary() throws Exception {
        if (nameToMonitor == null) {
            nameToMonitor = new HashMap<>();
            for (final ITraceMonitor m : channel.getMonitors()) {
                nameToMonitor.put(TraceManagerChannelFactory.getUserName(m, logger), m);
            }
        }
    }
    
    private void printMonitorNotFoundError(String monitor) {
        logger.warning("Operation failed, requested monitor " + monitor + " was not found");
    }
}
