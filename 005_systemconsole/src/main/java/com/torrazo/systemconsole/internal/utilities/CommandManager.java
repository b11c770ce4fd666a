/*
 * Keeps one registry of console commands per filesystem and mirrors each addition or removal into
 * the /contributions/commands node. The static entry points look up or create the manager for a
 * filesystem, wrap each command in a node named after its service and command, and hand the list
 * to synchronized instance methods. Those methods update two maps: one keyed by node name and one
 * keyed by command name, qualified by namespace when one is set. Each change becomes a
 * CommandAction, which is queued on every live listener and then applied to the tree by a mutator
 * task on the root's executor. Listeners are polled: getPendingActions drains whatever has queued
 * since the last call, starting with a snapshot of the commands present when the listener was
 * created.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * A CommandManager manages the interface between system services and automatically installed commands
 * which allow their TCL manipulation.  CommandManager translates changes in state in the service list
 * in the service container into commands in the root contributions command registry.
 *
 */
public class CommandManager {

    /**
     * Fetch the CommandManager associated with the filesystem argument, creating it if necessary.
     * @return the CommandManager for the specified filesystem
     */
    private synchronized static CommandManager fetchCommandManager(ISystemFilesystem fs) {
        // The entry may exist but be cleared after its manager was collected, so a null from get()
        // is treated like a missing entry and a fresh manager replaces it.
        WeakReference<CommandManager> ref = managers.get(fs);
        CommandManager   mgr = ref != null ? ref.get() : null;
        if (mgr == null) {
            // The assignment inside the call makes the same new instance go into the map, onto the
            // root and back to the caller.
            managers.put(fs, new WeakReference<CommandManager>(mgr = new CommandManager(fs)));
            fs.getRoot().putInterface(CommandManager.class, mgr);
        }
        return mgr;
    }

    /**
     * One manager per filesystem. Read and write this map only through fetchCommandManager, which
     * holds the class lock. The manager refers back to its filesystem, so it is held weakly; the
     * filesystem's root holds it while the filesystem lives.
     */
    private final static Map<ISystemFilesystem,WeakReference<CommandManager>> managers =  new WeakHashMap<ISystemFilesystem,WeakReference<CommandManager>>();
    private final ISystemFilesystem  fs;
    private final ISystemExecutor    exec;
    /**
     * Node name, such as "mem.read", to the installed node; used to reject duplicate names and to
     * build the snapshot for new listeners.
     */
    private final Map<String,ISystemNode> commands = new TreeMap<String,ISystemNode>();
    /**
     * Backs getCommand; a later command with the same qualified name replaces the earlier entry
     * here.
     */
    private final Map<String,ICommand>    commandsByName = new TreeMap<String,ICommand>();
    /**
     * Held weakly so a listener the caller drops is pruned during the next fireAction.
     */
    private final List<WeakReference<CommandListener>> listeners = new LinkedList<WeakReference<CommandListener>>();

    /**
     * Should not be made public.  Use fetchCommandManager instead.
     */
    private CommandManager(ISystemFilesystem fs) {
        this.fs = fs;
        // The executor is taken from the root itself, and fireAction schedules every tree edit
        // through it.
        exec    = fs.getRoot().getInterface(ISystemExecutor.class, IInterfaceContext.Route.THIS);
    }

    /**
     * Return a new CommandListener associated with the filesystem.  Methods must be called upon this listener
     * in order that notifications are processed.
     * @param fs
     * @return the new listener, already holding the currently installed commands
     */
    public static CommandListener newCommandListener(ISystemFilesystem fs) {
        CommandManager   mgr = fetchCommandManager(fs);
        CommandListener  l   = new CommandListener();
        mgr.addListener(l);
        return l;
    }

    private synchronized void addListener(CommandListener l) {
        // The snapshot is queued before registration and both happen under the manager lock, so a
        // concurrent add is neither missed nor delivered twice to this listener.
        l.fireAction(new CommandAction(true, new ArrayList<ISystemNode>(commands.values())));
        listeners.add(new WeakReference<CommandListener>(l));
    }

