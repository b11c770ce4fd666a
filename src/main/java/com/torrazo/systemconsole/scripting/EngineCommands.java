/*
 * Implements the built-in console commands, with each public method exposed through an
 * ISystemPlugin.Command annotation that carries the command name and its flags. The service
 * commands check the service type against the current script engine's service broker and resolve a
 * path in the console's virtual filesystem. They then delegate to the broker and turn any failure
 * into a RuntimeException with a readable message. add_service creates instance nodes under the
 * desktop, connections or design-instances location and hands them to an instantiable service from
 * the extension registry. JTAG debug and plugin-enable commands forward to a replaceable
 * ICommandSet, and help text lives in a map that add_help fills and help reads.
 */
package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeDumper;
import com.torrazo.systemconsole.internal.core.SystemNodeGroup;
import com.torrazo.systemconsole.internal.core.services.ConnectionsMessageForwarder;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.internal.ServiceBroker;
import com.torrazo.tcl.interpreter.TclObjectConverter;
import com.torrazo.utilities.AltString;
import com.torrazo.version.AlteraVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class maintaining the commands themselves.
 *
 */
public class EngineCommands {
    /**
     * Console whose virtual filesystem every path lookup and node creation here goes through.
     */
    private final ISystemConsole sysc;
    /**
     * Command name to help text; it is filled only through addHelp and emptied through removeHelp,
     * and it is unordered, so listings sort the keys themselves.
     */
    private final Map<String, String> helpStrings = new HashMap<String, String>();
    /**
     * Single debug-command object created with this instance and handed out by getDebugObject.
     */
    private final DebugEngineCommands dec;
    /**
     * Not final so that setCommandSet can swap it; the JTAG and plugin commands always forward to
     * whichever set is current at call time.
     */
    private ICommandSet commandSet;

    EngineCommands(final ISystemConsole sysc) {
        this.sysc = sysc;
        this.dec = new DebugEngineCommands(sysc);
        // Starts with the standard command set; a different set can be installed later without
        // rebuilding this object.
        this.commandSet = new StandardCommandSet(sysc);
    }

    @ISystemPlugin.Command(name = "get_version", nodeless = true, help = "GET_VERSION")
    public List<String> getVersion() {
        // Two entries, in this order: the version constant, then the build number.
        final List<String> version = new ArrayList<String>();
        version.add(AlteraVersion.VERSION.toString());
        version.add(AlteraVersion.BUILD_NUMBER.toString());
        return version;
    }

    @ISystemPlugin.Command(name = "get_service_types", nodeless = true, help = "GET_SERVICE_TYPES")
    public Set<String> getServiceTypes() {
        // Both the broker and its types are looked up afresh on each call, so the answer follows
        // whichever script engine is current.
        return getServiceBroker().getServiceTypes();
    }

    @ISystemPlugin.Command(name = "get_service_paths", nodeless = true, flushBefore = true, help = "GET_SERVICE_PATHS")
    public List<String> getServicePaths(final String serviceType) {
        // An unknown type fails here with a pointer to get_service_types, before any filesystem
        // lookup.
        if (!getServiceBroker().getServiceTypes().contains(serviceType)) {
            throw new RuntimeException("The service type " + serviceType
                                       + " is not valid.  Run 'get_service_types' for valid types.");
        }

        final ISystemNode servicesNode = sysc.getVirtualFilesystem().
            getConnectionPoint(ISystemFilesystem.WellKnownLocation.services);
        // The broker can know a type that has no folder under the services location yet; that case
        // is reported separately as not registered.
        final ISystemNode myType = servicesNode.getChildByName(serviceType);
        if (myType == null) {
            throw new IllegalStateException("The service type " + serviceType +
                                            " is not registered with System Console.");
        }
        // Children of the service type node link to the service nodes; collect
        // the path of each linked node's hybrid connection aspect.
        Set<String> result = new TreeSet<String>();
        for (final ISystemNode n : myType.getChildren()) {
            // Children that do not resolve to a linked node are skipped silently.
            final ISystemNode pointedToNode = n.getInterface(ISystemNode.class);
            if (pointedToNode != null) {
                final ISystemNode hybridNode =
                    SystemNodeGroup.getAspect(pointedToNode, SystemNodeGroup.Aspect.HYBRID_CONN);
                // The path recorded is that of the node's hybrid-connection aspect, not of the
                // linked node itself.
                result.add(hybridNode.getPath());
            }
        }
        // The TreeSet both sorts the paths and drops duplicates, for example when two links lead
        // to the same hybrid node.
        return new ArrayList<String>(result);
    }

