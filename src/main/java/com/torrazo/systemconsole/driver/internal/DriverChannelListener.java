/*
 * Keeps one listener object per console and records driver provider classes under the base debug
 * type names in their `DriverProvider` annotation. It watches the debug-marker service node for
 * new children, and `registerProvider` also scans children already present. For each node whose
 * first debug type has a provider and which offers that provider's base factory on itself, it
 * builds the provider and wraps it in a `DriverChannelFactory`. A new service node is then
 * attached under that node, exposing the factory proxy, optional debug marker, hpath wrangler and
 * service marker, and linked into the filesystem's service lists.
 */
package com.torrazo.systemconsole.driver.internal;

import com.torrazo.systemconsole.core.IInterfaceContext.Route;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNode.INodeListener;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IHpathWrangler;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.driver.DriverProvider;
import com.torrazo.systemconsole.driver.IDriverChannelProvider;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Instances come only from `getChannelListener`, one per console.
 */
public class DriverChannelListener {
    /**
     * Weak keys let a console be collected, so a listener holds its console only weakly. The map
     * itself is the lock.
     */
    private static final Map<ISystemConsole, DriverChannelListener> listeners = new WeakHashMap<>();
    /**
     * Factory interfaces already installed as startup services, so each one is installed at most
     * once per console.
     */
    private final Set<Class<?>> factories = new HashSet<>();
    /**
     * Keyed by base debug type name; a later registration for the same name replaces the earlier
     * one.
     */
    private final Map<String, DriverProviderInfo> providers = new HashMap<>();
    /**
     * Held weakly because a `WeakHashMap` value that strongly referenced its key would keep the
     * console from being collected.
     */
    private final WeakReference<ISystemConsole> sys;
    private final INodeListener listener = new DriverChannelListener.Listener();

    public static void install(ISystemConsole sys) {
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        // Null when no debug-marker service node exists; in that case no listener is attached.
        final ISystemNode debugSvcNode = ServiceManager.findServiceTypeNode(fs, IDebugMarker.class);
        // Schedule a task to "install" the driver channel factories. This will
        // install
        // any factories implemented via driver providers. The resulting
        // factories will be listening
        // for the presence of their "low-level" providers instantiated in the
        // net list, and will
        // create client-level channels when appropriate. But all this is the
        // future; here we are
        // just setting up the listeners.
        final DriverChannelListener icl = getChannelListener(sys);

        if (debugSvcNode != null) {
            // Attaching the node listener is deferred to a `MUTATOR`-priority system task.
            SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR) {
                @Override
                public void run() {
                    AbstractNodeListener.attach(debugSvcNode, icl.listener);
                }
            });
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void registerProvider(ISystemConsole sys, Class<? extends IDriverChannelProvider<?, ?, ?, ?>> clazz) {
        // Must be called on the console's event thread.
        Utility.assertRunningInEventThread(sys);
        DriverChannelListener cl = getChannelListener(sys);
        cl.registerProvider((Class) clazz);
    }

    static DriverChannelListener getChannelListener(ISystemConsole sys) {
        DriverChannelListener chanListener;
        // Get-or-create under the map lock, so concurrent callers for one console share a single
        // instance.
        synchronized (listeners) {
            chanListener = listeners.get(sys);
            if (chanListener == null) {
                listeners.put(sys, chanListener = new DriverChannelListener(sys));
            }
        }
        return chanListener;
    }

    private DriverChannelListener(ISystemConsole sys) {
        this.sys = new WeakReference<ISystemConsole>(sys);
    }