    private static ISystemNode fetchCommandsNode(ISystemFilesystem fs) {
        // This runs inside the executor task, so a missing node fails there and not in the caller
        // of addCommands or removeCommands.
        ISystemNode cmdNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions).getChildByName("commands");
        if (cmdNode == null) throw new IllegalStateException("ERROR - /contributions/commands node cannot be found.");
        return cmdNode;
    }

    /**
     * Add new commands to a filesystem
     * @param fs
     * @param cmds
     * @throws Exception
     */
    static List<ISystemNode> addCommands(ISystemFilesystem fs, Collection<ICommand> cmds) throws Exception {
        // Returns early without creating a manager.
        if (cmds == null || cmds.isEmpty()) return Collections.emptyList();
        CommandManager mgr = fetchCommandManager(fs);
        List<ISystemNode> list = new ArrayList<ISystemNode>(cmds.size());
        for (ICommand c : cmds) {
            // A command "read" of service "mem" gives the node "mem.read"; a command with no
            // service gives "(none).read".
            String name = makeNodeName(c);
            ISystemNode myCmdNode = new SystemNode(name);
            myCmdNode.putInterface(ICommand.class, c);
            list.add(myCmdNode);
        }
        mgr.addCommands(list);
        return list;
    }

    private static String makeNodeName(ICommand c) {
        IService service       = c.getService();
        String   serviceName   = service == null ? "(none)" : service.getServiceName();
        return serviceName + '.' + c.getCommandName();
    }

    private synchronized void addCommands(List<ISystemNode> list) {
        String     name;
        ISystemNode exist;
        for (ISystemNode cmdNode : list) {
            name  = cmdNode.getName();
            exist = commands.get(name);
            // Every name is checked before anything is stored, so one clash with an installed
            // command rejects the whole batch and leaves both maps unchanged.
            if (exist != null) throw new IllegalStateException(
                    "a previous command with the name " + name + " was found");
        }
        for (ISystemNode cmdNode : list) {
            commands.put(cmdNode.getName(), cmdNode);
            ICommand cmd = cmdNode.getInterface(ICommand.class, IInterfaceContext.Route.THIS);
            commandsByName.put(makeCommandName(cmd), cmd);
        }
        CommandAction action = new CommandAction(true, list);
        fireAction(action);
    }

    /**
     * It is called only from the synchronized add and remove methods, so listeners is always
     * touched under the manager lock.
     */
    private void fireAction(final CommandAction action) {
        List<WeakReference<CommandListener>>   goners = new ArrayList<WeakReference<CommandListener>>();
        for (WeakReference<CommandListener> ref : listeners) {
            CommandListener l = ref.get();
            if (l == null) goners.add(ref);
            else l.fireAction(action);
        }
        // Cleared references are gathered and removed after the loop, because removing during the
        // for-each would throw ConcurrentModificationException.
        listeners.removeAll(goners);
        // Listeners hear of the change at once, while the tree edit is deferred to a MUTATOR task.
        SystemExecutor.addTaskIfNecessary(exec, new SystemTask(TaskPriority.MUTATOR) {
            public void run() {
                ISystemNode commandsNode = fetchCommandsNode(CommandManager.this.fs);
                // Passing the current child count as the index appends the new nodes after the
                // existing ones.
                if (action.isAdd()) commandsNode.addChildren(commandsNode.getChildren().size(), action.getNodes());
                else commandsNode.removeChildren(action.getNodes());
            }
        });
    }
    public static void removeCommands(ISystemFilesystem fs, List<ISystemNode> commandNodes) throws Exception {
        CommandManager mgr = fetchCommandManager(fs);
        mgr.removeCommands(commandNodes);
    }

    private synchronized void removeCommands(List<ISystemNode> nodes) {
        for (ISystemNode node : nodes) {
            // Lookups go by name, and a remove action is fired for the whole list even when some
            // nodes were not present.
            commands.remove(node.getName());
            ICommand cmd = node.getInterface(ICommand.class, IInterfaceContext.Route.THIS);
            commandsByName.remove(makeCommandName(cmd));
        }
        fireAction(new CommandAction(false, nodes));
    }

    private String makeCommandName(ICommand cmd) {
        // For example, name "read" with namespace "mem" gives "::systemconsole::mem::read"; a null
        // or empty namespace returns just "read", and a null command gives null.
        if (cmd == null) return null;
        String name      = cmd.getCommandName();
        String namespace = cmd.getNamespace();
        if (namespace == null || namespace.length() == 0) return name;
        return "::systemconsole::" + namespace + "::" + name;
    }
    public static ICommand getCommand(ISystemFilesystem fs, String commandName) {
        CommandManager mgr  = fetchCommandManager(fs);
        ICommand       cmnd;
        // This locks the same monitor as the synchronized instance methods, so the read cannot
        // interleave with an add or remove.
        synchronized (mgr) {
            cmnd = mgr.commandsByName.get(commandName);
        }
        return cmnd;
    }

    public static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs, IService service) throws Exception {
        // The service's Java interface is introspected with no instance behind it.
        return introspectAndInstallCommands(fs, service.getAssociatedJavaInterface(), null, service);
    }
    public static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs, Object instance, IService service) throws Exception {
        return introspectAndInstallCommands(fs, instance.getClass(), instance, service);
    }
    public static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs, Class<?> clazz, IService service) throws Exception {
        return introspectAndInstallCommands(fs, clazz, null, service);
    }
    private static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs, Class<?> clazz, Object instance, IService service) throws Exception {
        // When no service is passed, it is derived from the class itself.
        if (service == null) service = AnnotationParser.parseService(clazz);
        List<ICommand>   cmds  = AnnotationParser.parseClassForCommands(clazz, instance, service);
        return addCommands(fs, cmds);
    }

    /**
     * An immutable record of one change: a flag for add or remove and the nodes involved.
     */
    public static class CommandAction {
        private final boolean            add;
        private final List<ISystemNode> nodes;

        CommandAction(boolean add, List<ISystemNode> nodes) {
            this.add   = add;
            this.nodes = Collections.unmodifiableList(nodes);
        }
        public boolean isAdd() {
            return add;
        }
        public List<ISystemNode> getNodes() {
            return nodes;
        }
        @Override
        public String toString() {
            return String.format("%s %s", add ? "add" : "remove", nodes.toString());
        }
    }

    /**
     * A polling queue of actions; nothing is delivered by callback.
     */
    public static class CommandListener {
        private final List<CommandAction> actions = new ArrayList<CommandAction>();

        synchronized void fireAction(CommandAction action) {
            actions.add(action);
        }

        public synchronized List<CommandAction>  getPendingActions() {
            // Copying and clearing under the listener lock means each concurrently fired action
            // lands either in this result or in the next one, and is never lost.
            List<CommandAction>   result = new ArrayList<CommandAction>(actions);
            actions.clear();
            return result;
        }
    }



}