    @ISystemPlugin.Command(name = "get_services_to_add", nodeless = true, remoteSafe = false, help = "GET_SERVICES_TO_ADD")
    public List<String> getServicesToAdd() {
        // Copying the key set into a TreeSet returns the names in sorted order.
        Collection<String> result = new TreeSet<String>(this.getRegistry().getInstantiableServices().keySet());
        return new ArrayList<String>(result);
    }

    @ISystemPlugin.Command(
                           name = "add_service",
                           nodeless = true,
                           remoteSafe = false,
                           help = "ADD_SERVICE",
                           requiredParams = 2,
                           varargs = true,
                           paramNames = { "service type", "node name" })
    public Object addService(final String serviceName, final String instanceName, final TclObjectConverter.VarArg serviceArgs) {
        // The first two arguments are fixed; anything after them arrives in serviceArgs and is
        // passed to the service unchanged in content.
        final Map<String, ISystemConsoleTclExtension.ITCLInstantiableService> instantiableServices = this.getRegistry().getInstantiableServices();
        if (!instantiableServices.containsKey(serviceName)) {
            throw new RuntimeException("Service name " + serviceName +
                                       " is not valid for add_service.  Run 'get_services_to_add' for available list.");
        }

        final ISystemConsoleTclExtension.ITCLInstantiableService tis =
            instantiableServices.get(serviceName);
        // Reached only if the map holds a null value for a key that exists.
        if (tis == null) {
            throw new RuntimeException("Problem finding interface for service name " + serviceName + ".  Service was not added.");
        }
        String[] tisArgs;
        // Missing or empty varargs become an empty array, which then fails the count check below
        // for any service that needs arguments.
        if (serviceArgs == null || serviceArgs.getList().isEmpty()) {
            tisArgs = new String[0];
        } else {
            // A service that takes exactly one argument gets the raw varargs text as that single
            // argument, so input with spaces is not split; for example "a b" becomes ["a b"]
            // rather than ["a","b"]. Other services get one array element per list item.
            List<String> sa = (tis.getArgumentCount() == 1) ?
                Collections.singletonList(serviceArgs.getRaw()) :
                serviceArgs.getList();
            tisArgs = sa.toArray(new String[sa.size()]);
        }
        // Only too few arguments are rejected; extra ones are passed through.
        if (tisArgs.length < tis.getArgumentCount()) {
            throw new RuntimeException("add_service for " + serviceName + " requires more arguments. Run 'help add_service " + serviceName + "' for usage.");
        }

        // Now, check and generate the design node name.
        final ISystemFilesystem fs = sysc.getVirtualFilesystem();
        ISystemNode serviceTypeNode;
        // Desktop services sit directly under the desktop location, with no per-service folder.
        if (tis.getServiceKind() == ISystemConsoleTclExtension.ITCLInstantiableService.EServiceKind.DESKTOP) {
          serviceTypeNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
        } else {
          // Other services get a folder named after the service, under connections for connection
          // services and under design instances for the rest.
          ISystemNode parent = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
          if (tis.getServiceKind() == ISystemConsoleTclExtension.ITCLInstantiableService.EServiceKind.CONNECTION) {
            parent = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
          }
          // Check for the top-level folder.
          serviceTypeNode = parent.getChildByName(serviceName);
          // The per-service folder is created on first use and reused afterwards.
          if (serviceTypeNode == null) {
            serviceTypeNode = new SystemNode(serviceName);
            parent.addChild(serviceTypeNode);
          }
        }

        // Outside the desktop, an instance name may be used only once; create
        // the instance node if it does not exist yet.
        ISystemNode instanceNode = serviceTypeNode.getChildByName(instanceName);
        // The desktop location is recognised by its node name, the lower-cased DESKTOP kind name;
        // only there is an existing instance node reused instead of rejected.
        if (!serviceTypeNode.getName().equals(ISystemConsoleTclExtension.ITCLInstantiableService.EServiceKind.DESKTOP.name().toLowerCase()) &&
            instanceNode != null) {
          throw new RuntimeException("An instance of " + serviceName + " named " + instanceName + " already exists.  add_service not run.");
        }
        if (instanceNode == null) {
          instanceNode = new SystemNode(instanceName);
          serviceTypeNode.addChild(instanceNode);
        }
        // The instance node is already attached to the tree at this point, so the service receives
        // a node that has a full path.
        tis.addService(instanceNode, tisArgs);

        // After the service is set up, a link is recorded for the instance so it can be found
        // through the service's interface.
        ServiceManager.addServiceInstanceLink(fs, instanceNode, tis.getInterface());
        // The returned path is what later commands such as claim_service accept.
        return instanceNode.getPath();
    }

