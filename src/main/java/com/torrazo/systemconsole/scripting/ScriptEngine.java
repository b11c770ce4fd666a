package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.internal.ServiceBroker;
import com.torrazo.tcl.interpreter.ITclInterpreter;
import com.torrazo.tcl.interpreter.InterpreterInstantiator;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.tcl.ui.ITclScriptEngine;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;
import com.torrazo.version.AlteraVersion;

import java.io.File;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ScriptEngine implements Runnable, ITclScriptEngine {
	public static final String intro = ShellStrings.INTRO.toString();
	public static final String copyright = MessageFormat.format(ShellStrings.COPYRIGHT.toString(), AlteraVersion.getAlteraVersion(),
			AlteraVersion.YEAR);
	private static final String RC_FILE_NAME = "system_console_rc.tcl";

	private InterpreterInstantiator instantiator;
	private ITclInterpreter interpreter;
	private final ISystemConsole sysc;
	private final boolean safe;
	private final CountDownLatch startLatch = new CountDownLatch(1);
	private final EngineCommands engineCommands;
	private final String connId;
	private TclExtensionRegistry registry;
	// Collects command node additions and removals from the virtual filesystem
	private final CommandManager.CommandListener commandListener;
	private final Map<ICommand, TCLCommand> iCommandMap = new HashMap<ICommand, TCLCommand>();
	private ServiceBroker serviceBroker;

	// Pending alias changes to apply to the safe slave before the next script runs
	private final List<String> commandChanges = new LinkedList<String>();

	private static final ThreadLocal<ScriptEngine> currentEngine = new ThreadLocal<ScriptEngine>();

	/**
	 * Public constructor. Creates a local ScriptEngine and installs it on the given node.
	 * 
	 * @param scriptArguments
	 *            The arguments to pass into the scripting environment.
	 * @param enableTclEventQueue
	 *            If true, the tclevent is enabled; if false, then it's disabled
	 */
	public ScriptEngine(ISystemNode node, List<String> scriptArguments, boolean enableTclEventQueue) {
		this(node.getInterface(ISystemConsole.class, IInterfaceContext.Route.ROOT), false, 0, scriptArguments, enableTclEventQueue ? "Tcl Event Queue" : null);
		node.putInterface(ScriptEngine.class, this);
	}

	/**
	 * Public constructor
	 * 
	 * @param sysc
	 *            The ISystemConsole associated with this script engine
	 * @param safe
	 *            A boolean indicating that scripts should be run in a safe slave interpreter
	 * @param remoteId
	 *            The id used to build the connection name; 0 means local.
	 * @param scriptArguments
	 *            The arguments to pass into the scripting environment.
	 * @param tclThreadName
	 *            If non-null, the tclevent is enabled.
	 */
	public ScriptEngine(ISystemConsole sysc, boolean safe, int remoteId, List<String> scriptArguments, String tclThreadName) {
		this.sysc = sysc;
		this.safe = safe;

		Utility.assertRunningInEventThread(this.sysc);

		instantiator = new InterpreterInstantiator() {

			@Override
			protected SimpleTCLInterpreter newInterpreter(boolean eventQueueEnabled) {
				SystemConsoleThreadTCLInterpreter interp = new SystemConsoleThreadTCLInterpreter(eventQueueEnabled, sysc);
				currentEngine.set(ScriptEngine.this);
				return interp;
			}
		};

		boolean eventQueueEnabled = tclThreadName != null;
		interpreter = instantiator.createInstance(eventQueueEnabled, scriptArguments, Logger.getLogger("com.torrazo.debug.core"),
				tclThreadName);

		connId = getConnectionName(remoteId);
		registry = TclExtensionRegistry.createRegistry(this.sysc);
		engineCommands = registry.getEngineCommands();
		ISystemFilesystem fs = this.sysc.getVirtualFilesystem();
		commandListener = CommandManager.newCommandListener(fs);
		serviceBroker = new ServiceBroker(this.sysc, registry, safe, connId);

		// replace any existing tcl error handler with one for this interpreter
		Handler existingHandler = null;
		for (Handler h : interpreter.getLogger().getHandlers()) {
			if (h instanceof SimpleTCLInterpreter.TclErrorHandler) {
				existingHandler = h;
			}
		}
		if (existingHandler != null) {
			interpreter.getLogger().removeHandler(existingHandler);
		}
		interpreter.getLogger().addHandler(new SimpleTCLInterpreter.TclErrorHandler(interpreter, Level.WARNING));

		Runnable setupEvent = new Runnable() {
			@Override
			public void run() {
				setupProjectDirEnvironment(sysc);
				if (!ScriptEngine.this.safe) {
					setupAutoPath(sysc);
					populateEnvironment();
				} else {
					createSafeSlave();
				}
				runInternalStartupScript();
			}
		};
		interpreter.queueEvent(setupEvent);
		configureLogger(sysc);
	}

	/**
	 * Returns the connection name for the given id: "local" for 0, otherwise "remote" followed by the id.
	 */
	public static String getConnectionName(int id) {
		String connectName = id == 0 ? "local" : String.format("remote%d", id);
		return connectName;
	}

	public void run() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				interpreter.evalScript("puts {" + copyright + "}");
				interpreter.evalScript("puts {" + intro + "}");
				sourceSystemConsoleRCFile();
			}
		};
		interpreter.queueEvent(r);
	}

	@Deprecated
	public ITclInterpreter getInterpreter() {
		return interpreter;
	}

	public String getConnId() {
		return connId;
	}

	public void addLocalCommands(final List<ICommand> cmds) {
		Runnable r = new Runnable() {
			public void run() {
				addCommandsSafe(cmds);
			}
		};
		interpreter.queueEvent(r);
	}

	private void addCommandProfile(TCLCommand commandProfile) {
		if(interpreter == null)
			return;
		
		interpreter.addCommandProfile(commandProfile);

		if (safe && !isCommandUnsafe(commandProfile)) {
			// Only commands not marked unsafe are aliased into the safe slave.
			synchronized (commandChanges) {
				String name = commandProfile.getName();
				String safeName = (name.charAt(0) != '_') ? name : name.substring(1);
				commandChanges.add(String.format("set aliases(%s) [$slave alias %s %s]\n", name, safeName, name));
			}
		}
	}

	private boolean isCommandUnsafe(SystemConsoleThreadTCLInterpreter.ISimpleTclCommand2 commandProfile) {
		return commandProfile.getCommandFlags().contains(SystemConsoleThreadTCLInterpreter.CommandFlag.UNSAFE);
	}

	private void removeCommandProfile(TCLCommand commandProfile) {
		interpreter.removeCommandProfile(commandProfile);
		if (safe) {
			synchronized (commandChanges) {
				String name = commandProfile.getName();
				commandChanges.add(String.format("catch { $slave alias $aliases(%s) {} }\n", name));
			}
		}
	}

	public void setChannel(String channel, final OutputStream stream) {
		final boolean stdout = "stdout".equals(channel);
		if (!stdout && !"stderr".equals(channel)) {
			throw new IllegalArgumentException("Unknown channel " + channel);
		}

		Runnable r = new Runnable() {
			public void run() {
				if (stdout) {
					interpreter.setStdout(stream);
				} else {
					interpreter.setStderr(stream);
				}
				if (safe) {
					String script = String.format("interp share {} %s $slave\r\n", channel);
					interpreter.evalScript(script);
				}
			}
		};
		interpreter.queueEvent(r);
	}

	TclExtensionRegistry getTclExtensionRegistry() {
		return registry;
	}

	public ServiceBroker getServiceBroker() {
		return serviceBroker;
	}

	public void setCommandSet(ICommandSet theCommandSet) {
		engineCommands.setCommandSet(theCommandSet);
	}

	void addHelpString(String commandName, String helpString) {
		if (commandName == null || helpString == null) {
			return;
		}
		engineCommands.addHelp(commandName, helpString);
	}

	void removeHelpString(String commandName) {
		if (commandName == null) {
			return;
		}
		engineCommands.removeHelp(commandName);
	}

	/**
	 * Queues a script for execution in the TCL thread once the engine is ready.
	 */
	public Future<String> executeScript(String scriptContents) {
		return executeScript(scriptContents, null);
	}

	/**
	 * Execute a TCL script in the TCL thread once the engine is ready. A {@link ScriptMonitor} is notified when the script starts
	 * and ends.
	 * 
	 */
	public Future<String> executeScript(String scriptContents, ScriptMonitor monitor) {
		try {
			startLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new SimpleFuture<String>();
		}
		return doExecuteScript(scriptContents, monitor);
	}

	private Future<String> doExecuteScript(final String originalScript, final ScriptMonitor monitor) {
		final SimpleFuture<String> result = new SimpleFuture<String>();

		Runnable r = new Runnable() {
			public void run() {
				String script = originalScript;
				updateCommands();
				if (safe) {
					// Wrap the script to run in a safe interpreter
					String safeScript = TclUtilities.makeSafeForBraces(originalScript);
					String evalArgument;
					if (safeScript != null) {
						evalArgument = "{\n" + safeScript + "\n}";
					} else {
						// Fall back to passing the script as a single backslash-quoted word
						evalArgument = quoteTclWord(originalScript);
					}
					// Apply the pending alias changes to the slave, then evaluate the script inside it.
					StringBuilder sb = new StringBuilder(evalArgument.length() + 50);

					synchronized (commandChanges) {
						for (String command : commandChanges) {
							sb.append(command);
						}
						commandChanges.clear();
					}
					sb.append("interp eval $slave ");
					sb.append(evalArgument);
					sb.append("\n");
					script = sb.toString();
				}

				// Set the thread local variable, run the script, restore it:
				ScriptEngine prevEngine = currentEngine.get();
				currentEngine.set(ScriptEngine.this);
				if (monitor != null) {
					monitor.startScript();
				}
				ITclInterpreter interpreterToUse = interpreter;
				interpreterToUse.evalScript(script);
				if (monitor != null)
					monitor.endScript();
				currentEngine.set(prevEngine);
				if (!interpreterToUse.isSuccess()) {
					result.setException(new Exception(interpreterToUse.getErrorString()));
				} else {
					result.set(interpreterToUse.getResult());
				}
			}
		};
		interpreter.queueEvent(r);
		return result;
	}

	private static String quoteTclWord(String s) {
		if (s.isEmpty()) {
			return "{}";
		}
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			case '\u000b': sb.append("\\v"); break;
			case '\\': case '{': case '}': case '[': case ']': case '$': case '"': case ';': case ' ': case '#':
				sb.append('\\').append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void updateCommands() {
		List<CommandManager.CommandAction> actions = commandListener.getPendingActions();
		for (CommandManager.CommandAction action : actions) {
			if (action.isAdd()) {
				addCommandNodes(action.getNodes());
			} else {
				removeCommandsSafe(action.getNodes());
			}
		}
	}

	/**
	 * Adds the commands of the given system nodes that provide an {@link ICommand}.
	 */
	private void addCommandNodes(List<ISystemNode> finalAdded) {
		List<ICommand> cmds = new ArrayList<ICommand>();
		for (ISystemNode n : finalAdded) {
			ICommand c = n.getInterface(ICommand.class);
			if (c != null) {
				cmds.add(c);
			}
		}
		addCommandsSafe(cmds);
	}

	private void addCommandsSafe(List<ICommand> cmds) {
		ISystemFilesystem fs = sysc.getVirtualFilesystem();
		for (ICommand c : cmds) {
			TCLCommand tclCmd = new TCLCommand(c, fs);
			addCommandProfile(tclCmd);
			addHelpString(tclCmd.getName(), tclCmd.getHelpString());
			iCommandMap.put(c, tclCmd);
		}
	}

	private void removeCommandsSafe(List<ISystemNode> removed) {
		for (ISystemNode n : removed) {
			ICommand c = n.getInterface(ICommand.class);
			if (c != null) {
				TCLCommand tclCmd = iCommandMap.get(c);
				if (tclCmd != null) {
					removeCommandProfile(tclCmd);
					removeHelpString(tclCmd.getName());
				}
				iCommandMap.remove(c);
			}
		}
	}

	/**
	 * Monitor that allows the client of ScriptEngine to know when the execution of a script starts and ends. The event is fired in the
	 * TCL thread.
	 * 
	 */
	public static class ScriptMonitor {
		public void startScript() {
		}

		public void endScript() {
		}
	}

	public static ScriptEngine getCurrentScriptEngine() {
		return currentEngine.get();
	}

	/**
	 * Marks this engine as the current script engine for the calling thread.
	 */
	public void markAsEngineForTestThread() {
		currentEngine.set(this);
	}

	protected static void setCurrentScriptEngine(ScriptEngine e) {
		currentEngine.set(e);
	}

	private void logErrorIfFailedToSource(File rcFile, boolean missingIsError) {
		if(rcFile == null)
			return;
		
		if (!rcFile.exists()) {
			String msg = "The script doesn't exist: " + rcFile.getAbsolutePath();
			if(missingIsError)
				SystemConsole.logSevere(msg, null);
			else SystemConsole.logWarning(msg + ". You can customize System Console by creating one.");
			return;
		}
		if (!sourceAnRCFile(rcFile)) {
			SystemConsole.logSevere("Failed to run the script: " + rcFile.getAbsolutePath(), null);
		}
	}

	private void sourceSystemConsoleRCFile() {
		logErrorIfFailedToSource(createInstallRCFilePath(), true);
		logErrorIfFailedToSource(createUserRCFilePath(), false);
		logErrorIfFailedToSource(createCommandLineRCFilePath(), true);
		scriptEngineReady();
	}

	public void scriptEngineReady() {
		startLatch.countDown();
	}

	private File createInstallRCFilePath() {
		String quartusRootDir = System.getenv("QUARTUS_ROOTDIR");
		if (quartusRootDir == null)
			return new File("/dev/null");
		File rcFile = new File(new File(quartusRootDir).getAbsolutePath() + File.separator + "sopc_builder" + File.separator
				+ "system_console_macros" + File.separator + RC_FILE_NAME);
		return rcFile;
	}

	private File createUserRCFilePath() {
		String homeDir = Utility.getHomeDir();
		File rcFile = new File(homeDir + File.separator + "system_console" + File.separator + RC_FILE_NAME);
		return rcFile;
	}

	private File createCommandLineRCFilePath() {
		SystemConsoleArguments args = new SystemConsoleArguments(sysc);
		String path = args.getInitialConfigPath();
		
		if(path != null)
			return new File(path);
		
		return null;
	}

	/**
	 * Reads the contents of the script file pointed to by the "rcFile" parameter and executes it.
	 * 
	 * @param rcFile
	 *            The file containing the System Console script to run
	 * @return A boolean indicating if the file existed and was run, or false if either the file didn't exist or the contained script
	 *         didn't execute successfully
	 */
	protected boolean sourceAnRCFile(java.io.File rcFile) {
		if (rcFile != null && rcFile.exists() && !rcFile.isDirectory()) {
			SystemConsole.logInfo("Executing startup script " + rcFile.getAbsolutePath());
			String script = AltFile.readFile(rcFile);
			try {
				if (script == null) {
					return false;
				}
				doExecuteScript(script, null).get();
				return true;
			} catch (Exception e) {
				StringBuilder report = new StringBuilder();
				report.append("puts \"Sourced System Console RC file at :\"\r\n");
				report.append("puts \"  " + rcFile.getAbsolutePath() + "\"\r\n");
				report.append("puts \"but the script contained an error.\"\r\n");
				report.append("puts {  Error String: " + interpreter.getResult() + "}\r\n");
				doExecuteScript(report.toString(), null);
				return false;
			}
		}
		return false;
	}

	/**
	 * Use this to configure all the loggers in the system. Is called automatically by the constructor.
	 * 
	 * @param model
	 *            The ISystemConsole used to find the logger nodes and the arguments node.
	 */
	protected void configureLogger(ISystemConsole model) {
		Collection<ISystemNode> loggerNodes = model.getVirtualFilesystem().findDescendantsByType(null, Logger.class);
		String[] commandArgs = model.getVirtualFilesystem().getRoot().getInterface(String[].class);
		SystemConsoleArguments args = new SystemConsoleArguments(commandArgs);

		// setup the logger
		ISystemNode loggerNode = null;
		if (!args.isDesktop()) {
			for (ISystemNode n : loggerNodes) {
				loggerNode = n;
				Logger logger = loggerNode.getInterface(Logger.class);
				if (logger != null) {
					TCLLoggerHandler tclHandler = new TCLLoggerHandler();
					logger.addHandler(tclHandler);
				}
			}
		}
	}

	private void populateEnvironment() {
		StringBuilder script = new StringBuilder();
		script.append("global env\n");
		for (String key : System.getenv().keySet()) {
			String value = System.getenv(key);
			String setEnvVariable = "set env(" + key + ") {" + value + "}\n";
			script.append(setEnvVariable);
		}

		interpreter.evalScript(script.toString());
	}

	private void runInternalStartupScript() {
		String script = AltFile.readResource(ScriptEngine.class, "syscon_startup.tcl");
		if (safe) {
			script = "interp eval $slave {" + script + " }";
		}
		interpreter.evalScript(script);
	}

	private void createSafeSlave() {
		StringBuilder script = new StringBuilder();
		script.append("set slave [interp create -safe slave]\r\n");
		script.append("array set aliases {}\r\n");

		interpreter.evalScript(script.toString());
	}

	private void setupAutoPath(ISystemConsole model) {
		String[] commandArgs = model.getVirtualFilesystem().getRoot().getInterface(String[].class);
		SystemConsoleArguments args = new SystemConsoleArguments(commandArgs);
		String quartusRootdir = System.getenv("QUARTUS_ROOTDIR");
		String setEnvVariable = "global auto_path;" + "lappend auto_path [ file join {" + quartusRootdir
				+ "} sopc_builder system_console lib ];";
		if (!AltString.isBlank((args.getProjectDir()))) {
			setEnvVariable += "lappend auto_path [ file join {" + args.getProjectDir() + "} system_console lib ];";
		}
		interpreter.evalScript(setEnvVariable);
	}

	private void setupProjectDirEnvironment(ISystemConsole model) {
		String[] commandArgs = model.getVirtualFilesystem().getRoot().getInterface(String[].class);
		SystemConsoleArguments args = new SystemConsoleArguments(commandArgs);

		if (!AltString.isBlank((args.getProjectDir()))) {
			String setEnvVariable = "set env(PROJECT_DIR) {" + args.getProjectDir() + "}";
			interpreter.evalScript(setEnvVariable);
		}
	}

	/**
	 * Shutdown the services of this {@link com.torrazo.systemconsole.scripting.ScriptEngine} . After calling this method, this object
	 * will become unusable.
	 */
	public void dispose() {
		serviceBroker.closeAllChannels();
		instantiator.setDisposeInterp(true);
	}

	public class TCLLoggerHandler extends Handler {
		public void close() throws SecurityException {
		}

		public void flush() {
		}

		public void publish(LogRecord record) {
			// Only warnings and above are echoed to the Tcl stderr channel.
			if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
				Formatter formatter = new SimpleFormatter();
				String msg = formatter.format(record);
				interpreter.evalScript("puts stderr {" + msg + "}");
			}
		}
	}
}
