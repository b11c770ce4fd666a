package com.torrazo.tcl.interpreter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;
import tcl.lang.ChannelStream;
import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * A Tcl interpreter on Jacl. Java commands are added as command profiles. Errors are reported
 * through the interpreter's logger: its TclErrorHandler turns SEVERE records into errors of the
 * running script, read back through isSuccess and getErrorString.
 */
public class SimpleTCLInterpreter implements ITclInterpreter {

	/** A Java command: execute gets the arguments that follow the command name. */
	public interface ICommandProfile {
		String getName();

		/** The number of arguments, or -1 for any number. */
		int getArgumentCount();

		Object execute(String[] args);
	}

	/**
	 * Turns SEVERE log records into errors of the interpreter; records between the handler's level
	 * and SEVERE are printed as warnings.
	 */
	public static class TclErrorHandler extends Handler {
		private final ITclInterpreter interpreter;

		public TclErrorHandler(ITclInterpreter interpreter, Level level) {
			this.interpreter = interpreter;
			setLevel(level);
		}

		@Override
		public void publish(LogRecord record) {
			if (!isLoggable(record)) {
				return;
			}
			if (record.getLevel().intValue() >= Level.SEVERE.intValue() && interpreter instanceof SimpleTCLInterpreter) {
				((SimpleTCLInterpreter) interpreter).addError(record.getMessage());
			} else {
				System.err.println("Warning: " + record.getMessage());
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}

	private static final TclObjectConverter toc = new TclObjectConverter();

	private final AlteraInterp interp;
	private final Thread interpreterThread;
	private final boolean eventQueueEnabled;
	private final Logger logger;
	private final Map<String, ICommandProfile> profiles = new LinkedHashMap<String, ICommandProfile>();
	private final List<String> errors = new ArrayList<String>();
	private String result = "";
	private boolean verboseError;
	private boolean stopOnError = true;
	private ISimpleTclCommand mostRecentSimpleTclCommand;

	public SimpleTCLInterpreter() {
		this(false);
	}

	/**
	 * The interpreter belongs to the creating thread. With the event queue, events queued from
	 * other threads run there when it calls waitAndDoOneEvent.
	 */
	public SimpleTCLInterpreter(boolean eventQueueEnabled) {
		this.eventQueueEnabled = eventQueueEnabled;
		interpreterThread = Thread.currentThread();
		interp = new AlteraInterp();
		logger = Logger.getAnonymousLogger();
		// Its own level, so a silenced root logger does not hide the script errors it records.
		logger.setLevel(Level.ALL);
		logger.setUseParentHandlers(false);
		logger.addHandler(new TclErrorHandler(this, Level.SEVERE));
	}

	public void evalScript(String script) {
		evalScript(script, true);
	}

	/**
	 * Evaluates the script; with clearErrors false, errors recorded so far stay and the new ones
	 * are added. Without stop-on-error, each complete command runs even after one fails.
	 */
	public void evalScript(String script, boolean clearErrors) {
		if (clearErrors) {
			errors.clear();
		}
		if (stopOnError) {
			evalOne(script);
		} else {
			StringBuilder command = new StringBuilder();
			for (String line : script.split("(?<=\n)")) {
				command.append(line);
				if (Interp.commandComplete(command.toString())) {
					evalOne(command.toString());
					command.setLength(0);
				}
			}
			if (command.length() > 0) {
				evalOne(command.toString());
			}
		}
	}

	private void evalOne(String script) {
		try {
			interp.eval(script, 0);
		} catch (TclException e) {
			String message;
			switch (e.getCompletionCode()) {
			case TCL.ERROR:
				message = interp.getResult().toString();
				if (verboseError) {
					try {
						message = interp.getVar("errorInfo", TCL.GLOBAL_ONLY).toString();
					} catch (TclException ignored) {
					}
				}
				break;
			case TCL.RETURN:
				message = null;
				break;
			case TCL.BREAK:
				message = "invoked \"break\" outside of a loop";
				break;
			case TCL.CONTINUE:
				message = "invoked \"continue\" outside of a loop";
				break;
			default:
				message = "command returned bad error code: " + e.getCompletionCode();
			}
			if (message != null) {
				errorF(null, "%s", message);
			}
		}
		result = interp.getResult().toString();
	}

	public String getResult() {
		return result;
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public String getErrorString() {
		return String.join("\n", errors);
	}

	/** A Tcl error repeating the end of the error just logged by the failing command is not added again. */
	public void addError(String error) {
		if (errors.isEmpty() || !errors.get(errors.size() - 1).endsWith(error.split("\n", 2)[0])) {
			errors.add(error);
		}
	}

	/** The global variable converted to type, or null (with an error) when it is not set. */
	public <T> T getVar(String variableName, Class<T> type) {
		TclObject value;
		try {
			value = interp.getVar(variableName, TCL.GLOBAL_ONLY);
		} catch (TclException e) {
			errorF("getVar", SimpleTclInterpreterMsgs.NO_VAR, variableName);
			return null;
		}
		try {
			return convertTclObject("getVar", value, type);
		} catch (TclException e) {
			errorF(null, "%s", e.getMessage());
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> T convertTclObject(String cmdName, TclObject object, Class<T> type) throws TclException {
		try {
			return (T) toc.convertTclStringToObject(object.toString(), type);
		} catch (TclObjectConverter.TclConvertException e) {
			throw new TclException(interp, cmdName + ": " + e.getMessage());
		}
	}

	public boolean setScalarVariable(String varName, String varValue) {
		try {
			interp.setVar(varName, TclString.newInstance(varValue), TCL.GLOBAL_ONLY);
			return true;
		} catch (TclException e) {
			return false;
		}
	}

	public boolean setListVariable(String varName, List<String> varValues) {
		try {
			interp.setVar(varName, TclString.newInstance(toc.convertObjectToTclString(varValues)), TCL.GLOBAL_ONLY);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void addCommandProfile(final ICommandProfile commandProfile) {
		profiles.put(commandProfile.getName(), commandProfile);
		interp.createCommand(commandProfile.getName(), new Command() {
			public void cmdProc(Interp i, TclObject[] objv) throws TclException {
				String[] args = new String[objv.length];
				for (int n = 0; n < objv.length; n++) {
					args[n] = objv[n].toString();
				}
				Object value;
				try {
					if (commandProfile instanceof ISimpleTclCommand) {
						setMostRecentSimpleTclCommand((ISimpleTclCommand) commandProfile);
						value = SimpleTclCommandHelper.executeCommand((ISimpleTclCommand) commandProfile, args,
								SimpleTCLInterpreter.this);
					} else {
						String[] rest = Arrays.copyOfRange(args, 1, args.length);
						int count = commandProfile.getArgumentCount();
						if (count >= 0 && rest.length < count) {
							rest = Arrays.copyOf(rest, count);
						}
						value = toc.convertObjectToTclString(commandProfile.execute(rest));
					}
				} catch (Exception e) {
					throw new TclException(i, e.getMessage() != null ? e.getMessage() : e.toString());
				}
				i.setResult(value == null ? "" : value.toString());
			}
		});
	}

	public void removeCommandProfile(ICommandProfile commandProfile) {
		if (profiles.remove(commandProfile.getName()) != null) {
			interp.deleteCommand(commandProfile.getName());
		}
	}

	public List<ICommandProfile> getCommandProfiles() {
		return new ArrayList<ICommandProfile>(profiles.values());
	}

	public List<String> getRegisteredCommands() {
		evalScript("info commands");
		List<String> commands = new ArrayList<String>();
		for (String name : getResult().split(" ")) {
			if (!name.isEmpty()) {
				commands.add(name);
			}
		}
		return commands;
	}

	public boolean isCommandComplete(String script) {
		return Interp.commandComplete(script);
	}

	protected void setMostRecentSimpleTclCommand(ISimpleTclCommand command) {
		mostRecentSimpleTclCommand = command;
	}

	/** Runs r on the interpreter thread: at once there, else as an event of the queue. */
	public void queueEvent(final Runnable r) {
		if (isInterpreterThread() || !eventQueueEnabled) {
			r.run();
			return;
		}
		interp.getNotifier().queueEvent(new TclEvent() {
			public int processEvent(int flags) {
				r.run();
				return 1;
			}
		}, TCL.QUEUE_TAIL);
	}

	/** Waits for one event of the queue and handles it. */
	public void waitAndDoOneEvent() {
		interp.getNotifier().doOneEvent(TCL.ALL_EVENTS);
	}

	public boolean isInterpreterThread() {
		return Thread.currentThread() == interpreterThread;
	}

	@Deprecated
	public AlteraInterp getJaclInterpreter() {
		return interp;
	}

	public Object setStdout(OutputStream outs) {
		return ChannelStream.replaceChannel(interp, new ChannelStream(outs), ChannelStream.STDOUT);
	}

	public Object setStderr(OutputStream errs) {
		return ChannelStream.replaceChannel(interp, new ChannelStream(errs), ChannelStream.STDERR);
	}

	public void setVerboseError(boolean verboseError) {
		this.verboseError = verboseError;
	}

	public boolean isVerboseError() {
		return verboseError;
	}

	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	public void dispose() {
		interp.dispose();
	}

	public Logger getLogger() {
		return logger;
	}

	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}

	/** Reports an error through the logger; fmt (a String or a message enum) is a format pattern. */
	void errorF(String cmdName, Object fmt, Object... args) {
		log(Level.SEVERE, cmdName, fmt, args);
	}

	void warningF(String cmdName, Object fmt, Object... args) {
		log(Level.WARNING, cmdName, fmt, args);
	}

	void debugF(String cmdName, Object fmt, Object... args) {
		log(Level.FINE, cmdName, fmt, args);
	}

	private void log(Level level, String cmdName, Object fmt, Object... args) {
		String message = String.format(fmt.toString(), args);
		logger.log(level, cmdName == null ? message : cmdName + ": " + message);
	}
}
