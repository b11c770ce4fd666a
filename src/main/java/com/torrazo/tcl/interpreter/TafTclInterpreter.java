/*
 * Turns a TafDocument into interpreter commands. The constructor walks each package, builds one
 * helper object per package by loading its named class reflectively, and registers a command
 * profile under each command's TCL name and under each alias, all sharing that helper. Each
 * profile resolves a helper method taking one String per option, and execute invokes it with the
 * raw argument strings before calling runAfterCommand. After registration, initCommandHelp builds
 * one help text per command, wrapped to 70 columns with option descriptions aligned at column 24.
 * Helper-creation and method-lookup failures end in a RuntimeException thrown by error.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.tcl.interpreter.taf.TafCommand;
import com.torrazo.tcl.interpreter.taf.TafDocument;
import com.torrazo.tcl.interpreter.taf.TafMessage;
import com.torrazo.tcl.interpreter.taf.TafOption;
import com.torrazo.tcl.interpreter.taf.TafPackage;
import com.torrazo.utilities.AltString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * 
 * This class is a reflective helper tool for using TAF within the SimpleTCLInterpreter.
 * 
 */
public class TafTclInterpreter extends SimpleTCLInterpreter {

	private TafDocument doc;
	/**
	 * Keyed by TCL command name only, in document order; aliases and commands without help text
	 * have no entry.
	 */
	private Map<String, String> commandUsageMap;

	/**
	 * Creates a TAF interpreter.
	 * 
	 * @param doc
	 *            the TAF document
	 */
	public TafTclInterpreter(final TafDocument doc) {
		this.doc = doc;
		// One helper is created per package and passed to every profile of that package. If a
		// package names no helper class, its profiles resolve no method, so executing them fails
		// with NO_METHOD_FOR_COMMAND.
		for (final TafPackage pack : this.doc.getPackages()) {
			final Object helper = createHelper(pack);
			for (final TafCommand command : pack.getCommands()) {
				ICommandProfile profile = new TafCommandProfile(command.getTclCommandName(), command, helper);
				addCommandProfile(profile);
				for (final String alias : command.getAliases()) {
					profile = new TafCommandProfile(alias, command, helper);
					addCommandProfile(profile);
				}
			}
		}
		// Reads the same doc as the loop above, so doc must already be assigned.
		initCommandHelp();
	}

	private void initCommandHelp() {
		commandUsageMap = new LinkedHashMap<String, String>();
		for (final TafPackage pack : doc.getPackages()) {
			for (final TafCommand tafCommand : pack.getCommands()) {
				final StringBuffer sBuffer = new StringBuffer();
				final String commandName = tafCommand.getTclCommandName();
				final String usageText = getCommandUsage(tafCommand);
				final String tafHelp = tafCommand.getHelpText();
				// A command without help text gets no entry at all, not even its usage line, so
				// getCommandUsage returns null for it.
				if (tafHelp == null) { // No help for this command is available
					continue;
				}
				final String helpText = "Description: " + tafHelp;

				/*
				 * Print the usage text and the help text to the string buffer, wrapped so that
				 * there are no more than 70 characters in a line.
				 */
				final int kMaxWidth = 70;
				sBuffer.append("Command: ");
				sBuffer.append(commandName);
				sBuffer.append("\n");
				sBuffer.append("\n");
				addWrappedLines(sBuffer, usageText, kMaxWidth);
				sBuffer.append("\n");
				addWrappedLines(sBuffer, helpText, kMaxWidth);
				sBuffer.append("\n");

				/*
				 * Now print the optional and required arguments for this command
				 */
				final Map<String, TafOption> optionalMap = new TreeMap<String, TafOption>();
				final Map<String, TafOption> requiredMap = new TreeMap<String, TafOption>();
				final Map<String, TafOption> positionalMap = new LinkedHashMap<String, TafOption>();
				for (final TafOption tafOption : tafCommand.getOptions()) {
					if (tafOption.isNamed()) {
						final String optionName = tafOption.getOptionName();
						if (!tafOption.isOptional()){
							requiredMap.put(optionName, tafOption);
						}
						else{
							optionalMap.put(optionName, tafOption);
						}
					} else {
						final String optionName = tafOption.getId();
						positionalMap.put(optionName, tafOption);
					}
				}
				if (positionalMap.size() > 0){
					sBuffer.append("Positional Arguments:\n");
					sBuffer.append("\n");
					addTafOptionHelp(sBuffer, positionalMap);
				}
				if (requiredMap.size() > 0) {
					sBuffer.append("Required Arguments:\n");
					sBuffer.append("\n");
					addTafOptionHelp(sBuffer, requiredMap);
				}
				if (optionalMap.size() > 0) {
					sBuffer.append("Optional Arguments:\n");
					sBuffer.append("\n");
					addTafOptionHelp(sBuffer, optionalMap);
				}
				commandUsageMap.put(commandName, sBuffer.toString());
			}
		}
	}

