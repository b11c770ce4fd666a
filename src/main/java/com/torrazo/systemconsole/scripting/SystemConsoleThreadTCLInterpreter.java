package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.NativeTCLInterpreter;
import com.torrazo.tcl.interpreter.RuntimeTclError;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.utilities.AltString;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Variant of {@link NativeTCLInterpreter} intended to be used in SystemConsole
 * that safely ensures that scripts and commands occur on their proper threads.
 */
class SystemConsoleThreadTCLInterpreter extends NativeTCLInterpreter {
	/**
	 * TCL command that additionally reports the {@link CommandFlag}s which
	 * control how it is dispatched.
	 * 
	 */
	public static interface ISimpleTclCommand2 extends ISimpleTclCommand {
		/**
		 * Returns the flags associated with this command
		 * 
		 * @return command flags
		 */
		Set<CommandFlag> getCommandFlags();
	}

	public static enum CommandFlag {
		/**
		 * Flush the system executor if necessary before executing the command.
		 */
		FLUSH_BEFORE,
		/**
		 * Execute the command on any thread. This command will not be queued
		 * with the system executor unless required by {@link #FLUSH_BEFORE}.
		 */
		ANY_THREAD,
		/**
		 * This command is unsafe and should not be allowed in an execution
		 * context where untrusted information may reach the command. Remote
		 * access is an example of identifying a source of untrusted
		 * information.
		 */
		UNSAFE
	};

	private final ISystemExecutor executor;

	/**
	 * Held in atomics so getters called on other threads see the values from the last completed
	 * evalScript.
	 */
	private final AtomicReference<String> result = new AtomicReference<>();
	private final AtomicReference<List<String>> registeredCommands = new AtomicReference<>();
	private final AtomicReference<String> errorString = new AtomicReference<>();
	private final AtomicBoolean success = new AtomicBoolean(false);

	public SystemConsoleThreadTCLInterpreter(boolean eventQueueEnabled, ISystemExecutor exec) {
		super(eventQueueEnabled, true);
		this.executor = exec;
		registeredCommands.set(new ArrayList<String>());
	}

	@Override
	public void addCommandProfile(SimpleTCLInterpreter.ICommandProfile commandProfile) {
		// Profiles that report flags are dispatched by those flags. All other profiles always go
		// through the executor.
		if (commandProfile instanceof ISimpleTclCommand2) {
			super.addCommandProfile(createFromISimpleTclCommand((ISimpleTclCommand2) commandProfile));
		} else {
			super.addCommandProfile(createFromICommandProfile(commandProfile));
		}
	}

	/**
	 * Wraps a plain command profile so that it runs on the system executor.
	 * Commands should implement {@link ISimpleTclCommand2} instead.
	 * 
	 * @see TCLCommand
	 */
	@Deprecated
	private SimpleTCLInterpreter.ICommandProfile createFromICommandProfile(final SimpleTCLInterpreter.ICommandProfile commandProfile) {
		final SimpleTCLInterpreter.ICommandProfile threadIsolatedProfile = new SimpleTCLInterpreter.ICommandProfile() {

			@Override
			public Object execute(final String[] args) {
				final SimpleFuture<Object> future = new SimpleFuture<Object>();
				final ScriptEngine engine = ScriptEngine.getCurrentScriptEngine();

				SystemTask command = new SystemTask(TaskPriority.MUTATOR) {

					@Override
					public void run() {
						ScriptEngine.setCurrentScriptEngine(engine);
						try {
							Object r = commandProfile.execute(args);
							future.set(r);
						} catch (Exception e) {
							future.setException(e);
						} finally {
							ScriptEngine.setCurrentScriptEngine(null);
						}
					}
				};
				SystemExecutor.addTaskIfNecessary(executor, command);

				try {
					return future.get();
				} catch (ExecutionException e) {
					// Only the cause's message crosses back. A cause with no message gives the
					// text "null".
					throw new RuntimeException(String.valueOf(e.getCause().getMessage()));
				} catch (InterruptedException e) {
					// Interruption restores the flag and makes the command return null, without
					// reporting an error.
					Thread.currentThread().interrupt();
					return null;
				}
			}

			@Override
			public int getArgumentCount() {
				return commandProfile.getArgumentCount();
			}

			@Override
			public String getName() {
				return commandProfile.getName();
			}

		};
		return threadIsolatedProfile;
	}

