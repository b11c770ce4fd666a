package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ICommandAutoOpenHandler;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IChannelDecorator;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.core.services.IClaimParser;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.internal.utilities.Serializer;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension.ITCLInstantiableService;
import com.torrazo.systemconsole.scripting.internal.ServiceBroker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class stores the TCL Extension services in the filesystem and also gives out interfaces to
 * these services. It is all assumed that TCL only cares about services declared in the system
 * console, so this service only stores information about those services for retrieval.  All such
 * servitors need to be a service, which needs to be declared in the filesystem, so we need to check
 * for new services all over the place.
 */
public class TclExtensionRegistry {

    /**
     * This is the name of the child node under desktop that carries the registry, and
     * createRegistry looks it up by this name.
     */
    public static final String TCL_EXTENSION_REGISTRY_NAME = "Tcl Extension Registry";

    /**
     * Gets or creates a TclExtensionRegistry for the SystemConsole argument.
     * 
     * @param sc
     *            a SystemConsole
     * @return a TclExtensionRegistry for the SystemConsole argument
     */
    static TclExtensionRegistry createRegistry(ISystemConsole sc) {
        ISystemFilesystem fs = sc.getVirtualFilesystem();
        ISystemNode desktop = fs
                .getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
        // The node is created only when missing, so repeated calls reuse it.
        ISystemNode registryNode = desktop.getChildByName(TCL_EXTENSION_REGISTRY_NAME);
        if (registryNode == null) {
            registryNode = new SystemNode(TCL_EXTENSION_REGISTRY_NAME);
            desktop.addChild(registryNode);
        }
        // The registry is cached as an interface on this node, and the lookup uses Route.THIS, so
        // only this node is searched. Every later call for the same console returns the same
        // instance.
        TclExtensionRegistry registry = registryNode.getInterface(TclExtensionRegistry.class,
                IInterfaceContext.Route.THIS);
        if (registry != null) {
            return registry;
        }
        // init() runs before putInterface. If init throws IllegalStateException, no registry is
        // stored, and the next call builds and initialises a fresh one on the node that already
        // exists.
        registry = new TclExtensionRegistry(sc, fs);
        registry.init();
        registryNode.putInterface(TclExtensionRegistry.class, registry);
        return registry;
    }

    private final Set<ISystemConsoleTclExtension> extensions =
            new HashSet<ISystemConsoleTclExtension>();
    private final Map<String, ISystemConsoleTclExtension.ITCLInstantiableService> instantiableServices =
            new HashMap<String, ISystemConsoleTclExtension.ITCLInstantiableService>();
    private final ISystemFilesystem fs;
    private final EngineCommands engineCommands;

    @SuppressWarnings("rawtypes")
    private final Map<String, Class> services = new HashMap<String, Class>();

    /**
     * A TreeMap keeps this map iterated in service-name order, unlike the HashMap in services.
     */
    private final Map<String, Class<?>> legacyServices = new TreeMap<String, Class<?>>();
    /**
     * Sorted by service name, like legacyServices.
     */
    private final Map<String, ServiceHolder> newServices = new TreeMap<String, ServiceHolder>();

    public static final String SERVICES = "services";
    public static final String SCRIPTING = "scripting";

    /**
     * This is static, so one handler is shared by every registry instance.
     */
    private static final ICommandAutoOpenHandler autoOpenHandler =
            new ServiceBroker.AutoOpenHandler();

    private TclExtensionRegistry(ISystemConsole sc, ISystemFilesystem fs) {
        this.fs = fs;
        this.engineCommands = new EngineCommands(sc);
    }

