package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.monitor.IControllableMonitorService;
import com.torrazo.systemconsole.monitor.IMonitorChannelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MonitorPluginProvider provides the plugin mechanism within which the Monitor 
 * tool will be installed. 
 */
public class MonitorPluginProvider 
        extends SystemPluginProvider 
        implements ISystemNodeProvider {

    /**
     * Flag does the install happen?
     */
    private boolean installed = false;
        
    /**
     * Store the list of commands installed by this module to allow us to remove
     * all of these on uninstall.
     */
    private final List<ISystemNode> installedIntrospectedTCLCommands = new java.util.ArrayList<ISystemNode>();
    
    /**
     * Install runs once. The flag is set before any work, so a repeat call does nothing, even if
     * an earlier call threw part-way through.
     */
    @Override
    public void install(ISystemConsole sys) throws Exception {
        if (!installed) {
            installed = true;
            // Commands are introspected first and the monitor node is added second. Adding the
            // node throws unless this runs on the design_instances event thread.
            installIntrospectedTCLCommands(sys);
            installMonitorFactoryNode(sys);
        }
    }
    
    /**
     * Install introspected
     *
     * @param sys
     * @throws Exception
     */
    private void installIntrospectedTCLCommands(ISystemConsole sys)
            throws Exception {
        // Only IMonitorChannelFactory is introspected here. Add further service interfaces to this
        // list to get their commands installed too.
        List<Class<?>> services = new ArrayList<Class<?>>();
        services.add(IMonitorChannelFactory.class);
        this.installIntrospectedCommandsGeneric(sys, services);
    }

    /**
     * For each service, its startup services are installed first. Then the commands parsed from
     * its annotations are installed and recorded in installedIntrospectedTCLCommands, so they can
     * be removed as one group.
     */
    private void installIntrospectedCommandsGeneric(ISystemConsole sys,
            List<Class<?>> services) throws Exception {
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        for (Class<?> service : services) {
            ServiceManager.installServicesAtStartup(fs, service);
            installedIntrospectedTCLCommands.addAll(CommandManager
                    .introspectAndInstallCommands(fs,
                    AnnotationParser
                    .parseService(service)));
        }
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }

    /**
     * The monitor node and the introspected commands are removed here. The flag is cleared after
     * the removal, so if removal throws, the provider still reports itself installed.
     */
    @Override
    public void uninstall(ISystemConsole sys) throws Exception {
        if (installed) {
            uninstallMonitorFactoryNode(sys);
            uninstallIntrospectedTCLCommands(sys);
            installed = false;
        }
    }
    
    /**
     * Un-install introspected
     * @param sys
     * @throws Exception
     */
    protected void uninstallIntrospectedTCLCommands(ISystemConsole sys) throws Exception {
        // Remove items installed at startup
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // Remove commands
        // The remove action keeps the list it is given, so it gets a copy before the list is cleared.
        com.torrazo.systemconsole.internal.utilities.CommandManager.removeCommands(fs, new ArrayList<ISystemNode>(installedIntrospectedTCLCommands));            
        installedIntrospectedTCLCommands.clear();
    }    

    @Override
    public void addInitialNodes(ISystemNode filesystemRoot) {
        ArrayList<Class<?>> s = new ArrayList<Class<?>>();
        ServiceManager.installServicesAtStartup(filesystemRoot.getInterface(ISystemFilesystem.class), s.toArray(new Class<?>[0]));
    }
    
    /**
     * Install the 'monitor' node under the design_instances connection point
     * of the system filesystem hierarchy 
     */
    private void installMonitorFactoryNode(ISystemConsole sys) {
        // The node is built and its factory attached before it is linked into the tree. Linking
        // requires the design_instances executor: a missing executor gives NullPointerException,
        // and the wrong thread gives IllegalStateException.
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // get a reference to the design_instances connection point
        ISystemNode designInstNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
        //
        // Create a node for the monitor resource in the system hierarchy
        //
        ISystemNode monitorNode = new SystemNode("monitor");
        //
        // create a factory to make IMonitorChannel instances
        ControllableMonitorServiceFactory serviceFactory = new ControllableMonitorServiceFactory();
        IControllableMonitorService monitorEngine = serviceFactory.makeControllableMonitorServicWithStandardGroupingPolicy();
        IMonitorChannelFactory factory = new MonitorChannelFactory(monitorNode, monitorEngine);
        // link the factory to the 'monitor' node
        monitorNode.putInterface(IMonitorChannelFactory.class, factory);
                
        //
        // aquire the design_instance system executor to thread-safe connect the new node
        ISystemExecutor exec = designInstNode.getInterface(ISystemExecutor.class);
        if (exec != null) {
            //
            // node instantiation is only allowed on the event thread
            if (exec.isEventThread()) {
                // The node goes into the tree before ServiceManager registers its service link.
                designInstNode.addChild(monitorNode);
                // register the service using the service manager (so it gets a system file associated) 
                ServiceManager.addServiceInstanceLink(fs, monitorNode, IMonitorChannelFactory.class);
            } else {
                throw new IllegalStateException("ALTERA INTERNAL ERROR: Node instantiator not called on event queue.");
            }
        } else {
            throw new NullPointerException("ALTERA INTERNAL ERROR: SystemExecutor is null.");
        }
    }

    
    /**
     * Remove 'monitor' node from system file system hierarchy.
     */
    private void uninstallMonitorFactoryNode(ISystemConsole sys) {        
        // The node is looked up by the same "monitor" name used at install. Removal has the same
        // executor and event-thread checks as install.
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // get a reference to the design_instances connection point
        ISystemNode designInstNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
        // get a reference to the monitor node to be removed
        ISystemNode monitorNode = designInstNode.getChildByName("monitor");
        // obtain the system filesystem event executor
        ISystemExecutor exec = designInstNode.getInterface(ISystemExecutor.class);
        if (exec != null) {
            // removal is only allowed on the event thread 
            if (exec.isEventThread()) {
                designInstNode.removeChildren(Collections.singletonList(monitorNode));
            } else {
                throw new IllegalStateException("ALTERA INTERNAL ERROR: Node instantiator not called on event queue.");
            }
        } else {
            throw new NullPointerException("ALTERA INTERNAL ERROR: SystemExecutor is null.");
        }
    }  

}