	/**
	 * Create the proper commands to ensure that the command will run on its
	 * proper thread.
	 */
	private ISimpleTclCommand createFromISimpleTclCommand(final ISimpleTclCommand2 simpleCommand) {
		final Set<CommandFlag> flags = simpleCommand.getCommandFlags();
		final boolean flushBefore = flags.contains(CommandFlag.FLUSH_BEFORE);
		final boolean anyThread = flags.contains(CommandFlag.ANY_THREAD);

		// ANY_THREAD without FLUSH_BEFORE returns the command unwrapped, so it runs on the
		// caller's thread. When FLUSH_BEFORE is set, the command is still queued as a MUTATOR task
		// even if it has ANY_THREAD.
		if (anyThread && !flushBefore) {
			return simpleCommand;
		}

		ISimpleTclCommand threadIsolatedCommand = new ISimpleTclCommand() {

			@Override
			public Object execute2(final Object[] arguments) {
				if (flushBefore) {
					try {
						// Waits up to 30 seconds for queued tasks at SUPPLEMENTOR priority. If
						// that times out, the command fails with "Filesystem is not ready" and
						// never runs.
						executor.waitForCurrentTasksToComplete(TaskPriority.SUPPLEMENTOR, 30L,
								TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// Currently it would be better to give up on this command
						return null;
					} catch (TimeoutException e) {
						throw new RuntimeException("Filesystem is not ready");
					}
				}

				final SyncInfoRequest<Object> infoRequest = new SyncInfoRequest<Object>();
				// The engine is captured on the calling thread so the task can install it wherever
				// it runs. TCLCommand.sameClient reads it to check connection ids.
				final ScriptEngine engine = ScriptEngine.getCurrentScriptEngine();

				SystemTask command = new SystemTask(TaskPriority.MUTATOR) {

					@Override
					public void run() {
						ScriptEngine.setCurrentScriptEngine(engine);
						try {
							Object r = simpleCommand.execute2(arguments);
							infoRequest.processInfo(r, null);
						} catch (Exception e) {
							infoRequest.processInfo(null, e);
						} finally {
							// The engine is cleared to null, not restored, on both success and
							// failure, so nothing carries over to the next task on that thread.
							ScriptEngine.setCurrentScriptEngine(null);
						}
					}
				};
				SystemExecutor.addTaskIfNecessary(executor, command);

				try {
					return infoRequest.getInfo();
				} catch (Exception e) {
					// Any failure from the task comes back as a RuntimeTclError that carries only
					// the message.
					throw new RuntimeTclError(e.getMessage());
				}
			}

			@Override
			public List<IArgumentDescriptor> getArgumentDescriptors() {
				return simpleCommand.getArgumentDescriptors();
			}

			@Override
			public boolean isVarargs() {
				return simpleCommand.isVarargs();
			}

			@Override
			public int getGroup() {
				return simpleCommand.getGroup();
			}

			@Override
			public Class<?> getReturnType() {
				return simpleCommand.getReturnType();
			}

			@Override
			public EStatus getStatus() {
				return simpleCommand.getStatus();
			}

			@Override
			public CommandType getTclCommandType() {
				return simpleCommand.getTclCommandType();
			}

			@Override
			public String getTclObject() {
				return simpleCommand.getTclObject();
			}

			@Override
			public Object execute(String[] args) {
				// This entry point delegates directly and bypasses the executor; only execute2 is
				// routed by the flags.
				return simpleCommand.execute(args);
			}

			@Override
			public int getArgumentCount() {
				return simpleCommand.getArgumentCount();
			}

			@Override
			public String getName() {
				return simpleCommand.getName();
			}
		};
		return threadIsolatedCommand;
	}

	@Override
	public void evalScript(final String scriptContents) {
		// The script's success, result and error are copied out before "info commands" runs,
		// because that second eval overwrites them on the base interpreter. The getters below
		// return these copies, so they describe the caller's script and not the command listing.
		super.evalScript(scriptContents);
		success.set(super.isSuccess());
		result.set(super.getResult());
		errorString.set(super.getErrorString());
		super.evalScript("info commands");
		String commandsString = super.getResult();
		List<String> s = new ArrayList<>();
		if (!AltString.isBlank(commandsString)) {
			// A blank listing leaves an empty list. Each eval publishes a new list, so lists
			// returned by earlier calls keep their old contents.
			Collections.addAll(s, commandsString.split(" "));
		}
		registeredCommands.set(s);
	}

	@Override
	public boolean isSuccess() {
		return success.get();
	}

	@Override
	public String getResult() {
		return result.get();
	}

	@Override
	public List<String> getRegisteredCommands() {
		return registeredCommands.get();
	}

	@Override
	public String getErrorString() {
		return errorString.get();
	}

	@Override
	public Object setStdout(final OutputStream outs) {
		// The stream is swapped later, when the queued event runs, and this method returns null
		// straight away.
		queueEvent(new Runnable() {

			@Override
			public void run() {
				SystemConsoleThreadTCLInterpreter.super.setStdout(outs);
			}
		});
		return null;
	}

	@Override
	public Object setStderr(final OutputStream outs) {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				SystemConsoleThreadTCLInterpreter.super.setStderr(outs);
			}
		});
		return null;
	}
}