    private void registerProvider(Class<? extends IDriverChannelProvider<?, ?, ?, ?>> clazz) {
        // A missing annotation, factory, base factory or base debug type list makes registration a
        // silent no-op.
        DriverProvider ann = clazz.getAnnotation(DriverProvider.class);
        if (ann == null)
            return;

        Class<? extends IChannelFactory<?, ?>> factory = ann.factory();
        if (factory == null)
            return;

        if (ann.baseFactory() == null)
            return;

        String[] baseDebugTypes = ann.baseDebugTypes();
        if (baseDebugTypes == null || baseDebugTypes.length == 0)
            return;

        DriverProviderInfo info = new DriverProviderInfo(clazz, ann);

        // Make sure that (JTAG) factory is installed at startup.
        if (!factories.contains(factory)) {
            factories.add(factory);
            ISystemFilesystem fs = sys.get().getVirtualFilesystem();
            ServiceManager.installServicesAtStartup(fs, new Class<?>[] { factory });
        }

        // Every listed base debug type maps to the same info object.
        for (String bdt : baseDebugTypes)
            providers.put(bdt, info);

        // Scan the nodes already present and add channels for any that match.
        ISystemNode dbgParent = ServiceManager.findServiceTypeNode(sys.get().getVirtualFilesystem(), IDebugMarker.class);
        // Nodes added before this provider was registered are picked up here.
        if (dbgParent != null)
            addNodes(dbgParent.getChildren());

    }

    class Listener implements INodeListener {
        @Override
        public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
            // Only additions are handled; removals are ignored.
            addNodes(added);
        }

