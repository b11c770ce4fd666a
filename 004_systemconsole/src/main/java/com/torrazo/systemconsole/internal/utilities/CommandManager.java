/*
 * Keeps, per filesystem, a registry of command nodes, each node carrying an ICommand and indexed
 * both by node name and by a namespace-qualified command name. The static entry points fetch or
 * lazily create the manager for a filesystem and then call its synchronized instance methods.
 * Those methods check for name clashes, update both maps, hand a CommandAction to each live
 * listener, and queue a mutator task on the filesystem's executor that attaches the nodes to, or
 * detaches them from, the contributions "commands" node. Listeners poll their queued actions, and
 * a new listener first receives an add action listing every command already registered. The
 * introspection entry points build commands from a class's annotations and feed them into the same
 * add path.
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class CommandManager {

	/**
	 * The manager refers back to its filesystem, so it is held weakly; the filesystem's root holds it
	 * while the filesystem lives.
	 */
	private static final Map<ISystemFilesystem, WeakReference<CommandManager>> managers = new WeakHashMap<ISystemFilesystem, WeakReference<CommandManager>>();
	private final ISystemFilesystem fs;
	private final ISystemExecutor exec;

	/**
	 * Locks on the class, so two threads cannot create two managers for one filesystem. A lookup
	 * misses both when there is no entry and when the weak referent has been cleared; in either
	 * case a fresh manager with empty maps and no listeners takes its place.
	 */
	private synchronized static CommandManager fetchCommandManager(ISystemFilesystem fs) {
		WeakReference<CommandManager> ref = managers.get(fs);
		CommandManager mgr = ref != null ? ref.get() : null;
		if (mgr == null) {
			managers.put(fs, new WeakReference<CommandManager>(mgr = new CommandManager(fs)));
			// The root's interface table is what keeps the new manager strongly reachable, because
			// the map above holds it only weakly.
			fs.getRoot().putInterface(CommandManager.class, mgr);
		}
		return mgr;
	}

	/**
	 * Keyed by node name, such as "Mem.read". The TreeMap keeps its values sorted by that name, so
	 * the snapshot given to a new listener is in that order.
	 */
	private final Map<String, ISystemNode> commands = new TreeMap<String, ISystemNode>();
	/**
	 * Keyed by makeCommandName. Clashes here are not checked, so a later command with the same
	 * qualified name but a different node name replaces the earlier entry while both stay in
	 * commands.
	 */
	private final Map<String, ICommand> commandsByName = new TreeMap<String, ICommand>();

	private final List<WeakReference<CommandListener>> listeners = new LinkedList<WeakReference<CommandListener>>();

	/**
	 * Create a command manager instance for the given filesystem. A command
	 * manager keeps track of all ISystemNode's that contain an ICommand
	 * interface for that filesystem.
	 * 
	 * @param fs
	 */
	private CommandManager(ISystemFilesystem fs) {
		this.fs = fs;
		// This executor receives the mutator tasks queued by fireAction.
		this.exec = fs.getRoot().getInterface(ISystemExecutor.class, IInterfaceContext.Route.THIS);
	}

	/******************************************************************************
	 * 
	 * Methods for listening for changes to commands
	 * 
	 ******************************************************************************/

	public static class CommandListener {
		/**
		 * Actions pile up here until getPendingActions drains them.
		 */
		private final List<CommandAction> actions = new ArrayList<CommandAction>();
		/***
		 * INTERNAL
		 * 
		 * @param action
		 */
		synchronized void fireAction(CommandAction action) {
			actions.add(action);
		}

		/***
		 * Return a list of any pending actions.
		 * 
		 * @return
		 */
		public synchronized List<CommandAction> getPendingActions() {
			// Copying and clearing under the same lock hands each action to exactly one poll.
			List<CommandAction> result = new ArrayList<CommandAction>(actions);
			actions.clear();
			return result;
		}
	}

	/**
	 * Only a weak reference is stored, so the caller must keep the returned listener; once it is
	 * collected, it gets no further actions and is pruned on the next fireAction.
	 */
	public static CommandListener newCommandListener(ISystemFilesystem fs) {
		CommandManager mgr = fetchCommandManager(fs);
		CommandListener l = new CommandListener();
		mgr.addListener(l);
		return l;
	}
	
	/***************
	 * Synchronized because we are reading multiple values for commands
	 * and need to not have them changing out from under us
	 * @param l
	 */
	private synchronized void addListener(CommandListener l) {
		// With nothing registered yet, the first action is an add with an empty list.
		l.fireAction(new CommandAction(true, new ArrayList<ISystemNode>(this.commands.values())));
		this.listeners.add(new WeakReference<CommandListener>(l));
	}

	/**
	 * The node list is wrapped, not copied, so it is the same list that addCommands returns to its
	 * caller or that removeCommands received.
	 */
	public static class CommandAction {
		private final boolean add;
		private final List<ISystemNode> nodes;
		CommandAction(boolean add, List<ISystemNode> nodes) {
			this.add = add;
			this.nodes = Collections.unmodifiableList(nodes);
		}

		public boolean isAdd() {
			return this.add;
		}

		public List<ISystemNode> getNodes() {
			return this.nodes;
		}
		@Override
		public String toString() {
			return String.format("%s %s", (add ? "add":"remove"), nodes.toString());
		}
	}

	/**************************************************************************************
	 * 
	 * Manage the node, '/contributions/commands'
	 * 
	 **************************************************************************************/

	private static ISystemNode fetchCommandsNode(ISystemFilesystem fs) {
		// Because this runs inside the executor task, a missing node is reported there and not at
		// registration time.
		ISystemNode cmdNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions).getChildByName("commands");
		if (cmdNode == null) {
			throw new IllegalStateException(
					"ERROR - /contributions/commands node cannot be found.");
		}
		return cmdNode;
	}

	/******************************************************************************
	 * 
	 * Create a new system node for each command and install the command into
	 * it. Throws if a command with the same node name is already registered.
	 * 
	 * If successful, install into the /contributions/commands subtree.
	 * 
	 * @param fs
	 * @param cmds
	 * @return
	 * @throws Exception 
	 */
	static List<ISystemNode> addCommands(ISystemFilesystem fs, Collection<ICommand> cmds) throws Exception {
		// No manager is created for null or empty input.
		if (cmds == null || cmds.isEmpty()) {
			return Collections.emptyList();
		}
		CommandManager mgr = fetchCommandManager(fs);
		List<ISystemNode> list = new ArrayList<ISystemNode>(cmds.size());
		for (ICommand c : cmds) {
			// A service named "Mem" and a command "read" give "Mem.read"; with no service the name
			// is "(none).read".
			final String name = makeNodeName(c);
			ISystemNode myCmdNode = new SystemNode(name);
			// Establish the link.
			myCmdNode.putInterface(ICommand.class, c);
			list.add(myCmdNode);
		}
		// If any name clashes, this throws and none of the nodes just built are registered.
		mgr.addCommands(list);
		return list;
	}

	private static String makeNodeName(ICommand c) {
		final IService service = c.getService();
		final String serviceName = service == null ? "(none)" : service.getServiceName();
		return serviceName + "." + c.getCommandName();
	}

	/******************************************************
	 * add through the SystemExecutor mutator queue
	 * @param list
	 */
	private synchronized void addCommands(List<ISystemNode> list) {
		// Validating every name before the first put makes a batch all or nothing. batchNames also
		// catches a duplicate within the batch, such as two commands that both map to
		// "(none).run".
		Set<String> batchNames = new HashSet<String>();
		for (ISystemNode cmdNode : list) {
			String name = cmdNode.getName();
			ISystemNode exist = commands.get(name);
			if (exist != null || !batchNames.add(name)) {
				throw new IllegalStateException("a previous command with the name "
						+ name + " was found");
			}
		}
		for (ISystemNode cmdNode : list) {
			commands.put(cmdNode.getName(), cmdNode);
			ICommand cmd = cmdNode.getInterface(ICommand.class, IInterfaceContext.Route.THIS);
			commandsByName.put(makeCommandName(cmd), cmd);
		}
		final CommandAction action = new CommandAction(true, list);
		// Called while the lock is held, so listeners and the executor get actions in the order
		// the maps changed.
		fireAction(action);
	}

	/**
	 * Callers must hold the manager's lock, because listeners is read and pruned here without
	 * taking it.
	 */
	private void fireAction(final CommandAction action) {
		/********************************************************
		 * All of these listeners are bound by weak reference.
		 *******************************************************/
		List<WeakReference<CommandListener>> goners = new ArrayList<WeakReference<CommandListener>>();
		for (WeakReference<CommandListener> ref : listeners) {
			CommandListener l = ref.get();
			if (l == null) {
				goners.add(ref);
			} else {
				l.fireAction(action);
			}
		}
		listeners.removeAll(goners);

		/*********************************************************************
		 * Add the node to the '/contributions/commands' subtree *
		 * *
		 * These need to be done through the SystemExecutor. Allow the tasks to
		 * merge.
		 * *******************************************************************/
		SystemExecutor.addTaskIfNecessary(exec, new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				// Runs later on the executor, so getCommand can already find a command before its
				// node shows up in the tree.
				final ISystemNode commandsNode = fetchCommandsNode(CommandManager.this.fs);
				if (action.isAdd()) {
					// Using the child count as the index appends the batch after the existing
					// children.
					commandsNode.addChildren(commandsNode.getChildren().size(), action.getNodes());
				} else {
					commandsNode.removeChildren(action.getNodes());
				}
			}
		});
	}

	/**
	 * There is no check that the nodes were ever registered; a remove action is still sent for
	 * them.
	 */
	public static void removeCommands(ISystemFilesystem fs, List<ISystemNode> commandNodes)
			throws Exception {
		CommandManager mgr = fetchCommandManager(fs);
		mgr.removeCommands(commandNodes);
	}

	private synchronized void removeCommands(List<ISystemNode> nodes) {
		for (ISystemNode node : nodes) {
			commands.remove(node.getName());
			ICommand cmd = node.getInterface(ICommand.class, IInterfaceContext.Route.THIS);
			String cmdName = makeCommandName(cmd);
			// The identity check keeps a command name that another command has since claimed. For
			// example, if B replaced A under "read", removing A's node leaves B's entry in place.
			if (commandsByName.get(cmdName) == cmd) {
				commandsByName.remove(cmdName);
			}
		}
		fireAction(new CommandAction(false, nodes));
	}

	/**
	 * A null or empty namespace gives the plain name, such as "read"; namespace "mem" gives
	 * "::systemconsole::mem::read".
	 */
	private String makeCommandName(ICommand cmd) {
		if (cmd == null) {
			return null;
		}
		String name = cmd.getCommandName();
		final String namespace = cmd.getNamespace();
		if (namespace == null || namespace.length() == 0) {
			return name;
		}
		return "::systemconsole::" + namespace + "::" + name;
	}

	/**
	 * Return the ICommand registered under a particular command name.
	 * 
	 * @param fs
	 * @param commandName
	 * @return
	 */
	public static ICommand getCommand(ISystemFilesystem fs, String commandName) {
		// A lookup can also create the manager; locking on mgr matches the lock held by its
		// synchronized instance methods.
		CommandManager mgr = fetchCommandManager(fs);
		final ICommand cmnd;
		synchronized (mgr) {
			cmnd = mgr.commandsByName.get(commandName);
		}
		return cmnd;

	}

	public static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs,
			IService service) throws Exception {
		// Commands are read from the service's associated Java interface, with no instance to bind
		// them to.
		return introspectAndInstallCommands(fs, service.getAssociatedJavaInterface(), (Object) null,
				service);
	}

	public static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs,
			Object instance, IService service) throws Exception {
		return introspectAndInstallCommands(fs, instance.getClass(), instance, service);
	}

	public static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs,
			Class<?> clazz, IService service) throws Exception {
		return introspectAndInstallCommands(fs, clazz, (Object) null, service);
	}

	private static List<ISystemNode> introspectAndInstallCommands(ISystemFilesystem fs,
			Class<?> clazz, Object instance, IService service) throws Exception {
		// With no service given, one is parsed from the class's annotations.
		if ( service == null ){
			service = AnnotationParser.parseService(clazz);
		}
		final List<ICommand> cmds = AnnotationParser.parseClassForCommands(clazz, instance, service);
		return addCommands(fs, cmds);
	}

}
