/*
 * Collects driver settings for one trace monitor by reading its node tree through the console's
 * task queue. getDriverSettings calls getAssignmentsForMonitor and getManagerNodePathForMonitor,
 * and each of those submits a Callable at VIEW priority and then waits up to one second for the
 * result. Interrupts, task failures and timeouts become an empty map or a null path. A null map or
 * null path makes getDriverSettings return an empty list rather than throw.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;
import com.torrazo.systemconsole.busanalyzer.IProviderFactory;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.ITraceMonitor;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class AbstractProviderFactory implements IProviderFactory {

    Map<String, String> getAssignmentsForMonitor(
            final ISystemConsole sys,
            final ITraceMonitor monitor) {

        // The node lookups run as a console task, not on the calling thread, and this thread
        // blocks on the returned future below.
        Future<Map<String, String>> retFuture = sys
                .addTask(TaskPriority.VIEW, new Callable<Map<String, String>>() {
                    @Override
                    public Map<String,String> call() throws Exception {
                        // The monitor's node is mapped to its HYBRID_CONN aspect, and the marker
                        // is searched for across groups; with no marker the task yields null,
                        // which getDriverSettings treats like a failed lookup.
                        ISystemNode hybridNode = SystemNodeGroup.getAspect(monitor.getNode(), SystemNodeGroup.Aspect.HYBRID_CONN);
                        IDebugMarker marker = hybridNode.getInterface(IDebugMarker.class, IInterfaceContext.Route.GROUPS);
                        if (marker != null) {
                            return marker.getDebugAssignments();
                        } else {
                            return null;
                        }
                    }
                });

        Map<String, String> ret;
        try {
            // Waits at most one second, so a busy task queue yields an empty map instead of
            // blocking provider creation; the interrupt flag is set again so callers further up
            // still see the interrupt.
            ret = retFuture.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            SystemConsole
                    .logWarning("Provider creation thread interrupted blocking while pulling assignments");
            Thread.currentThread().interrupt();
            ret = Collections.emptyMap();
        } catch (ExecutionException e) {
            ret = Collections.emptyMap();
        } catch (TimeoutException e) {
            ret = Collections.emptyMap();
        }

        return ret;
    }

    /**
     * Only keys starting with "setting." become settings. For example, "setting.trigger_enable"
     * mapped to "0" gives a setting named "trigger_enable" whose value reads 0; because the name
     * contains "enable", it is set to 1. A key such as "mode" is skipped. The result is empty when
     * either lookup returns null.
     */
    List<IDriverSetting> getDriverSettings(ISystemConsole sys, ITraceMonitor monitor, String monitorName) {
        final String SETTING_PREFIX = "setting.";

        List<IDriverSetting> settings = new ArrayList<IDriverSetting>();

        Map<String, String> assign = getAssignmentsForMonitor(sys, monitor);
        String managerNodePath = getManagerNodePathForMonitor(sys, monitor);

        if (managerNodePath != null && assign != null) {
            for (Map.Entry<String, String> entry : assign.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(SETTING_PREFIX)) {
                    // Each setting gets the key with the prefix removed, the raw string value, the
                    // monitor name and the manager path it belongs to.
                    IDriverSetting ds = new DriverSetting(sys, key.substring(SETTING_PREFIX.length()), monitorName, entry.getValue(), managerNodePath);
                    // enable settings that read as 0 are switched on
                    if (key.substring(SETTING_PREFIX.length()).toLowerCase().contains("enable") && ds.getValue() == 0) {
                        ds.setValue(1);
                    }
                    settings.add(ds);
                }
            }
        }

        return settings;
    }

    /**
     * The manager is the sibling of the monitor's node named "manager". A missing parent or
     * missing sibling throws inside the task, which arrives here as an ExecutionException and
     * gives null.
     */
    String getManagerNodePathForMonitor(ISystemConsole sys, ITraceMonitor monitor) {
        final String MANAGER_NAME = "manager";

        final ISystemNode monitorNode = monitor.getNode();

        Future<String> nodeFuture = sys.addTask(TaskPriority.VIEW, new Callable<String>() {

            @Override
            public String call() throws Exception {
                ISystemNode parentNode = monitorNode.getParent();
                ISystemNode managerNode = parentNode.getChildByName(MANAGER_NAME);
                return managerNode.getPath();
            }
        });

        String ret;
        try {
            ret = nodeFuture.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            SystemConsole
                    .logWarning("Provider creation thread interrupted blocking while pulling manager");
            Thread.currentThread().interrupt();
            ret = null;
        } catch (ExecutionException e) {
            ret = null;
        } catch (TimeoutException e) {
            // Only a timeout is logged as severe; a failed lookup returns null without a log
            // entry.
            SystemConsole.logSevere("Manager node path lookup timeout!", e);
            ret = null;
        }

        return ret;
    }

}
