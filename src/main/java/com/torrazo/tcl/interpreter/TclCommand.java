package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltString;
import com.torrazo.utilities.StringResource;

import java.util.ArrayList;
import java.util.List;

/**
 * This provides a basic implementation to a {@link ISimpleTclCommand}. This class is less
 * syntactically verbose than the interface, so it takes care of some basic rules and definitions,
 * like which group this command belongs to, and the return type.
 */
public abstract class TclCommand implements ISimpleTclCommand {

	/** Contains the argument descriptors that are registered with this command */
	private ArrayList<ISimpleTclCommand.IArgumentDescriptor> descriptors;
	/** The status of this command */
	private ISimpleTclCommand.EStatus status;
	/** The type of this command */
	private ISimpleTclCommand.CommandType type;
	/** The name of the command (i.e. create_clock) */
	private String name;
	/** Used to calculate the argument index when adding arguments */
	private int index;

	/**
	 * These fields are used to format the error message for a wrong number of arguments in
	 * execute2(Object[]).
	 *
	 */
	enum Strings {
		/** Format of the wrong number of arguments error */
		FORMAT,

		/** Helper for {@link Strings#FORMAT} */
		IS,

		/** Helper for {@link Strings#FORMAT} */
		ARE,

		/** Helper for {@link Strings#FORMAT} */
		ARGUMENT,

		/** Helper for {@link Strings#FORMAT} */
		ARGUMENTS;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			return StringResource.getString(this);
		}
	}

	/**
	 * Creates the TCL command for the following parameters
	 * 
	 * @param name
	 *            the name of the command (i.e. create_clock)
	 * @param status
	 *            the status
	 * @param type
	 *            the type of tcl object
	 */
	public TclCommand(final String name, final EStatus status, final CommandType type) {
		// init() runs last, after descriptors and index exist. It runs before subclass field
		// initializers, so init must not depend on subclass instance fields.
		this.name = name;
		this.status = status;
		this.type = type;
		descriptors = new ArrayList<IArgumentDescriptor>();
		index = 0;
		init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#execute2(java.lang.Object[])
	 */
	@Override
	public Object execute2(final Object[] arguments) {
		// Checks the count before lists are flattened. The minimum is the number of required
		// descriptors, the maximum the total. A List counts as one argument but may expand to
		// several strings.
		final int argCount = arguments.length;
		final int maxNumberOfArguments = getArgumentDescriptors().size();
		int minNumberOfArguments = 0;

		for (final IArgumentDescriptor d : getArgumentDescriptors()) {
			if (d.isRequired()) {
				minNumberOfArguments++;
			}
		}

		if (argCount < minNumberOfArguments || argCount > maxNumberOfArguments) {
			final String commandName = getName();
			final String errorString = String.format(Strings.FORMAT.toString(),
					commandName,
					argCount,
					AltString.plural(argCount, Strings.ARGUMENT.toString(), Strings.ARGUMENTS.toString()),
					minNumberOfArguments,
					AltString.plural(minNumberOfArguments, Strings.IS.toString(), Strings.ARE.toString()));
			throw new RuntimeException(errorString);
		}
		final ArrayList<String> stringifiedArguments = new ArrayList<String>();
		for (int i = 0; i < arguments.length; i++) {
			final Object argument = arguments[i];
			if (argument instanceof List<?>) {
				final List<?> list = (List<?>) argument;
				for (final Object innerArgument : list) {
					stringifiedArguments.add(innerArgument.toString());
				}
			} else if (argument == null) {
				stringifiedArguments.add(null);
			} else {
				String thisArg = argument.toString();
				// Only the first argument loses one leading "{" and one trailing "}": "{a b}"
				// becomes "a b" and "{x" becomes "x". Later arguments and list elements are left
				// as given.
				if (i == 0) {
					thisArg = thisArg.replaceAll("^\\{|\\}$", "");
				}
				stringifiedArguments.add(thisArg);
			}
		}
		return execute(stringifiedArguments.toArray(new String[stringifiedArguments.size()]));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getArgumentDescriptors()
	 */
	@Override
	public List<IArgumentDescriptor> getArgumentDescriptors() {
		// Returns a copy, so callers cannot change the registered descriptors.
		return new ArrayList<IArgumentDescriptor>(descriptors);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#isVarargs()
	 */
	@Override
	public boolean isVarargs() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getGroup()
	 */
	@Override
	public int getGroup() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getReturnType()
	 */
	@Override
	public Class<?> getReturnType() {
		return Object.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getStatus()
	 */
	@Override
	public EStatus getStatus() {
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getTclCommandType()
	 */
	@Override
	public CommandType getTclCommandType() {
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getTclObject()
	 */
	@Override
	public String getTclObject() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getArgumentCount()
	 */
	@Override
	public int getArgumentCount() {
		// Counts only required arguments, not the total.
		int required = 0;
		for (final IArgumentDescriptor d : descriptors) {
			if (d.isRequired()) {
				required++;
			}
		}
		return required;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Contains the implementation of the TCL command
	 * 
	 * @param args
	 *            arguments to this command
	 */
	@Override
	public abstract Object execute(final String[] args);

	/**
	 * This is called at the end of the constructor. Contains your implementation of how the
	 * arguments work for this function.
	 * 
	 * @see #addArgument(String, Class, boolean)
	 */
	public abstract void init();

	/**
	 * Adds a required argument to this command
	 * 
	 * @param argName
	 *            name of the argument
	 * @param argType
	 *            type of the argument
	 * @see #addArgument(String, Class, boolean)
	 */
	protected void addArgument(final String argName, final Class<?> argType) {
		addArgument(argName, argType, true);
	}

	/**
	 * Adds an argument to the command.
	 * 
	 * @param argName
	 *            name of the argument
	 * @param argType
	 *            type of the argument
	 * @param required
	 *            whether this is required
	 */
	protected void addArgument(final String argName, final Class<?> argType, final boolean required) {
		// Execute indexes follow the order of addArgument calls, starting at 0.
		descriptors.add(new ArgumentDescriptor(argName, argType, index, required));
		index++;
	}

	/**
	 * Contains argument metadata about a TCL command
	 *
	 */
	private static class ArgumentDescriptor implements IArgumentDescriptor {
		private int index;
		private String argName;
		private Class<?> argType;
		private boolean required;
		
		ArgumentDescriptor(final String argName, final Class<?> argType, final int index,final boolean required) {
			this.argName = argName;
			this.argType = argType;
			this.index = index;
			this.required = required;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getDashIndex()
		 */
		@Override
		public int getDashIndex() {
			// These descriptors never have dash names, so every argument is positional.
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getDashName()
		 */
		@Override
		public String getDashName() {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getExecuteIndex()
		 */
		@Override
		public int getExecuteIndex() {
			return index;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getName()
		 */
		@Override
		public String getName() {
			return argName;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getType()
		 */
		@Override
		public Class<?> getType() {
			return argType;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#isRequired()
		 */
		@Override
		public boolean isRequired() {
			return required;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#isTypePropertyAware()
		 */
		@Override
		public boolean isTypePropertyAware() {
			return false;
		}
	}
}