	/**
	 * Named options print as "--name " followed by the default-value placeholder; positional
	 * options print only the placeholder.
	 */
	private void addTafOptionHelp(StringBuffer sBuffer, Map<String, TafOption> map) {
		for (final TafOption tafOption : map.values()) {
			String optionName = "";
			if (tafOption.isNamed()) {
				optionName = tafOption.getOptionName();
				if (tafOption.isNamed()) {
					optionName = "--" + optionName;
				}
				optionName = optionName + " ";
			}
			optionName += getDefaultValueString(tafOption);
			final String description = tafOption.getDescription();
			addOptionDescriptionLines(sBuffer, optionName, description);
			sBuffer.append("\n");
		}
	}

	/**
	 * Splits on isOptional alone, so positional options count as required too. Only required
	 * options are spelled out; optional ones collapse into one "[<options>]". Example: required
	 * named port with ONE_ARG default 80 plus any optional option gives "Usage: cmd  --port <80>
	 * [<options>]", with the double space coming from the leading space in " --".
	 */
	private String getCommandUsage(TafCommand tafCommand) {
		String usageStr = "Usage: " + tafCommand.getTclCommandName() + " ";
		final Map<String, TafOption> requiredMap = new LinkedHashMap<String, TafOption>();
		final Map<String, TafOption> optionalMap = new LinkedHashMap<String, TafOption>();
		for (final TafOption tafOption : tafCommand.getOptions()) {
			final String optionName;
			if (tafOption.isNamed()) {
				optionName = tafOption.getOptionName();
			} else {
				optionName = tafOption.getId();
			}
			if (!tafOption.isOptional()) {
				requiredMap.put(optionName, tafOption);
			} else {
				optionalMap.put(optionName, tafOption);
			}
		}

		for (final TafOption tafOption : requiredMap.values()) {
			String optionName = "";
			if (tafOption.isNamed()) {
				optionName = tafOption.getOptionName(); // the option name
				optionName = " --" + optionName; // prepend a --
			}
			optionName = optionName + " " + getDefaultValueString(tafOption); // append
																				// the
																				// default
																				// value
			usageStr += optionName;
		}
		
		if (optionalMap.size() > 0) {
			usageStr += " [<options>]";
		}

		return usageStr;
	}

	/**
	 * Turns a default value into angle-bracket placeholders. A null default, a NO_ARG option, or a
	 * "none" default (any case) yields an empty string. For MULT_ARG, "a b" becomes "<a> <b> "
	 * with a trailing space.
	 */
	private String getDefaultValueString(TafOption tafOption) {
		String defaultValue = tafOption.getDefaultValue();
		if (defaultValue == null) {
			return "";
		}
		if (tafOption.getArgType() == TafOption.TafOptionArgumentType.NO_ARG) {
			return "";
		}
		if (tafOption.getArgType() == TafOption.TafOptionArgumentType.INT_ARG
				|| tafOption.getArgType() == TafOption.TafOptionArgumentType.UINT_ARG
				|| tafOption.getArgType() == TafOption.TafOptionArgumentType.ONE_ARG) {
			if (defaultValue.equalsIgnoreCase("none")) {
				return "";
			}
			return "<" + defaultValue + ">";
		} else if (tafOption.getArgType() == TafOption.TafOptionArgumentType.MULT_ARG) {
			if (defaultValue.equalsIgnoreCase("none")) {
				return "";
			}
			final StringTokenizer st = new StringTokenizer(defaultValue);
			String optionValues = "";
			while (st.hasMoreTokens()) {
				final String word = st.nextToken();
				optionValues += "<" + word + "> ";
			}
			return optionValues;
		} else {
			return null;
		}
	}

