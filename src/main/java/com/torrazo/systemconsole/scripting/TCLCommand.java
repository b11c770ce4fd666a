/*
 * Adapts a console ICommand into a TCL command. The constructor builds the help text and the
 * dispatch flags once; SystemConsoleThreadTCLInterpreter reads those flags to decide whether to
 * queue the command on the system executor. Unless the command is nodeless, the argument
 * descriptors start with a required service path. execute2 resolves that path to a node, rejects
 * nodes that belong to another connection's channel and invokes the command with the remaining
 * arguments. Failures come back as RuntimeExceptions whose message is prefixed with the command
 * name.
 */
package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.RuntimeTclError;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCLCommand implements ISimpleTclCommand, SystemConsoleThreadTCLInterpreter.ISimpleTclCommand2 {

	private final ICommand cmd;
	private final ISystemFilesystem fs;
	/**
	 * Built on the first call to getArgumentDescriptors and then reused.
	 */
	private List<IArgumentDescriptor> argumentDescriptors = null;
	/**
	 * Set only through setGroup, so it is 0 until then.
	 */
	private int group;
	private String helpString;
	private final Set<SystemConsoleThreadTCLInterpreter.CommandFlag> flags;

	public TCLCommand(ICommand cmd, ISystemFilesystem fs) {
		this.cmd = cmd;
		this.fs = fs;
		if (cmd.getHelp() == null) {
			helpString = null;
		} else {
			// The help text is the command's help, then each parameter's help on its own line,
			// then an example section if the command has one.
			StringBuffer helpStringBuffer = new StringBuffer();
			helpStringBuffer.append(cmd.getHelp());
			for (ICommand.IParameter p : cmd.getParameters()) {
				if (p.getHelp() != null) {
					helpStringBuffer.append("\n" + p.getHelp());
				}
			}
			if (cmd.getHelpExample() != null) {
				helpStringBuffer.append("\n\n--------------\nExample Usage:\n" + "--------------\n\n"
						+ cmd.getHelpExample());
			}
			helpString = helpStringBuffer.toString();
		}

		// Safe by default
		EnumSet<SystemConsoleThreadTCLInterpreter.CommandFlag> ff = EnumSet.noneOf(SystemConsoleThreadTCLInterpreter.CommandFlag.class);
		if (cmd.isThreadSafe()) {
			ff.add(SystemConsoleThreadTCLInterpreter.CommandFlag.ANY_THREAD);
		}
		if (cmd.isFlushBefore()) {
			ff.add(SystemConsoleThreadTCLInterpreter.CommandFlag.FLUSH_BEFORE);
		}
		if (!cmd.isRemoteSafe()) {
			ff.add(SystemConsoleThreadTCLInterpreter.CommandFlag.UNSAFE);
		}
		// An empty set is stored as the shared empty set; otherwise the stored set is read-only.
		flags = ff.isEmpty() ? Collections.<SystemConsoleThreadTCLInterpreter.CommandFlag> emptySet() : Collections.unmodifiableSet(ff);
	}

	@Override
	public Object execute2(Object[] arguments) {
		Object result = null;

		try {
			if (cmd.isNodeless()) {
				// Nodeless commands get every argument and a null node.
				result = cmd.invoke(null, arguments);
			} else {
				// Argument 0 is the service path described by getPathArgument. If the array is
				// empty, indexing it throws, and the general handler below reports that with the
				// name prefix.
				String path = String.valueOf(arguments[0]);
				ISystemNode n = fs.findPath(path);

				if (n == null) {
					throw new RuntimeException("Error: The given path is not valid - " + path);
				}

				if (!sameClient(n)) {
					throw new RuntimeException("Error: The given path is for a different client - " + path);
				}

				// Stays null, not an empty array, when only the path was given. For example,
				// arguments ["/a/b", 5, "x"] invoke the node for /a/b with [5, "x"].
				Object[] remainingArgs = null;
				if (arguments.length > 1) {
					List<Object> l = new ArrayList<Object>();
					for (int i = 1; i < arguments.length; i++) {
						l.add(arguments[i]);
					}
					remainingArgs = l.toArray();
				}
				result = cmd.invoke(n, remainingArgs);
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();

			// A TCL error is rethrown unchanged, so its message gets no name prefix and is not
			// logged.
			if (cause instanceof RuntimeTclError) {
				// Protect error messages
				RuntimeTclError tclError = (RuntimeTclError) cause;
				throw tclError;
			} else {
				String message;

				// The cause's message is preferred; the wrapper's own message is the fallback when
				// there is no cause or the cause has no message.
				if (cause != null) {
					message = cause.getLocalizedMessage();
				} else {
					message = null;
				}

				if (message == null) {
					message = e.getLocalizedMessage();
				}

				Logger logger = Logger.getLogger("com.torrazo.debug.core");
				logger.log(Level.SEVERE, getName() + ": " + message);
				throw new RuntimeException(getName() + ": " + message);
			}
		} catch (UserMsgLogException e) {
			// A user-facing message is passed on as it is, without the name prefix and without
			// logging here.
			throw new RuntimeException(e.getLocalizedMessage());
		} catch (Exception e) {
			// Any other failure, including a bad path or a wrong client, is logged as severe and
			// rethrown with the name prefix.
			Logger logger = Logger.getLogger("com.torrazo.debug.core");
			logger.log(Level.SEVERE, getName() + ": " + e.getLocalizedMessage());
			throw new RuntimeException(getName() + ": " + e.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Returns true when no script engine is current or it has no connection id. Otherwise it
	 * builds the node chain from the root down and checks only paths whose second element has the
	 * channels name. For example, with connection id abc, root/channels/abc/x passes,
	 * root/channels/def/x fails, and paths outside channels pass.
	 */
	private boolean sameClient(ISystemNode n) {
		ScriptEngine engine = ScriptEngine.getCurrentScriptEngine();
		String connId = engine != null ? engine.getConnId() : null;

		if (connId == null) {
			return true;
		}

		// Is this a path that contains the connection id?
		List<ISystemNode> parts = new LinkedList<ISystemNode>();
		while (n != null) {
			parts.add(0, n);
			n = n.getParent();
		}
		if (parts.size() >= 3 && ISystemFilesystem.WellKnownLocation.channels.toString().equals(parts.get(1).getName())) {
			if (parts.get(2).getName().equals(connId)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<IArgumentDescriptor> getArgumentDescriptors() {
		if (argumentDescriptors != null) {
			return argumentDescriptors;
		}
		argumentDescriptors = new ArrayList<IArgumentDescriptor>();
		int i = 0;
		// The path takes execute index 0, so parameters start at 1; for nodeless commands they
		// start at 0.
		if (!cmd.isNodeless()) {
			argumentDescriptors.add(getPathArgument());
			i++;
		}

		for (ICommand.IParameter param : cmd.getParameters()) {
			TCLParameter d = new TCLParameter(param, i);
			argumentDescriptors.add(d);
			i++;
		}

		return argumentDescriptors;
	}

	@Override
	public boolean isVarargs() {
		return cmd.isVarargs();
	}

	private IArgumentDescriptor getPathArgument() {
		IArgumentDescriptor d = new IArgumentDescriptor() {

			@Override
			public int getDashIndex() {
				return 0;
			}

			public String getDashName() {
				return null;
			};

			@Override
			public int getExecuteIndex() {
				return 0;
			}

			public String getName() {
				return "service-path";
			}

			public Class<?> getType() {
				return String.class;
			}

			@Override
			public boolean isRequired() {
				return true;
			}

			@Override
			public boolean isTypePropertyAware() {
				return false;
			}

		};
		return d;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	@Override
	public int getGroup() {
		return group;
	}

	@Override
	public Class<?> getReturnType() {
		return cmd.getReturnType();
	}

	@Override
	public EStatus getStatus() {
		if (cmd.isDeprecated()) {
			return EStatus.DEPRECATED;
		}
		return EStatus.ACTIVE;
	}

	@Override
	public CommandType getTclCommandType() {
		String cmdName = cmd.getCommandName();
		// The name prefix is checked before the return type, so a "getItems" command that returns
		// a list is GET, not LIST.
		if (cmdName.startsWith("set")) {
			return CommandType.SET;
		} else if (cmdName.startsWith("get")) {
			return CommandType.GET;
		} else if (cmdName.startsWith("add")) {
			return CommandType.ADD;
		} else if (cmdName.startsWith("remove")) {
			return CommandType.REMOVE;
		} else if (cmd.getReturnType().isArray() || Collection.class.isAssignableFrom(cmd.getReturnType())) {
			return CommandType.LIST;
		}
		return CommandType.OTHER;
	}

	@Override
	public String getTclObject() {
		IService service = cmd.getService();
		return service != null ? service.getServiceName() : null;
	}

	@Override
	public Set<SystemConsoleThreadTCLInterpreter.CommandFlag> getCommandFlags() {
		return flags;
	}

	@Override
	public Object execute(String[] args) {
		// String arguments take the same path as execute2, including path resolution and error
		// wrapping.
		return execute2(args);
	}

	@Override
	public int getArgumentCount() {
		// Includes the path argument; a command with two parameters that is not nodeless reports
		// 3.
		return getArgumentDescriptors().size();
	}

	@Override
	public String getName() {
		// The name is the service name and the command name joined by an underscore, for example
		// service net and command ping give "net_ping". Without a service it is the bare command
		// name.
		IService service = cmd.getService();
		String commandName = cmd.getCommandName();

		if (service != null) {
			return service.getServiceName() + "_" + commandName;
		} else {
			return commandName;
		}
	}

	public String getHelpString() {
		return helpString;
	}

	public class TCLParameter implements ISimpleTclCommand.IArgumentDescriptor {

		private final ICommand.IParameter param;
		private final int executeIndex;

		public TCLParameter(ICommand.IParameter param, int executeIndex) {
			this.param = param;
			this.executeIndex = executeIndex;
		}

		@Override
		public int getDashIndex() {
			return 0;
		}

		@Override
		public String getDashName() {
			return null;
		}

		@Override
		public int getExecuteIndex() {
			return executeIndex;
		}

		@Override
		public String getName() {
			return param.getName();
		}

		@Override
		public Class<?> getType() {
			return param.getType();
		}

		@Override
		public boolean isRequired() {
			return param.isRequired();
		}

		@Override
		public boolean isTypePropertyAware() {
			return false;
		}
	}

	/**
	 * Exception carrying a message meant for the user. {@link #logMsg()} logs
	 * that message at the exception's level.
	 * 
	 */
	public static class UserMsgLogException extends Exception {

		/**
		 * Starts as SEVERE. The no-argument and cause-only constructors set OFF, so logMsg writes
		 * nothing for those.
		 */
		private Level level = Level.SEVERE;

		public UserMsgLogException() {
			level = Level.OFF;
		}

		public UserMsgLogException(String message) {
			super(message);
		}

		public UserMsgLogException(Level level, String message) {
			super(message);
			this.level = level;
		}

		public UserMsgLogException(Throwable cause) {
			super(cause);
			level = Level.OFF;
		}

		public UserMsgLogException(String message, Throwable cause) {
			super(message, cause);
		}

		public UserMsgLogException(Level level, String message, Throwable cause) {
			super(message, cause);
			this.level = level;
		}

		public void setLevel(Level level) {
			this.level = level;
		}

		public Level getLevel() {
			return level;
		}

		void logMsg() {
			// Only INFO, WARNING and SEVERE are logged; any other level, OFF included, is ignored.
			if (level == Level.INFO) {
				SystemConsole.logInfo(getLocalizedMessage());
			} else if (level == Level.WARNING) {
				SystemConsole.logWarning(getLocalizedMessage());
			} else if (level == Level.SEVERE) {
				SystemConsole.logSevere(getLocalizedMessage(), null);
			}
		}
	}


}