    /**
     * Set up listeners to see if new tclextensions show up. Also, load the engine commands, and if
     * there are extensions making extra commands, they are also installed into the engine.
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private void init() {
        // Both nodes are checked before any listener is attached, so a failed init leaves no
        // listener behind.
        ISystemNode contrib = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);
        ISystemNode scriptingNode = contrib.getChildByName(SCRIPTING);
        if (scriptingNode == null) {
            throw new IllegalStateException("ERROR - cannot find contributions/scripting node");
        }
        ISystemNode contributedServicesNode = contrib.getChildByName(SERVICES);
        if (contributedServicesNode == null) {
            throw new IllegalStateException(
                    "Cannot find the /contributions/services location in the filesystem.");
        }
        // A failure while installing commands is logged and rethrown as IllegalStateException,
        // so createRegistry does not store the registry. Listeners are attached only afterwards.
        try {
            // installs the Tcl commands declared on the EngineCommands object
            CommandManager.introspectAndInstallCommands(fs, engineCommands, null);
            // The argument array is read from the root node. The debug commands are installed only
            // when those arguments turn debugging on.
            String[] args = fs.getRoot().getInterface(String[].class);
            SystemConsoleArguments arguments = new SystemConsoleArguments(args);
            if (arguments.isDebugOn()) {
                CommandManager.introspectAndInstallCommands(fs, engineCommands.getDebugObject(), null);
            }
        } catch (Exception e) {
            Logger logger = Logger.getLogger("com.torrazo.debug.core");
            logger.log(Level.SEVERE,
                    "ERROR - ScriptEngine had trouble instantiating the TCL Extension Registry", e);
            throw new IllegalStateException(
                    "ScriptEngine had trouble instantiating the TCL Extension Registry", e);
        }
        AbstractNodeListener.attach(scriptingNode, new ScriptingListener());
        AbstractNodeListener.attach(contributedServicesNode, new ContribServicesListener());
    }

    /**
     * This method returns the TCL engine commands, which can then be added to a TCL engine.
     * 
     * @return a {@link EngineCommands} object
     */
    EngineCommands getEngineCommands() {
        return engineCommands;
    }

    /**
     * This is the context method for the {@link ISystemNode.INodeListener} to add a
     * {@link ISystemConsoleTclExtension}
     * implementor in the filesystem to this registry. Note, all {@link ISystemNode} arguments must
     * be the child node.
     * 
     * @param nodes
     *            a {@link Collection} of {@link ISystemNode}s to be searched
     * @throws Exception
     *             if there's an issue adding an extension
     */
    void findAndAddExtensions(Collection<ISystemNode> nodes) throws Exception {
        // Nodes with no extension are skipped. An exception from addExtension stops the loop, so
        // later nodes in the collection are not processed.
        for (ISystemNode n : nodes) {
            ISystemConsoleTclExtension e = n.getInterface(ISystemConsoleTclExtension.class,
                    IInterfaceContext.Route.THIS);
            if (e != null) {
                addExtension(e);
            }
        }
    }