	/**
	 * Wraps the description into a 46-column field (70 minus the 24-column tab). A name of 24 or
	 * more characters pushes the first description line right: for a 30-character name, the first
	 * line is padded to 31 and gets an overlap of 6, so its budget shrinks to 40. If the
	 * description has no words, nothing is appended, not even the option name.
	 */
	private void addOptionDescriptionLines(StringBuffer sBuffer, String optionName, String description) {
		final int kMaxWidth = 70;
		final int kTabWidth = 24;
		final int optionNameLength = optionName.length();

		int firstLineOverlap = 0; // normally no overlap, so lines are on same
									// tab size
		if (optionName.length() >= kTabWidth) {
			firstLineOverlap = optionNameLength - kTabWidth;
		}

		// Convert the description line to a list of one or more lines
		// depending on line length
		final List<String> descLines = convertLineSingleToMulti(firstLineOverlap, description, kMaxWidth
				- kTabWidth);

		/*
		 * Print the optionName and the first description line. The first
		 * description line may require slightly different tab sizes depending
		 * on whether or not it is too long.
		 */
		if (descLines.size() > 0) {
			int firstLineTabWidth = kTabWidth;
			if (optionNameLength >= kTabWidth) {
				firstLineTabWidth = optionName.length() + 1;
			}
			// Left-justifies the name in the pad width and prints the wrapped line after it.
			String format = "%1$-" + firstLineTabWidth + "s" + "%2$-1s\n";
			String optionEntry = String.format(format, optionName, descLines.get(0));
			sBuffer.append(optionEntry);

			/*
			 * Add any subsequent lines for this description.
			 */
			format = "%1$-" + kTabWidth + "s" + "%2$-1s\n";
			for (int i = 1; i < descLines.size(); i++) {
				optionEntry = String.format(format, "", descLines.get(i));
				sBuffer.append(optionEntry);
			}
		}
	}

	/**
	 * Each wrapped line ends with a newline; a null text adds nothing.
	 */
	private void addWrappedLines(StringBuffer sBuffer, String helpStr, int width) {
		if (helpStr == null) {
			return;
		}
		final List<String> descLines = convertLineSingleToMulti(0, helpStr, width);
		for (int i = 0; i < descLines.size(); i++) {
			sBuffer.append(descLines.get(i));
			sBuffer.append("\n");
		}
	}

	/**
	 * Greedy word wrap that counts only word lengths, not the spaces between words. With width 10,
	 * "abc defgh ij" sums 3, 8, then 10, so it stays one 12-character line. firstLineOverlap
	 * applies only to the first line, because the count is reset to the new word's length on every
	 * break.
	 */
	private List<String> convertLineSingleToMulti(int firstLineOverlap, String description, int maxLineWidth) {
		final List<String> descLines = new LinkedList<String>();

		/*
		 * Break the description up into words
		 */
		final StringTokenizer st = new StringTokenizer(description);
		int currentLength = firstLineOverlap;
		String line = null;
		while (st.hasMoreTokens()) {
			final String word = st.nextToken();
			currentLength += word.length();
			if (currentLength <= maxLineWidth) {
				if (line == null) {
					line = word;
				} else {
					line += " " + word;
				}
			} else {
				if (line != null) {
					descLines.add(line);
				}
				// A single word longer than maxLineWidth still goes on a line of its own; it is
				// never split.
				line = word;
				currentLength = word.length();
			}
		}
		if ((line != null) && (line.length() > 0)) {
			descLines.add(line);
		}
		return descLines;
	}

	/**
	 * Returns the usage string for the command.
	 * 
	 * @param methodName
	 *            the method name for the command
	 * @return the usage for the command
	 */
	public String getCommandUsage(String methodName) {
		// Returns null for aliases and for commands that had no help text.
		return commandUsageMap.get(methodName);
	}

	/**
	 * Returns null when the package names no helper class. Otherwise it loads the class with this
	 * interpreter's class loader, builds it with the no-argument constructor, and only then calls
	 * initHelper. Load or instantiation failures go through error, which throws and aborts the
	 * constructor.
	 */
	private Object createHelper(TafPackage pack) {
		Object helper = null;
		final String className = pack.getHelperClassName();
		if (className == null) {
			return null;
		}
		Class<?> helperClass = null;
		try {
			helperClass = getClass().getClassLoader().loadClass(className);
			helper = helperClass.newInstance();
			initHelper(helper, pack);
		} catch (final ClassNotFoundException e) {
			String format = TafTclInterpreterStrings.ERROR_CREATING_HELPER_CLASS.toString();
			final String message = MessageFormat.format(format, className, e.getCause());
			error(message);
		} catch (final InstantiationException e) {
			String format = TafTclInterpreterStrings.ERROR_CREATING_HELPER_CLASS.toString();
			final String message = MessageFormat.format(format, className, e.getCause());
			error(message);
		} catch (final IllegalAccessException e) {
			String format = TafTclInterpreterStrings.ERROR_CREATING_HELPER_CLASS.toString();
			final String message = MessageFormat.format(format, className, e.getCause());
			error(message);
		}
		return helper;
	}
	
	/**
	 * Always throws, so code following a call to it does not run.
	 */
	void error(String message) {
		throw new RuntimeException(message);
	}

