/*
 * Seeds the system filesystem at startup. addInitialNodes gets the ISystemFilesystem interface
 * from the root node and gives ServiceManager the listed service interface classes to install. It
 * then has CommandManager introspect IDebugMarker and install its commands. The service install
 * runs first and outside the try, so an exception from it reaches the caller. A failure while
 * installing commands is only logged as severe, and startup goes on.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.ILoopbackChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

public class SystemNodeProvider implements ISystemNodeProvider {

    @Override
    public void addInitialNodes(ISystemNode filesystemRoot) {
        // Both manager calls below work on this one filesystem object, taken from the root node's
        // interfaces.
        ISystemFilesystem fs = filesystemRoot.getInterface(ISystemFilesystem.class);

        // Install any locally implemented services.
        ServiceManager.installServicesAtStartup(fs, IDebugMarker.class, IJtagChannelFactory.class,
                IPacketChannelFactory.class, IJTAGDebug.class, IDebugChannelFactory.class,
                IByteStreamChannelFactory.class, IDevice.class, ISystemPlugin.class, ILoopbackChannelFactory.class,
                IMemoryService.class, IMasterChannelFactory.class, ISlaveChannelFactory.class, IProcessorService.class, IProcessorChannelFactory.class, IProcessor.class);

        try {
            CommandManager.introspectAndInstallCommands(fs, IDebugMarker.class, null);
        } catch (Exception e) {
            // The catch keeps a command-install failure from ending addInitialNodes. The log
            // message names the class by its simple name.
            SystemConsole.logSevere("Could not install commands for class " + IDebugMarker.class.getSimpleName(), e);
        }
    }
}
