/*
 * Wraps a list of hierarchy paths once, at construction, and hands out that same read-only wrapper
 * as the monitored paths.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.services.IMonitoredNodes;
import com.torrazo.systemconsole.internal.utilities.HPath;

import java.util.Collections;
import java.util.List;

class MonitoredNodes implements IMonitoredNodes {
    private final List<HPath> hpaths;

    MonitoredNodes(List<HPath> hpaths) {
        // The wrapper is a view rather than a copy, so later changes to the caller's list still
        // show through; a null list throws here.
        this.hpaths = Collections.unmodifiableList(hpaths);
    }

    @Override
    public List<HPath> getMonitoredHpaths() {
        return hpaths;
    }
}
