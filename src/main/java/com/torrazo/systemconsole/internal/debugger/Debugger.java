package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IBoardConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.ILoaderService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.debugger.IDebugger;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.debugger.maker.IBreakpointServiceMaker;
import com.torrazo.systemconsole.debugger.maker.ITargetMaker;
import com.torrazo.systemconsole.debugger.maker.IThreadMaker;
import com.torrazo.systemconsole.debugger.maker.IThreadServiceMaker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.elf.ELFLoader;
import com.torrazo.systemconsole.internal.program.Program;
import com.torrazo.systemconsole.internal.program.SourceLocator;
import com.torrazo.systemconsole.program.IProgramMaker;
import com.torrazo.systemconsole.program.ISourceDocumentMaker;
import com.torrazo.systemconsole.program.ISourceLocatorMaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Debugger extends SystemPluginProvider implements IDebugger
{

    /**
     * Children path listing configurations
     */
    public static final String CONFIGURATIONS = "configurations";

    /**
     * Children path listing target configurations
     */
    public static final String TARGETS = "targets";

    /**
     * Name used for processors for which a particular target configuration
     * cannot be determined
     */
    public static final String UNKNOWN_ARCHITECTURE = "unknown";

    /**
     * Whether plugin is installed
     */
    private boolean installed;

    /**
     * Targets directory
     */
    private ISystemNode targets;

    /**
     * Configurations directory
     */
    private ISystemNode configurations;

    /**
     * Enable the debugger plugin
     * 
     * @param model
     *            Configuration model in use
     * @throws Exception
     *             If plugin cannot be marked to be automatically loaded
     */
    public static void enablePlugin(ISystemConsole model) throws Exception
    {
        ISystemFilesystem fs = model.getVirtualFilesystem();
        // The plugin node is found by this class's fully qualified name under the plugins
        // location.
        ISystemNode node = fs.findDescendantByName(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins),
                Debugger.class.getName());
        ISystemPlugin plugin = node.getInterface(ISystemPlugin.class);
        plugin.setEnabled(true);
        // Make sure changes are acted upon before returning
        model.waitForCurrentTasksToComplete();
    }

    /**
     * Add a default set of interfaces to a debugging configuration node
     * 
     * @param node
     *            A node representing a particular processor configuration
     * 
     *            This adds basic interfaces that are needed for running on ELF
     *            processors.
     */
    public static void addDefaultConfiguration(ISystemNode node)
    {
        new ThreadService(node);
        // Each maker here is a single instance. findTargetFactory copies these same objects onto
        // every target built from this configuration.
        node.putInterface(IThreadMaker.class, new Thread.ThreadMaker());
        node.putInterface(ILoaderService.class, new ELFLoader());
        node.putInterface(IProgramMaker.class, new Program.ProgramMaker());
        node.putInterface(IBreakpointServiceMaker.class, new BreakpointService.BreakpointServiceMaker());
        node.putInterface(IThreadServiceMaker.class, new ThreadService.ThreadServiceMaker());
        node.putInterface(ISourceLocatorMaker.class, new SourceLocator.Maker());
        node.putInterface(ISourceDocumentMaker.class, new SourceDocument.Maker());
    }

    /**
     * Default constructor for debugger plugin
     * 
     */
    public Debugger()
    {
        // always disabled
        try
        {
            // The plugin always starts disabled. A failure here is only printed.
            setEnabled(false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        List<ISystemNode> added = new LinkedList<ISystemNode>();
        configurations = new SystemNode(CONFIGURATIONS);
        targets = new SystemNode(TARGETS);
        added.add(configurations);
        added.add(targets);
        // The "configurations" and "targets" children are created once, here. The list is then
        // cleared and reused for the next batch.
        addChildren(0, added);
        added.clear();
        // Set up default configuration;
        ISystemNode unknown = new SystemNode(UNKNOWN_ARCHITECTURE);
        added.add(unknown);
        configurations.addChildren(0, added);
        // "unknown" is the fallback configuration that findTargetFactory uses when no node matches
        // the architecture.
        addDefaultConfiguration(unknown);
        // Install target maker
        putInterface(ITargetMaker.class, new Target.TargetMaker());
    }

    public ISystemNode getNode()
    {
        return this;
    }

    public void install(ISystemConsole sys) throws Exception
    {
        // Registers this plugin as the IDebugger only while it is installed; uninstall puts null
        // back.
        putInterface(IDebugger.class, this);
        installed = true;
    }

    public boolean isInstalled()
    {
        return installed;
    }

    public void uninstall(ISystemConsole sys) throws Exception
    {
        putInterface(IDebugger.class, null);
        installed = false;
    }

    public ITarget addTarget(IProcessor cpu) throws Exception
    {
        // The target node takes the name of the processor's own node.
        ISystemNode tnode = new SystemNode(cpu.getNode().getName());
        tnode.putInterface(IProcessor.class, cpu);
        targets.addChildren(0, Collections.singletonList(tnode));
        ITargetMaker tm = findTargetFactory(tnode, cpu.getArchitectureName());
        ITarget t = tm.createTarget(tnode);
        // A second target for the same processor replaces the map entry.
        targetMap.put(cpu, t);
        // Listeners are called while the lock is held, so add and remove from other threads wait
        // until every listener has returned.
        synchronized(listeners)
        {
            for(IDebugListener l : listeners)
            {
                l.targetAdded(t);
            }
        }
        return t;
    }

    /**
     * Find appropriate target maker for a processor
     * 
     * @param tnode
     *            Target node with configuration associated interfaces mapped
     * @param architecture
     *            Processor architecture name
     * @return Target maker appropriate to processor or null if unable to make a
     *         maker
     */
    protected ITargetMaker findTargetFactory(ISystemNode tnode, String architecture)
    {
        // Find matching configuration node
        ISystemFilesystem fs = getInterface(ISystemFilesystem.class);
        // Any descendant of configurations named after the architecture is accepted. If none
        // exists, the "unknown" configuration is used.
        ISystemNode archNode = fs.findDescendantByName(configurations, architecture);
        if(archNode == null)
        {
            archNode = configurations.getChildByName(UNKNOWN_ARCHITECTURE);
        }
        // Map all interfaces from configuration node to target node
        if(archNode != null)
        {
            // Every interface of the configuration node is put on the target node, so targets
            // share the configuration's instances.
            for(Class<Object> c : archNode.getAvailableInterfaces())
            {
                Object i = archNode.getInterface(c);
                tnode.putInterface(c, i);
            }
        }
        return tnode.getInterface(ITargetMaker.class);
    }

    public void removeTarget(ITarget t)
    {
        // The processor is the one put on the target node by addTarget.
        IProcessor p = t.getNode().getInterface(IProcessor.class);
        targetMap.remove(p);
        targets.removeChildren(Collections.singletonList(t.getNode()));
        // Wait for target shutdown to complete
        ISystemConsole sysc = getInterface(ISystemConsole.class);
        try
        {
            // Listeners hear of the removal only after pending shutdown tasks finish. If waiting
            // fails, they are still told.
            sysc.waitForCurrentTasksToComplete();
        }
        catch(Exception e)
        {
            Logger l = getInterface(Logger.class);
            l.warning("Unable to wait for target shutdown");
        }
        synchronized(listeners)
        {
            for(IDebugListener l : listeners)
            {
                l.targetRemoved(t);
            }
        }
    }

    public void addDebugListener(IDebugListener l)
    {
        synchronized(listeners)
        {
            listeners.add(l);
        }
    }

    public Collection<ITarget> getTargets()
    {
        // This is a live view of the map, not a copy, and it is not guarded by any lock.
        return targetMap.values();
    }

    public void removeDebugListener(IDebugListener l)
    {
        synchronized(listeners)
        {
            listeners.remove(l);
        }
    }

    /**
     * Listeners for debug interface
     */
    private final List<IDebugListener> listeners = new ArrayList<IDebugListener>();

    /**
     * Map from processor to target objects
     */
    private final Map<IProcessor, ITarget> targetMap = new HashMap<IProcessor, ITarget>();

    /**
     * Listener to watch for hierarchical changes to the service tree
     */
    IChannelService.IChannelListener processorWatcher;

    /**
     * Connection discovery task
     */
    class ConnectionDiscovery extends SystemTask
    {
        /**
         * Setup discovery
         */
        ConnectionDiscovery()
        {
            super(TaskPriority.STARTUP);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.torrazo.systemconsole.internal.core.SystemTask#run()
         */
        @Override
        public void run()
        {
            ISystemConsole sysc = Debugger.this.getInterface(ISystemConsole.class);
            // Add to existing connections
            for(IBoardConnection bc : sysc.getBoardConnections())
            {
                for(IProcessorService ps : bc.getChannels(IProcessorService.class))
                {
                    // Attaches the watcher to every processor service on connections that already
                    // exist when the task runs.
                    ps.addChannelListener(Debugger.this.processorWatcher);
                }
            }
        }
    }
}