	void helperMethodError(final Exception e, final String commandName, final String methodName) {
		String format = TafTclInterpreterStrings.ERROR_WITH_HELPER_METHOD.toString();
		final String message = MessageFormat.format(format, commandName, methodName, e.getLocalizedMessage());
		error(message);
	}

	/**
	 * Called only after the helper was instantiated successfully.
	 */
	protected void initHelper(Object helper, TafPackage pack) {
		// By default, do nothing. Override this method to init the helper class.
	}

	/**
	 * Returns the TAF message associated with the specified identifier.
	 * <p>
	 * This is used to look up TAF messages.
	 * 
	 * @param id
	 *            the message id
	 * @return the message
	 */
	protected TafMessage getMessage(String id) {
		// The base returns null for every id; subclasses override this to look messages up.
		return null;
	}

	/**
	 * One profile per registered name (command name or alias); the helper method is resolved once,
	 * at construction.
	 */
	private class TafCommandProfile implements ICommandProfile {
		private String name;
		private TafCommand command;
		private Method method;
		private Object helper;

		public TafCommandProfile(String name, TafCommand command, Object helper) {
			this.command = command;
			this.helper = helper;
			this.name = name;
			String methodName = command.getMethodName();
			// The helper method must declare exactly one String parameter per TAF option, in that
			// order.
			Class<?>[] argClasses = new Class[this.command.getOptions().size()];
			for (int i = 0; i < argClasses.length; i++) {
				argClasses[i] = String.class;
			}
			method = getHelperClassMethod(methodName, argClasses);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getArgumentCount() {
			return command.getOptions().size();
		}

		@Override
		public Object execute(String[] args) {
			Object result = null;
			if (method != null) {
				try {
					// Every invocation is logged at info level before the helper runs.
					final String commandString = command.getTclCommandName() + " " + AltString.join(args, " ");
					getLogger().info(commandString);
					// The cast makes args the full argument list rather than a single argument.
					result = method.invoke(helper, (Object[]) args);
				} catch (final IllegalArgumentException e) {
					helperMethodError(e, getName(), method.getName());
				} catch (final IllegalAccessException e) {
					helperMethodError(e, getName(), method.getName());
				} catch (final InvocationTargetException e) {
					// Runtime exceptions from the helper are rethrown unchanged and checked ones
					// wrapped. Either way runAfterCommand is skipped.
					if (e.getTargetException() instanceof RuntimeException) {
						throw (RuntimeException) e.getTargetException();
					}

					final Throwable cause = e.getCause();
					if (cause != null) {
						throw new RuntimeException(cause);
					} else {
						helperMethodError(e, getName(), method.getName());
					}
				}
			} else {
				String format = TafTclInterpreterStrings.NO_METHOD_FOR_COMMAND.toString();
				final String message = MessageFormat.format(format, getName());
				error(message);
			}
			// Reached only after a successful invoke, since every failure path above throws.
			// Exceptions from the hook are swallowed so they cannot replace the result.
			try {
				runAfterCommand();
			} catch (final Exception ignored) {

			}
			return result;
		}

		/**
		 * Reflectively gets the pointer to the helper method that the command will run
		 * 
		 * @param methodName
		 *            the name of the helper method
		 * @param parameterTypes
		 *            the parameters
		 * @return the method
		 */
		private Method getHelperClassMethod(final String methodName, final Class<?>[] parameterTypes) {
			// A null or empty method name, or a missing helper, leaves the profile without a
			// method; that is reported only when it is executed.
			if ((methodName != null) && (methodName.length() != 0)) {
				if (helper == null) {
					// the command is registered, but no helper object exists
					return null;
				}
				Method m = null;
				try {
					// getDeclaredMethod finds only methods declared on the helper's own class, not
					// inherited ones.
					m = helper.getClass().getDeclaredMethod(methodName, parameterTypes);
				} catch (final SecurityException e) {
					helperMethodError(e, command.getTclCommandName(), methodName);
				} catch (final NoSuchMethodException e) {
					helperMethodError(e, command.getTclCommandName(), methodName);
				}
				return m;
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return "Taf Command: " + command.getTclCommandName() + ": " + command.getMethodName() + "()";
		}
	}

	/**
	 * Returns the TAF document used to define the TCL commands.
	 * 
	 * @return the document
	 */
	public TafDocument getTafDocument() {
		return doc;
	}
	
	/**
	 * Hook run after each successful command; the base does nothing.
	 */
	protected void runAfterCommand() {
		// subclasses can override this method to do work after each command is
		// executed
	}
}
