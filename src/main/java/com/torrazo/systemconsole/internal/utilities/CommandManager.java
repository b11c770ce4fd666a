/*
 * Keeps one manager per filesystem, holding a name-sorted map of command nodes that mirrors the
 * children of the /contributions/commands node. Commands added or removed through the static
 * methods update the map, are queued on every CommandListener, and are then written to the
 * commands node by a MUTATOR task. Nodes that others add to or remove from that node directly
 * arrive through LegacyCommandListener; they update the map and the listeners but are not written
 * back. Listeners pull the queued actions with getPendingActions, and a new listener first
 * receives one add action holding every command currently known.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.ICommandAutoOpenHandler;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class CommandManager {
	/**
	 * Weak keys let a manager go away with its filesystem; the manager refers to its filesystem, so
	 * it is held weakly too, and the commands node's listener keeps it while the filesystem lives.
	 * WeakHashMap is not thread-safe, so all access goes through the synchronized
	 * fetchCommandManager.
	 */
	private static final Map<ISystemFilesystem, WeakReference<CommandManager>> managers = new WeakHashMap<ISystemFilesystem, WeakReference<CommandManager>>();
	private final ISystemFilesystem fs;
	/**
	 * Fetched once at construction; fireAction uses it to post the tasks that change the commands
	 * node.
	 */
	private final ISystemExecutor exec;

	/**
	 * Builds a new manager when none exists or when the previous one has been garbage collected.
	 * If the commands node is missing, the constructor throws and nothing is stored.
	 */
	private static synchronized CommandManager fetchCommandManager(
			ISystemFilesystem fs) {
		WeakReference<CommandManager> ref = managers.get(fs);
		CommandManager mgr = ref != null ? ref.get() : null;
		if (mgr == null)
			managers.put(fs, new WeakReference<CommandManager>(mgr = new CommandManager(fs)));
		return mgr;
	}

	/**
	 * Keyed by node name in the form "Service.Command"; a TreeMap keeps the initial snapshot a new
	 * listener receives in name order.
	 */
	private final Map<String, ISystemNode> commands = new TreeMap<String, ISystemNode>();
	/**
	 * Listeners are held weakly, and entries whose referent has been collected are pruned on the
	 * next fireAction.
	 */
	private final List<WeakReference<CommandListener>> listeners = new LinkedList<WeakReference<CommandListener>>();

	private CommandManager(ISystemFilesystem fs) {
		this.fs = fs;
		exec = fs.getRoot().getInterface(ISystemExecutor.class);
		// This listener holds the manager, and the commands node holds the listener, which keeps
		// the manager alive as long as the node exists.
		fetchCommandsNode(fs).addNodeListener(new LegacyCommandListener());
	}

	class LegacyCommandListener implements ISystemNode.INodeListener {
		@Override
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			noteLegacyCommandsCommands(added);
		}

		@Override
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			forgetLegacyCommands(removed);
		}
	}

	private synchronized void forgetLegacyCommands(List<ISystemNode> removed) {
		if (removed == null)
			return;
		List<ISystemNode> gone = new ArrayList<ISystemNode>(removed.size());
		for (ISystemNode cmndNode : removed) {
			// Identity check: nodes this manager removed itself are already gone from the map.
			if (commands.get(cmndNode.getName()) == cmndNode) {
				commands.remove(cmndNode.getName());
				gone.add(cmndNode);
			}
		}
		if (!gone.isEmpty())
			fireAction(new CommandAction(false, gone), true);
	}

	/**
	 * The returned listener must be kept strongly referenced by the caller, because the manager
	 * only holds it weakly and will drop it once it is collected.
	 */
	public static CommandListener newCommandListener(ISystemFilesystem fs) {
		CommandManager mgr = fetchCommandManager(fs);
		CommandListener l = new CommandListener();
		mgr.addListener(l);
		return l;
	}

	/**
	 * The snapshot is queued and the listener is registered while the manager lock is held, so no
	 * action is missed or delivered twice. The snapshot is queued even when there are no commands.
	 */
	private synchronized void addListener(CommandListener l) {
		l.fireAction(new CommandAction(true, new ArrayList<ISystemNode>(
				commands.values())));
		listeners.add(new WeakReference<CommandListener>(l));
	}

	private static ISystemNode fetchCommandsNode(ISystemFilesystem fs) {
		ISystemNode cmdNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions)
				.getChildByName("commands");
		if (cmdNode == null)
			throw new IllegalStateException(
					"ERROR - /contributions/commands node cannot be found.");
		return cmdNode;
	}

	/**
	 * Wraps each command in a new node named by makeNodeName. An empty or null collection returns
	 * an empty list without creating a manager.
	 */
	protected static List<ISystemNode> addCommands(ISystemFilesystem fs,
			Collection<ICommand> cmds) throws Exception {
		if (cmds == null || cmds.isEmpty())
			return Collections.<ISystemNode> emptyList();

		CommandManager mgr = fetchCommandManager(fs);
		List<ISystemNode> list = new ArrayList<ISystemNode>(cmds.size());

		for (ICommand c : cmds) {
			String name = makeNodeName(c);
			ISystemNode myCmdNode = new SystemNode(name);
			myCmdNode.putInterface(ICommand.class, c);
			list.add(myCmdNode);
		}
		mgr.addCommands(list, false);
		return list;
	}

	/**
	 * This creates the node name of the command, which has to be in the format
	 * ServiceName.CommandName.
	 * 
	 * @param c
	 *            The command to create the name. Must not be null.
	 * @return Returns a non-null String with the node name of the command.
	 */
	private static String makeNodeName(ICommand c) {
		// A command without a service is named with "(none)", e.g. command "open" with no service
		// becomes "(none).open".
		IService service = c.getService();
		String serviceName = service == null ? "(none)" : service
				.getServiceName();

		return serviceName + "." + c.getCommandName();
	}

	private synchronized void noteLegacyCommandsCommands(List<ISystemNode> added) {
		if (added == null)
			return;
		List<ISystemNode> original = new ArrayList<ISystemNode>(added.size());
		compute: for (ISystemNode cmndNode : added) {
			// Nodes that this manager placed in the map itself come back here when its MUTATOR
			// task adds them to the commands node; the identity check skips them so they are not
			// reported twice.
			if (commands.get(cmndNode.getName()) == cmndNode)
				continue compute;
			original.add(cmndNode);
		}

		if (!original.isEmpty())
			addCommands(original, true);
	}

	/**
	 * Nodes whose name is already mapped to a command of the same service instance are skipped. A
	 * name held by a different service throws before anything is stored, so a batch is either
	 * added in full, apart from those skips, or not at all. The legacy flag is passed through to
	 * fireAction.
	 */
	private synchronized void addCommands(List<ISystemNode> list, boolean legacy) {
		List<ISystemNode> original = new ArrayList<ISystemNode>(list.size());
		compute: for (ISystemNode cmdNode : list) {
			String name = cmdNode.getName();
			ISystemNode exist = commands.get(name);
			if (exist != null) {
				IService service = cmdNode.getInterface(ICommand.class,
						IInterfaceContext.Route.THIS).getService();
				if (exist.getInterface(ICommand.class, IInterfaceContext.Route.THIS)
						.getService() == service)
					continue compute;
				throw new IllegalStateException("a previous command with the name "
						+ name + " was found");
			}
			original.add(cmdNode);
		}
		// The map is filled only after every node in the batch has passed the duplicate check.
		for (ISystemNode cmdNode : original) {
			commands.put(cmdNode.getName(), cmdNode);
		}

		CommandAction action = new CommandAction(true, original);
		fireAction(action, legacy);
	}

	/**
	 * Each caller holds the manager lock, so listeners receive actions in the same order as the
	 * map changes.
	 */
	void fireAction(final CommandAction action, boolean legacy) {
		List<WeakReference<CommandListener>> goners = new ArrayList<WeakReference<CommandListener>>();
		for (WeakReference<CommandListener> ref : listeners) {
			CommandListener l = ref.get();
			if (l == null) {
				goners.add(ref);
				continue;
			}
			l.fireAction(action);
		}
		listeners.removeAll(goners);

		// Legacy actions already describe a change made on the commands node, so they are not
		// written back to it.
		if (!legacy) {
			SystemExecutor.addTaskIfNecessary(exec, new SystemTask(
					TaskPriority.MUTATOR) {
				@Override
				public void run() {
					ISystemNode commandsNode = fetchCommandsNode(fs);
					if (action.isAdd())
						commandsNode.addChildren(commandsNode.getChildren()
								.size(), action.getNodes());
					else
						commandsNode.removeChildren(action.getNodes());
				}
			});
		}

	}

	public static void removeCommands(ISystemFilesystem fs,
			List<ISystemNode> commandNodes) throws Exception {
		CommandManager mgr = fetchCommandManager(fs);
		mgr.removeCommands(commandNodes);
	}

	/**
	 * Entries are removed by name alone, and the remove action lists every node given, including
	 * nodes that were not in the map. The later childrenRemoved echo finds none of them in the
	 * map, so it fires no second action.
	 */
	private synchronized void removeCommands(List<ISystemNode> nodes) {
		for (ISystemNode node : nodes) {
			commands.remove(node.getName());
		}
		fireAction(new CommandAction(false, nodes), false);
	}

	public static List<ISystemNode> introspectAndInstallCommands(
			ISystemFilesystem fs, IService service) throws Exception {
		return introspectAndInstallCommands(fs, null,
				service.getAssociatedJavaInterface(), null, service);
	}

	public static List<ISystemNode> introspectAndInstallCommands(
			ISystemFilesystem fs, Object instance, IService service)
			throws Exception {
		return introspectAndInstallCommands(fs, null, instance.getClass(),
				instance, service);
	}

	public static List<ISystemNode> introspectAndInstallCommands(
			ISystemFilesystem fs, Class<?> clazz, IService service)
			throws Exception {
		return introspectAndInstallCommands(fs, null, clazz, null, service);
	}

	public static List<ISystemNode> introspectAndInstallCommands(
			ISystemFilesystem fs, ICommandAutoOpenHandler aoh, Class<?> clazz,
			IService service) throws Exception {
		return introspectAndInstallCommands(fs, aoh, clazz, null, service);
	}

	private static List<ISystemNode> introspectAndInstallCommands(
			ISystemFilesystem fs, ICommandAutoOpenHandler aoh, Class<?> clazz,
			Object instance, IService service) throws Exception {
		// When no service is given, it is read from the class's annotations before the class is
		// parsed for commands.
		if (service == null)
			service = AnnotationParser.parseService(clazz);

		List<ICommand> cmds = AnnotationParser.parseClassForCommands(aoh,
				clazz, instance, service);
		return addCommands(fs, cmds);
	}

	/**
	 * Queues the actions it receives until the owner drains them.
	 */
	public static class CommandListener {
		private final List<CommandAction> actions = new ArrayList<CommandAction>();

		synchronized void fireAction(CommandAction action) {
			actions.add(action);
		}

		/**
		 * Returns the queued actions in the order they arrived and empties the queue.
		 */
		public synchronized List<CommandAction> getPendingActions() {
			List<CommandAction> result = new ArrayList<CommandAction>(actions);
			actions.clear();
			return result;
		}
	}

	public static class CommandAction {
		private final boolean add;
		private final List<ISystemNode> nodes;

		CommandAction(boolean add, List<ISystemNode> nodes) {
			this.add = add;
			// The list is wrapped in an unmodifiable view rather than copied.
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
			return String.format("%s %s", add ? "add" : "remove",
					nodes.toString());
		}
	}
}