    @ISystemPlugin.Command(name = "jtag_debug_loop", nodeless = true, help = "JTAG_DEBUG_LOOP")
    public List<String> jtagDebugLoop(final String servicePath, final List<String> byteValues) {
        // Forwarded unchanged to the current command set, as are the other JTAG commands below.
        return this.commandSet.jtagDebugLoop(servicePath, byteValues);
    }

    @ISystemPlugin.Command(name = "jtag_debug_sample_clock", nodeless = true, help = "JTAG_DEBUG_SAMPLE_CLOCK")
    public int jtagDebugSampleClock(final String servicePath) {
        return this.commandSet.jtagDebugSampleClock(servicePath);
    }

    @ISystemPlugin.Command(name = "jtag_debug_sample_reset", nodeless = true, help = "JTAG_DEBUG_SAMPLE_RESET")
    public int jtagDebugSampleReset(final String servicePath) {
        return this.commandSet.jtagDebugSampleReset(servicePath);
    }

    @ISystemPlugin.Command(name = "jtag_debug_sense_clock", nodeless = true, help = "JTAG_DEBUG_SENSE_CLOCK")
    public boolean jtagDebugSenseClock(final String servicePath) {
        return this.commandSet.jtagDebugSenseClock(servicePath);
    }

    @ISystemPlugin.Command(name = "jtag_debug_reset_system", nodeless = true, help = "JTAG_DEBUG_RESET_SYSTEM")
    public void jtagDebugResetSystem(final String servicePath) {
        this.commandSet.jtagDebugResetSystem(servicePath);
    }

    @ISystemPlugin.Command(name = "claim_service",
                           nodeless = true,
                           help = "CLAIM_SERVICE",
                           requiredParams = 3,
                           varargs = true,
                           paramNames = { "serviceType", "servicePath", "libraryName", "claims" })
    public String claimService(final String serviceTypeString, final String servicePath, final String libraryName, final List<String> cList) {
        // A missing claims list is treated the same as an empty one.
        final String[] claims = (cList != null ? cList.toArray(new String[cList.size()]) : new String[0]);
        // The type is checked first, so a bad type is reported even when the path is also wrong.
        if (this.getServiceBroker().getServiceTypes().contains(serviceTypeString)) {
            final ISystemNode n = this.sysc.getVirtualFilesystem().findPath(servicePath);
            if (n == null) {
                throw new RuntimeException("Path " + servicePath + " cannot be found");
            }
            try {
                // Returns the path of the node the broker creates for the claim under the given
                // library name.
                final ISystemNode child = this.getServiceBroker().claimService(serviceTypeString, n, libraryName, claims);
                return child.getPath();
            } catch (final Exception e) {
                // Any broker failure is rethrown with the path and the original message folded
                // into the text.
                throw new RuntimeException("Could not claim service at " + servicePath
                                           + ": " + e.getMessage());
            }
        } else {
            throw new RuntimeException(serviceTypeString + " is not a valid service type.");
        }
    }