        @Override
        public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
        }

    }

    /**
     * A failure on one node is reported and skipped so the remaining nodes are still processed.
     */
    void addNodes(List<ISystemNode> added) {
        for (ISystemNode link : added) {
            // Each child is resolved through its `ISystemNode` interface, and children without one
            // are skipped.
            ISystemNode baseNode = link.getInterface(ISystemNode.class);
            if (baseNode == null)
                continue;

            try {
                // An exception from one node, including an empty debug type list, is printed and
                // the loop moves on.
                doAdded(baseNode);
            } catch (Exception e) {
                // XXX this can mean a number of things, but just report it and continue for now
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    void doAdded(ISystemNode baseNode) throws Exception {
        IDebugMarker marker = baseNode.getInterface(IDebugMarker.class, Route.THIS);
        if (marker == null)
            return;

        // Only the first debug type name is used to find a provider.
        String debugType = marker.getDebugTypeNames().get(0);
        DriverProviderInfo info = providers.get(debugType);
        if (info == null)
            return;

        // The provider's base factory interface must be present on this node itself, and nothing
        // is added when it is absent.
        IChannelFactory<?, ?> baseFactory = (IChannelFactory<?, ?>) baseNode.getInterface(info.baseFactoryClass,
                Route.THIS);
        if (baseFactory != null) {

            // Scrub the debug marker so a driver won't receive the declaring type assignments.
            IDebugMarker filteredMarker = DebugMarker.create(debugType, null, null);

            // Get the single constructor, and construct channel provider.
            Constructor<?>[] ctors = info.providerClass.getConstructors();
            // The provider class must have exactly one public constructor, and every parameter
            // must be `IDebugMarker`. Each parameter receives the same filtered marker; for
            // example, `(IDebugMarker, IDebugMarker)` gets it twice, and a no-argument constructor
            // gets an empty array.
            if (ctors.length != 1)
                throw new IllegalArgumentException();
            Constructor<? extends IDriverChannelProvider<?, ?, ?, ?>> ctor = (Constructor<? extends IDriverChannelProvider<?, ?, ?, ?>>) ctors[0];

            // XXX there should be a better way to do this, without guessing at all
            Class<?>[] types = ctor.getParameterTypes();
            for (Class<?> type : types)
                if (type != IDebugMarker.class)
                    throw new IllegalArgumentException();

            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++)
                args[i] = filteredMarker;

            // Lets the factory fetch the full-assignment marker lazily during `doOpen`, using the
            // console found from the root.
            DebugMarkerProvider dmp = new DebugMarkerProvider(baseNode.getInterface(ISystemConsole.class, Route.ROOT),
                    baseNode);

            IDriverChannelProvider<?, ?, ?, ?> bcp = ctor.newInstance(args);

            DriverChannelFactory<?, ?, ?, ?> bcf = new DriverChannelFactory(baseFactory, bcp, info, dmp);

            Class<?> factoryClass = bcf.getFactoryClass();

            // New service node of the provider's declared service type, carrying the factory proxy
            // under the factory interface.
            ISystemNode busNode = new SystemNode(info.serviceType);
            putInterface(busNode, factoryClass, bcf.getProxy());

            // When the factory interface is `IPacketChannelFactory` and the provider itself
            // implements it, the node also exposes an `IDebugChannelFactory` that wraps the
            // provider.
            if (factoryClass.equals(IPacketChannelFactory.class) && bcp instanceof IPacketChannelFactory) {

                // There should be a better mechanism for supporting
                // deprecated interfaces than
                // explicit code...
                IPacketChannelFactory pcf = (IPacketChannelFactory) bcp;
                putInterface(busNode, IDebugChannelFactory.class, new DebugChannelFactory(pcf));
            }

            String dt = info.debugType;
            // A provider that declares its own debug type gets a fresh marker of that type on the
            // new node, and later a debug-marker service link.
            if (dt != null) {
                IDebugMarker providedmarker = null;
                providedmarker = DebugMarker.create(dt, null, null);
                putInterface(busNode, IDebugMarker.class, providedmarker);
            }

            final IHpathWrangler hpw = info.hpw;
            if (hpw != null)
                putInterface(busNode, IHpathWrangler.class, hpw);

            baseNode.addChild(busNode);

            String svcName = AnnotationParser.getServiceName(info.factoryClass);
            if (svcName != null) {
                // The service marker class is looked up by name and instantiated through its
                // no-argument constructor.
                Class<?> svcMarker = MarkerBuilder.getMarker(svcName);
                putInterface(busNode, svcMarker, svcMarker.newInstance());
            }

            ISystemFilesystem fs = baseNode.getInterface(ISystemFilesystem.class);
            // Without a filesystem the node is attached but not linked into any service list.
            if (fs != null) {
                ServiceManager.addServiceInstanceLink(fs, busNode, info.factoryClass);
                if (dt != null)
                    ServiceManager.addServiceInstanceLink(fs, busNode, IDebugMarker.class);
            }

        }

    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void putInterface(ISystemNode busNode, Class clazz, Object object) {
        busNode.putInterface(clazz, object);
    }

    /*
     * Lazily creates, and caches, a filtered debug marker for the connection node.
     */
    static class DebugMarkerProvider {

        private final ISystemConsole sysc;
        final ISystemNode connNode;
        /**
         * Cached result; it stays null until a read succeeds.
         */
        private IDebugMarker filteredMarker;

        DebugMarkerProvider(ISystemConsole sysc, ISystemNode connNode) {
            this.sysc = sysc;
            this.connNode = connNode;
            filteredMarker = null;
        }

        /**
         * On failure this returns null, and because the cache is still null, the next call tries
         * the read again.
         */
        IDebugMarker getMarker() {
            if (filteredMarker == null) {
                try {
                    filteredMarker = getMarkerInternal();
                } catch (Exception e) {
                    filteredMarker = null;
                }
            }
            return filteredMarker;
        }

        private IDebugMarker getMarkerInternal() throws Exception {
            // The read runs as a `VIEW`-priority system task, and the callable's result is
            // returned.
            return SystemExecutor.addTaskIfNecessary(sysc, TaskPriority.VIEW, new Callable<IDebugMarker>() {
                @Override
                public IDebugMarker call() {
                    // Read DebugMarker from driver providing the debug marker.
                    ISystemNode hybrid = SystemNodeGroup.getAspect(connNode, SystemNodeGroup.Aspect.HYBRID_CONN);
                    // The full marker is read from the hybrid-connection aspect of the connection
                    // node.
                    IDebugMarker fullMarker = hybrid.getInterface(IDebugMarker.class);

                    // The new marker keeps only the first debug type name and the assignments,
                    // with null as the third argument.
                    return DebugMarker.create(fullMarker.getDebugTypeNames().get(0),
                            fullMarker.getDebugAssignments(), null);

                }
            });
        }
    }

}
