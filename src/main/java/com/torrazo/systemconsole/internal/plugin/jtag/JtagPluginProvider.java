/*
 * Installs the JTAG plugin once per console. install finds the service-type node for IDebugMarker
 * and queues a MUTATOR task that attaches a JtagNodeListener to it, installs the driver channel
 * listener with the config channel provider, and installs an AJI connection provider at the
 * connections location. uninstall queues a matching MUTATOR task that removes that same listener.
 * The installed flag guards both methods, so repeated calls do nothing. The flag is also set when
 * no debug service node exists, in which case no task is queued. debugListener is the state the
 * two queued tasks share.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.driver.internal.DriverChannelListener;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIConnectionProvider;
import com.torrazo.systemconsole.internal.plugin.jtag.config.ConfigChannelProvider;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

/**
 * Attaches instances of JtagNodeListener to nodes with IDebugMarker services.
 */
public class JtagPluginProvider extends SystemPluginProvider implements ISystemPlugin {
    private boolean installed;
    /**
     * Written by the install task and read by the uninstall task, so both refer to one listener
     * instance.
     */
    private JtagNodeListener debugListener;

    @Override
    public void install(final ISystemConsole sys) throws Exception {
        if (installed) {
            return;
        }

        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // The node is looked up again in uninstall rather than kept in a field.
        final ISystemNode debugSvcNode = ServiceManager.
            findServiceTypeNode(fs, IDebugMarker.class);
        
        if (debugSvcNode != null) {
            // The listener is created and attached in a MUTATOR task, so debugListener stays null
            // until that task runs.
            sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
                @Override
                public void run() {
                    debugListener = new JtagNodeListener();
                    AbstractNodeListener.attach(debugSvcNode, debugListener);
                    DriverChannelListener.install(sys);
                    DriverChannelListener.registerProvider(sys, ConfigChannelProvider.class);
                    // fs is the same virtual filesystem used for the lookup, so AJI connections
                    // appear under its well-known connections location.
                    new AJIConnectionProvider().install(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections));
                }
            });
        }
        
        installed = true;
    }

    @Override
    public void uninstall(ISystemConsole sys) throws Exception {
        if (! installed) {
            return;
        }

        // Cleared before the removal task is queued, so a later install can queue a fresh attach.
        installed = false;

        ISystemFilesystem fs = sys.getVirtualFilesystem();
        final ISystemNode debugSvcNode = ServiceManager.
            findServiceTypeNode(fs, IDebugMarker.class);
        
        if (debugSvcNode != null) {
            sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
                @Override
                public void run() {
                    // Removes the listener instance that the install task created and stored.
                    debugSvcNode.removeNodeListener(debugListener);
                }
            });
        }
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }
}