    @ISystemPlugin.Command(name = "open_service", nodeless = true, remoteSafe = false, help = "OPEN_SERVICE")
    public void openService(final String serviceTypeString, final String servicePath) {
        if (this.getServiceBroker().getServiceTypes().contains(serviceTypeString)) {
            final ISystemNode n = this.sysc.getVirtualFilesystem().findPath(servicePath);
            if (n == null) {
                throw new RuntimeException("Path " + servicePath + " cannot be found");
            }
            try {
                // Same checks as claim_service; only the broker call and the message prefix
                // differ.
                this.getServiceBroker().openService(serviceTypeString, n);
            } catch (final Exception e) {
                throw new RuntimeException("Could not open service at " + servicePath
                                           + ": " + e.getMessage());
            }
        } else {
            throw new RuntimeException(serviceTypeString + " is not a valid service type.");
        }
    }

    @ISystemPlugin.Command(name = "get_claimed_services", nodeless = true, help = "GET_CLAIMED_SERVICES")
    public List<List<String>> getClaimedServices(final String libraryName) {
        return this.getServiceBroker().getClaimedServices(libraryName);
    }

    @ISystemPlugin.Command(name = "is_service_open", nodeless = true, help = "IS_SERVICE_OPEN")
    public boolean isServiceOpen(final String serviceTypeString, final String servicePath) {
        if (this.getServiceBroker().getServiceTypes().contains(serviceTypeString)) {
            final ISystemNode n = this.sysc.getVirtualFilesystem().findPath(servicePath);
            if (n == null) {
                throw new RuntimeException("service " + servicePath + " cannot be found");
            }
            try {
                // Path-lookup failure and broker failure produce different messages, so a caller
                // can tell a missing node from a service that could not be queried.
                return this.getServiceBroker().isServiceOpen(serviceTypeString, n);
            } catch (final Exception e) {
                throw new RuntimeException("Could not find the appropriate service at " + servicePath + ": "
                                           + e.getMessage());
            }
        } else {
            throw new RuntimeException(serviceTypeString + " is not a valid service type.");
        }
    }

    @ISystemPlugin.Command(name = "close_service", nodeless = true, help = "CLOSE_SERVICE")
    public void closeService(final String serviceTypeString, final String servicePath) {
        if (this.getServiceBroker().getServiceTypes().contains(serviceTypeString)) {
            final ISystemNode n = this.sysc.getVirtualFilesystem().findPath(servicePath);
            if (n == null) {
                throw new RuntimeException("service " + servicePath + " cannot be found");
            }
            try {
                this.getServiceBroker().closeService(serviceTypeString, n);
            } catch (final Exception e) {
                // Unlike the other service commands, only the broker's message is kept, without
                // the path prefix.
                throw new RuntimeException(e.getMessage());
            }
        } else {
            throw new RuntimeException(serviceTypeString + " is not a valid service type.");
        }
    }

    @ISystemPlugin.Command(name = "is_plugin_enabled", nodeless = true, remoteSafe = false, help = "IS_PLUGIN_ENABLED")
    public boolean isPluginEnabled(final String servicePath) {
        // These plugin commands are marked not remote-safe and forward to the current command set.
        return this.commandSet.isPluginEnabled(servicePath);
    }

    @ISystemPlugin.Command(name = "plugin_disable", nodeless = true, remoteSafe = false, help = "PLUGIN_DISABLE")
    public void pluginDisable(final String servicePath) {
        this.commandSet.pluginDisable(servicePath);
    }

    @ISystemPlugin.Command(name = "plugin_enable", nodeless = true, remoteSafe = false, help = "PLUGIN_ENABLE")
    public void pluginEnable(final String servicePath) {
        this.commandSet.pluginEnable(servicePath);
    }