    /**
     * Find any extensions and remove them.
     * 
     * @param nodes
     *            a {@link Collection} of {@link ISystemNode}s, usually the ones to be removed
     */
    void findAndRemoveExtensions(Collection<ISystemNode> nodes) {
        for (ISystemNode n : nodes) {
            ISystemConsoleTclExtension e = n.getInterface(ISystemConsoleTclExtension.class,
                    IInterfaceContext.Route.THIS);
            if (e != null) {
                removeExtension(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addExtension(ISystemConsoleTclExtension e) throws Exception {
        if (e == null) {
            throw new NullPointerException("Error: Tcl Extension passed in is null.");
        }
        // Duplicates are judged by the equals and hashCode of the extension, and re-adding a known
        // one does nothing.
        if (extensions.contains(e)) {
            return;
        }
        // the addition of a extension service
        services.putAll(e.getServiceTypes());
        // for {<id>, <java interface>} in the extensions getServiceTypes map,
        // add to the legacy service map (used for legacy services only)
        Map<String, Class> map = e.getServiceTypes();
        // Keys are copied one by one. An extension that uses a key already present overwrites the
        // class that an earlier extension stored under it.
        for (Map.Entry<String, Class> entry : map.entrySet()) {
            legacyServices.put(entry.getKey(), entry.getValue());
        }
        // add a node in /services node. Use <key> (really <service name>)
        // from the extension getServiceTypes map service name
        ISystemNode svcNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.services);
        // One child node is made per service name, and existing nodes are reused. removeExtension
        // does not delete these nodes.
        for (String key : e.getServiceTypes().keySet()) {
            if (svcNode.getChildByName(key) == null) {
                ISystemNode n = new SystemNode(key);
                svcNode.addChild(n);
            }
        }
        // register the extension's instantiable services by service name
        if (e.getInstantiableServices() != null) {
            for (ITCLInstantiableService itis : e.getInstantiableServices()) {
                // Entries are checked one at a time. If a later entry fails, the earlier entries
                // stay in instantiableServices, and the service maps and /services nodes updated
                // above are kept.
                if (itis.getServiceName() == null || itis.getInterface() == null
                        || AnnotationParser.getServiceName(itis.getInterface()) == null) {
                    throw new NullPointerException("Error - " + itis.toString()
                    + " ITCLInstantiableService has errors and is not added.");
                }
                instantiableServices.put(itis.getServiceName(), itis);
            }
        }
        // The extension is recorded only after every step succeeds. If an add fails, it is not in
        // the set, so adding it again repeats all of the steps.
        extensions.add(e);
    }

    /**
     * This method removes the argument from the registry
     * 
     * @param e
     *            the {@link ISystemConsoleTclExtension} to remove
     */
    private void removeExtension(ISystemConsoleTclExtension e) {
        // A null or unknown extension is ignored, so removing twice is harmless.
        if (e == null || !extensions.contains(e)) {
            // not an error
            return;
        }
        // For {<key>, <interface>}, remove <key> (really <service name>)
        // from the registered and legacy services
        for (String key : e.getServiceTypes().keySet()) {
            // Keys are removed by name alone. If two extensions share a key, removing either one
            // drops that key for both.
            services.remove(key);
            legacyServices.remove(key);
        }
        // remove from the instantiable services
        if (e.getInstantiableServices() != null) {
            for (ITCLInstantiableService itis : e.getInstantiableServices()) {
                instantiableServices.remove(itis.getServiceName());
            }
        }
        // finally remove the extension
        extensions.remove(e);
    }

    /**
     * Gets a list of all the services, keyed by their role id, and the associated class object that
     * is attached to that role id.
     * 
     * @return a map of the known class objects keyed by the non-null unique role id
     */
    public Map<String, Class> getRegisteredServices() {
        // This returns the live map, so changes made by the caller change the registry.
        return services;
    }

    /**
     * Get the services from the contributions/services node in the filesystem
     * 
     * @return a {@link Map} of {@link Class}es containing all the services
     */
    public Map<String, Class<?>> getLegacyServices() {
        // The live map is returned, not a copy.
        return legacyServices;
    }

    /**
     * Get the new services from the contributions/services node in the filesystem.
     * 
     * @return a {@link Map} of {@link ServiceHolder}s containing all the services
     */
    public Map<String, ServiceHolder> getNewServices() {
        // The live map is returned, not a copy.
        return newServices;
    }

    /**
     * Gets a list of all the instantiable services, keyed by their roleid.
     * 
     * @return a map of instantiable services keyed by the service name
     */
    public Map<String, ITCLInstantiableService> getInstantiableServices() {
        // The live map is returned, not a copy.
        return instantiableServices;
    }

    /**
     * Class to hold all the classes found in the contributions/services portion of the filesystem.
     */
    public static class ServiceHolder {

    	// Wildcard generics ensure that the channel is the right "type"
    	@SuppressWarnings("PMD.ShortVariable")
        private final Class<? extends IChannel> channel;
    	
    	@SuppressWarnings("PMD.ShortVariable")
    	// Wildcard generics ensure that the factory is the right "type"
        private final Class<? extends IChannelFactory<?, ?>> factory;

    	// Wildcard generics ensure that the claim is the right "type"
        private final Class<? extends IClaim> claim;
        
        private final Class<? extends IClaimParser<? extends IClaim>> parser;
        
        private final Class<? extends IChannelDecorator<? extends IChannel>> decorator;
        
        private final Class<? extends Serializer> serializer;
        
        /**
         * Built on the first successful createOrFetchParser call and reused afterwards. It stays
         * null while creation keeps failing.
         */
        private IClaimParser<?> parserInstance;
        
        private final List<ISystemNode> commandNodes;
        
        /**
         * Returns the channel implementor for the {@link IService}
         *
         * @return the channel implementor for the IService
         */
        public Class<? extends IChannel> getChannel() {
            return channel;
        }

        /**
         * Returns the factory implementor for the IService
         *
         * @return the factory implementor for the IService
         */
        public Class<? extends IChannelFactory<?, ?>> getFactory() {
            return factory;
        }

        /**
         * Returns the claim implementor for the IService
         *
         * @return the claim implementor for the IService
         */
        public Class<? extends IClaim> getClaim() {
            return claim;
        }

        /**
         * Returns the decorator implementor for the IService
         *
         * @return the decorator implementor for the IService
         */
        public Class<? extends IChannelDecorator<? extends IChannel>> getDecorator() {
            return decorator;
        }

        /**
         * @return the serializer
         */
        public Class<? extends Serializer> getSerializer() {
            return serializer;
        }

        /**
         * @return the list of all the command nodes that are associated with annotated
         *         commands for this service.
         */
        public List<ISystemNode> getCommandNodes() {
            return commandNodes;
        }
        
        ServiceHolder(Class<? extends IChannelFactory<?, ?>> factory,
                Class<? extends IChannel> channel,
                Class<? extends IClaim> claim,
                Class<? extends IClaimParser<? extends IClaim>> parser, 
                Class<? extends IChannelDecorator<? extends IChannel>> decorator,
                Class<? extends Serializer> serializer,
                List<ISystemNode> commandsNodes) {
            this.factory = factory;
            this.channel = channel;
            this.claim = claim;
            this.parser = parser;
            this.decorator = decorator;
            this.serializer = serializer;
            this.commandNodes = commandsNodes;
        }
        
        /**
         * @return IClaimParser object
         * @throws Exception if the claimparser is unable to get instantiated
         */
        public IClaimParser<?> createOrFetchParser() throws Exception {
        	// A service with no parser class yields null, not an exception.
        	if (parser == null) {
        		return null;
        	}
            // If the constructor throws, parserInstance stays null, so the next call tries again.
            if (parserInstance == null && IClaimParser.class.isAssignableFrom(parser)) {
            	// because of the is assignable check above, casting to this 
            	// type is okay to type-zero of the parser.
                @SuppressWarnings("unchecked")
                Class<IClaimParser<?>> parserClass = (Class<IClaimParser<?>>) parser;
                try {
                    // getConstructor finds only a public constructor with no parameters.
                    Constructor<IClaimParser<?>> ctor = parserClass.getConstructor();
                    parserInstance = ctor.newInstance();
                } catch (NoSuchMethodException e) {
                    // NoSuchMethodException is caught before the general Exception because it is a
                    // subclass of it. Swapping the two catch blocks would make this branch
                    // unreachable.
                    throw new Exception(
                            "Cannot find default constructor with no parameters on the IClaimParser class "
                            + parser.getSimpleName());
                } catch (Exception e) {
                    // Only the message of the cause is kept in the new exception.
                    throw new Exception("Error instantiating the IClaimParser class "
                            + parser.getSimpleName() + ": " + e.getMessage());
                }
            }
            return parserInstance;
        }
        
    }
    
    /**
     * This class listens to changes to the scripting node and if an
     * {@link ISystemConsoleTclExtension} implementor is added, that implementor will
     * be added to the TCL Extension Registry. When the node to the implementor is
     * removed, then the registry will remove any record of the implementor.
     */
    public class ScriptingListener implements ISystemNode.INodeListener {

        @Override
        public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
            try {
                findAndAddExtensions(added);
            } catch (Exception e) {
                // INodeListener cannot throw checked exceptions, so the failure is rethrown
                // unchecked with its message only.
                throw new RuntimeException(e.getMessage());
            }
        }

        @Override
        public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
            findAndRemoveExtensions(removed);
        }
    }

    private class ContribServicesListener implements ISystemNode.INodeListener {

        @SuppressWarnings("unchecked")
        @Override
        public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
            for (ISystemNode n : added) {
                IService s = n.getInterface(IService.class, IInterfaceContext.Route.THIS);
                // only care about scriptable IServices that want to be in the TCL Extension Registry
                if (s == null || !s.isScriptable()) {
                    continue;
                }
                Class<?> javaInterface = s.getAssociatedJavaInterface();
                if (s.isLegacy()) {
                    legacyServices.put(s.getServiceName(), javaInterface);
                } else {
                    // New service so we need to introspect all the various required classes.
                    Class<? extends IChannelFactory<?, ?>> factory = (Class<? extends IChannelFactory<?, ?>>) javaInterface;
                    Class<? extends IChannel> channel = null;
                    Class<? extends IClaim> claim = null;
                    Class<? extends IChannelDecorator<?>> decorator = null;
                    Class<? extends IClaimParser<?>> parser = null;
                    Class<? extends Serializer> serializer = null;
                    List<ISystemNode> commandsNodes = new ArrayList<ISystemNode>();
                    // now we know we have a new service, so try and parse, add and install.
                    for (Class<?> c : s.getSecondaryJavaInterfaces()) {
                        if (IChannel.class.isAssignableFrom(c)) {
                            Class<? extends IChannel> cc = (Class<? extends IChannel>) c;
                            channel = cc;
                            // Found a channel class, so try and install commands.
                            commandsNodes.addAll(tryToInstallCommands(c, s));
                        } else if (IClaim.class.isAssignableFrom(c)) {
                            Class<? extends IClaim> cc = (Class<? extends IClaim>) c;
                            claim = cc;
                        } else if (IChannelDecorator.class.isAssignableFrom(c)) {
                            Class<? extends IChannelDecorator<?>> cc =
                                     (Class<? extends IChannelDecorator<?>>) c;
                            decorator = cc;
                            // Found a channel decorator class, so try and install commands 
                            commandsNodes.addAll(tryToInstallCommands(c, s));
                        } else if (IClaimParser.class.isAssignableFrom(c)) {
                            Class<? extends IClaimParser<?>> cc = (Class<? extends IClaimParser<?>>) c;
                            parser = cc;
                        } else if (Serializer.class.isAssignableFrom(c)) {
                            Class<? extends Serializer> cc = (Class<? extends Serializer>) c;
                            serializer = cc;
                        }
                    }
                    
                    // put replaces any holder already stored under this service name. The command
                    // nodes of a replaced holder are not removed here.
                    newServices.put(s.getServiceName(), 
                            new ServiceHolder(factory, channel, claim, parser, decorator, serializer, commandsNodes));
                }
            }
        }

        /**
         * Try and install commands with annotations in the class argument. If any issues, ignore it
         * and complain in the log.
         * 
         * @param c
         *            a {@link Class} with possible TCL annotations
         * @param s
         *            the {@link IService} associated with the class
         * @return a possibly empty {@link List} of {@link ISystemNode}s that
         *         represent all the commands added
         */
        private List<ISystemNode> tryToInstallCommands(Class<?> c, IService s) {
            // A failure is logged and yields an empty list, so the other secondary classes of the
            // service are still processed.
            try {
                return CommandManager.introspectAndInstallCommands(fs, autoOpenHandler, c, s);
            } catch (Exception e) {
                SystemConsole.logWarning("Attempt to install annotated commands from " 
                        + c.getSimpleName() + " failed.  " + e.getMessage());
                return Collections.emptyList();
            }
        }
        
        @Override
        public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
            for (ISystemNode n : removed) {
                IService s = n.getInterface(IService.class, IInterfaceContext.Route.THIS);
                // only care about scriptable IServices that want to be in the TCL Extension Registry
                if (s == null || !s.isScriptable()) {
                    continue;
                }
                if (s.isLegacy()) {
                    legacyServices.remove(s.getServiceName());
                } else {
                    ServiceHolder holder = newServices.get(s.getServiceName());
                    // Commands are removed before the holder entry. If removal fails, the warning
                    // is logged and the entry is still dropped below.
                    if (holder != null && holder.getCommandNodes() != null) {
                        try {
                            CommandManager.removeCommands(fs, holder.getCommandNodes());
                        } catch (Exception e) {
                            SystemConsole.logWarning("Attempt to remove annotated commands for "
                                    + s.getServiceName() + " failed.  " + e.getMessage());
                        }
                    }
                    // This runs even if command removal failed or no holder was stored.
                    newServices.remove(s.getServiceName());                    
                }
            }
        }
    }
    
}