    @ISystemPlugin.Command(name = "refresh_connections", nodeless = true, help = "REFRESH_CONNECTIONS")
    public void refreshConnections() {
        // Sends a refresh message through the connections forwarder; this method does no refresh
        // work itself.
        ConnectionsMessageForwarder.sendMessage(sysc, ConnectionsMessageForwarder.Message.REFRESH);
    }

    /**
     * Returns the help for the command. The help string for the help command is
     * special: it is filled in with a list of all of the available commands.
     *
     * For claim_service, this also lists the supported service types or the
     * claim parser help for a given one.
     */
    @ISystemPlugin.Command(name = "help", nodeless = true, help = "HELP", requiredParams = 0)
    public String help(String commandName, final String serviceName) {
        // A missing name is mapped to the empty string, which falls through to the generic lookup
        // and normally yields the not-found message.
        if (commandName == null) {
            commandName = "";
        }

        // With add_service and a service name, the service's own help replaces the generic
        // add_service text.
        if ("add_service".equals(commandName) && serviceName != null) {
            if (this.getRegistry().getInstantiableServices().containsKey(serviceName)) {
                final ISystemConsoleTclExtension.ITCLInstantiableService svc = this.getRegistry().getInstantiableServices().get(serviceName);
                return svc.getHelpString();
            } else {
                return String.format(HelpStrings.ADD_SERVICE_HELP_SERVICE_NOT_FOUND.toString(), serviceName);
            }
        } else if ("claim_service".equals(commandName)) {
            // The base text is the claim_service entry from the help map, followed by a blank line
            // and then type-specific details.
            final StringBuffer helpBuffer = new StringBuffer(this.helpStrings.get(commandName));
            // Types listed here come from the broker's channel factories, not from
            // getServiceTypes.
            final Set<String> supportedTypes = this.getServiceBroker().getChannelFactoryTypes();
            helpBuffer.append("\n\n");
            if (serviceName != null) {
                if (supportedTypes.contains(serviceName)) {
                    final String serviceSpecificHelp =
                            this.getServiceBroker().getClaimParserHelp(serviceName);
                    // A supported type may provide no claim-parser help, which gets its own
                    // message.
                    if (serviceSpecificHelp == null) {
                        helpBuffer.append(String.format(HelpStrings.CLAIM_SERVICE_NO_CLAIM_PARSE_HELP.toString(), serviceName));
                    } else {
                        helpBuffer.append(serviceSpecificHelp);
                    }
                } else {
                    helpBuffer.append(String.format(HelpStrings.CLAIM_SERVICE_HELP_SERVICE_NOT_FOUND.toString(), serviceName));
                }
            } else {
                helpBuffer.append(HelpStrings.CLAIM_SERVICE_HELP_ADDITIONAL_HELP.toString());
                helpBuffer.append("\t");
                // Without a service name, all supported types are listed on one tab-indented line,
                // each followed by a space.
                for (final String s : supportedTypes) {
                    helpBuffer.append(s);
                    helpBuffer.append(" ");
                }
            }
            return helpBuffer.toString();
        } else {
            final String commandHelp = this.helpStrings.get(commandName);
            // The help entry for help is a format template whose placeholder receives the sorted,
            // newline-separated names of every registered command; for example keys help and
            // add_service give "add_service\nhelp".
            if ("help".equals(commandName)) {
                final List<String> commandNames = new LinkedList<String>();
                for (final String name : this.helpStrings.keySet()) {
                    commandNames.add(name);
                }
                Collections.sort(commandNames);
                final String commandList = AltString.join(commandNames, "\n");
                final String helpString = commandHelp;
                return String.format(helpString, commandList);
            }

            if (commandHelp == null) {
                return String.format(HelpStrings.HELP_NOT_FOUND.toString(), commandName);
            }
            return commandHelp;
        }
    }

    @ISystemPlugin.Command(name = "add_help", nodeless = true, remoteSafe = false, help = "ADD_HELP")
    public void addHelp(final String commandName, final String commandHelp) {
        // Registering an existing name replaces its text.
        this.helpStrings.put(commandName, commandHelp);
    }

    /**
     * Package-private counterpart of add_help, with no console command of its own.
     */
    void removeHelp(final String commandName) {
        this.helpStrings.remove(commandName);
    }

    @ISystemPlugin.Command(name = "send_message", nodeless = true, remoteSafe = false, help = "SEND_MESSAGE")
    public void sendMessage(final String level, final String msg) {
        // The known levels are info, warning, debug and error; any other level is still logged, as
        // a warning that names the level.
        if ("info".equals(level)) {
            SystemConsole.logInfo(msg);
        } else if ("warning".equals(level)) {
            SystemConsole.logWarning(msg);
        } else if ("debug".equals(level)) {
            SystemConsole.logFine(msg);
        } else if ("error".equals(level)) {
            SystemConsole.logSevere(msg, null);
        } else {
            SystemConsole.logWarning("level " + level + " not available while logging: " + msg);
        }

        // Program arguments are read from the String[] held by the filesystem root, to decide
        // whether to echo the message to standard output.
        final SystemConsoleArguments programArgs =
            new SystemConsoleArguments(this.sysc.getVirtualFilesystem().getRoot().
                                       getInterface(String[].class));
        // Echoing happens only in command-line or script mode.
        if (programArgs.isCLI() || programArgs.getScriptPath() != null) {
            boolean shouldPrint = false;
            // Debug messages are echoed only with debug on; every other level, including an
            // unknown one, is echoed. For example level "trace" logs a warning and prints "TRACE:
            // msg".
            if (programArgs.isDebugOn() || !"debug".equals(level)) {
                shouldPrint = true;
            }

            if (shouldPrint) {
                System.out.println(level.toUpperCase() + ": " + msg);
            }
        }
    }

    /**
     * Resolved on every call through the current script engine, not cached, so commands act on
     * whichever engine is current when they run.
     */
    private ServiceBroker getServiceBroker() {
        return ScriptEngine.getCurrentScriptEngine().getServiceBroker();
    }

    private TclExtensionRegistry getRegistry() {
        return ScriptEngine.getCurrentScriptEngine().getTclExtensionRegistry();
    }

    /**
     * Contains debugging commands.
     */
    public class DebugEngineCommands {
        /**
         * Same console as the outer instance; it is passed in separately, while broker access goes
         * through the outer instance.
         */
        private final ISystemConsole sysc;

        public DebugEngineCommands(final ISystemConsole sysc) {
            this.sysc = sysc;
        }

        @ISystemPlugin.Command(name = "debug_print_filesystem", nodeless = true, help = "PRINT_FILESYSTEM")
        public String printFilesystem(final String servicePath) {
            // No path, or a path that cannot be found, dumps from the filesystem root instead of
            // failing.
            ISystemNode start = null;
            if (servicePath != null) {
                start = this.sysc.getVirtualFilesystem().findPath(servicePath);
            }
            if (start == null) {
                start = this.sysc.getVirtualFilesystem().getRoot();
            }
            final StringBuilder buff = new StringBuilder();
            // The dump starts at an empty indent and goes into the buffer, which is returned as
            // the command result.
            SystemNodeDumper.printFS(buff, "", start);
            return buff.toString();
        }

        @ISystemPlugin.Command(name = "debug_get_legacy_service_types", nodeless = true, help = "GET_LEGACY_SERVICE_TYPES")
        public List<String> getServiceTypes() {
            // Being an inner class, it reaches the outer instance's broker lookup through
            // EngineCommands.this.
            return EngineCommands.this.getServiceBroker().getLegacyServiceTypes();
        }

    }

    /**
     * Returns the same object on every call, created in the constructor.
     */
    DebugEngineCommands getDebugObject() {
        return this.dec;
    }

    /**
     * Replaces the set used by all later JTAG and plugin commands; calls already under way keep
     * the set they read.
     */
    void setCommandSet(final ICommandSet theCommandSet) {
        this.commandSet = theCommandSet;
    }
}
