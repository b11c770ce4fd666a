package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.AltString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that creates the definition of a TCL command through reflection. You create the
 * class and method, then this will define everything through reflection.
 */
public class SimpleTclReflectiveHelper {
	/**
	 * Builds a command with one descriptor per parameter of method, in declaration order.
	 * argumentNames needs at least as many entries as the method has parameters, or the loop fails
	 * on a missing name; extra names are ignored. The first requiredArgs parameters are marked
	 * required, so 0 makes all optional and any value at or above the parameter count makes all
	 * required.
	 */
	public static ReflectiveSimpleTclCommand createISimpleTclCommand(final Logger logger,
			final String tclName, final Object o, final Method method,
			final int requiredArgs, final String... argumentNames) {
		final ReflectiveSimpleTclCommand stc = new ReflectiveSimpleTclCommand();
		stc.setName(tclName);
		stc.setLogger(logger);
		stc.setObject(o);
		stc.setMethod(method);
		final Class<?>[] argumentTypes = method.getParameterTypes();
		final Class<?> returnType = method.getReturnType();

		// if the final arguments are defined as (IPropertyEnum,Object), then the arguments are property
		// aware. The IPropertyEnum will be a type, and the Java object will be the value of the property.
		// example -port abc -port abc.a
		final boolean propertyAware = argumentTypes.length >= 2
				&& ReflectiveTclInterpreter.IPropertyEnum.class.isAssignableFrom(argumentTypes[argumentTypes.length - 2])
				&& Object.class.equals(argumentTypes[argumentTypes.length - 1]);

		stc.setReturnType(returnType);
		for (int i = 0; i < argumentTypes.length; i++) {
			final boolean isRequired = i < requiredArgs;
			final ArgumentDescriptor ad = new ArgumentDescriptor();
			ad.setName(argumentNames[i]);
			ad.setType(argumentTypes[i]);
			// Only the trailing Object parameter is flagged, not the IPropertyEnum before it. For
			// (String, IPropertyEnum, Object) only index 2 is property aware.
			ad.setTypePropertyAware(propertyAware && i == (argumentTypes.length - 1));
			ad.setRequired(isRequired);
			// The execute index equals the declaration position, so descriptor order is the order
			// of the arguments passed to invoke.
			ad.setExecuteIndex(i);
			stc.addArgumentDescriptor(ad);
		}

		return stc;
	}

	public static final class ReflectiveSimpleTclCommand implements ISimpleTclCommand {
		private List<IArgumentDescriptor> argumentDescriptors;
		private Class<?> returnType;
		private EStatus status;
		private int group;
		private String name;
		private Logger logger;
		private Object object;
		private Method method;
		String tclObject;
		ISimpleTclCommand.CommandType tclCommandType;

		@Override
		public String getTclObject() {
			return tclObject;
		}

		public void setTclObject(String tclObject) {
			this.tclObject = tclObject;
		}

		@Override
		public CommandType getTclCommandType() {
			return tclCommandType;
		}

		public void setTclCommandType(CommandType tclCommandType) {
			this.tclCommandType = tclCommandType;
		}

		private boolean logCommand = false;

		public void setMethod(final Method method) {
			this.method = method;
		}
		public Method getMethod() {
			return method;
		}

		public void setObject(final Object object) {
			this.object = object;
		}

		public Object getObject() {
			return object;
		}

		public void setLogCommand(final boolean logCommand) {
			this.logCommand = logCommand;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#execute2(java.lang.Object[])
		 */
		@Override
		public Object execute2(Object[] arguments) {
			Object result = null;
			try {
				if (logCommand) {
					final String commandString = name + " " + AltString.join(" ", arguments);
					logger.info(commandString);
				}
				// Failures are logged, not thrown, except RuntimeTclError, and leave result null.
				// A null return can therefore mean a void or null-returning method, or a failed
				// call.
				result = method.invoke(object, arguments);
			} catch (final InvocationTargetException e) {
				final Throwable cause = e.getCause();
				// Unwrapped and rethrown so the target's Tcl error reaches the caller rather than
				// being logged here.
				if (cause instanceof RuntimeTclError) {
					throw (RuntimeTclError) cause;
				}

				// Falls back to the wrapper's message when there is no cause or the cause has no
				// message.
				String message = cause != null ? cause.getLocalizedMessage() : null;
				if (message == null) {
					message = e.getLocalizedMessage();
				}
				final String argsAsString = AltString.join(" ", arguments);
				logger.log(Level.SEVERE, name + " " + argsAsString + ": " + message);
			} catch (final Exception e) {
				logger.log(Level.SEVERE, name + ": " + e.getLocalizedMessage());
			}

			return result;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getArgumentCount()
		 */
		@Override
		public int getArgumentCount() {
			return -1;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#execute(java.lang.String[])
		 */
		@Override
		public Object execute(String[] args) {
			// The String[] is used directly as the invoke argument array, so each string becomes
			// one parameter. This only matches methods whose parameters all accept String.
			return execute2(args);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getArgumentDescriptors()
		 */
		@Override
		public List<IArgumentDescriptor> getArgumentDescriptors() {
			ensureArgumentDescriptors();
			return argumentDescriptors;
		}

		public void setArgumentDescriptors(final List<IArgumentDescriptor> argumentDescriptors) {
			this.argumentDescriptors = argumentDescriptors;
		}

		/**
		 * Adds an argument descriptor
		 *
		 * @param argumentDescriptor
		 *            the descriptor
		 */
		public void addArgumentDescriptor(final IArgumentDescriptor argumentDescriptor) {
			ensureArgumentDescriptors();
			argumentDescriptors.add(argumentDescriptor);
		}

		/**
		 * Created lazily so descriptors can be added without a setter call, and a list set to null
		 * is replaced on next access.
		 */
		private void ensureArgumentDescriptors() {
			if (argumentDescriptors == null) {
				argumentDescriptors = new ArrayList<IArgumentDescriptor>();
			}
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
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getName()
		 */
		@Override
		public String getName() {
			return name;
		}

		/**
		 * Sets the name
		 * 
		 * @param name
		 *            the name
		 */
		public void setName(final String name) {
			this.name = name;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand#getReturnType()
		 */
		@Override
		public Class<?> getReturnType() {
			return returnType;
		}

		/**
		 * Sets the return type
		 * 
		 * @param returnType
		 *            the type
		 */
		public void setReturnType(final Class<?> returnType) {
			this.returnType = returnType;
		}

		@Override
		public String toString() {
			String s = getName() + "\n";
			// Needs a method to have been set.
			s += "invokes: " + method.getName() + "\n";
			s += "arguments: \n";
			for (final IArgumentDescriptor iad : getArgumentDescriptors()) {
				s += "  " + iad.getName() + " " + iad.getType().getSimpleName() + "\n";
			}
			return s;
		}

		public void setLogger(final Logger logger) {
			this.logger = logger;
		}

		@Override
		public EStatus getStatus() {
			// A null status reads as ACTIVE, and that default is then stored.
			if(status == null){
				status = EStatus.ACTIVE;
			}
			return status;
		}

		public void setStatus(EStatus status) {
			this.status = status;
		}

		public void setGroup(int group) {
			this.group = group;
		}

		@Override
		public int getGroup() {
			return group;
		}
	}

	/**
	 * createISimpleTclCommand never sets dashName or dashIndex, so they stay null and 0.
	 */
	private static class ArgumentDescriptor implements ISimpleTclCommand.IArgumentDescriptor {
		private String name;
		private Class<?> type;
		private boolean typePropertyAware;
		private boolean required;
		private String dashName;
		private int dashIndex;
		private int executeIndex;

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getDashIndex()
		 */
		@Override
		public int getDashIndex() {
			return dashIndex;
		}

		/**
		 * Sets the dash index
		 * 
		 * @param dashIndex
		 *            the index
		 */
		public void setDashIndex(final int dashIndex) {
			this.dashIndex = dashIndex;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getDashName()
		 */
		@Override
		public String getDashName() {
			return dashName;
		}

		/**
		 * Sets the dash name
		 * 
		 * @param dashName
		 *            the name
		 */
		public void setDashName(final String dashName) {
			this.dashName = dashName;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getExecuteIndex()
		 */
		@Override
		public int getExecuteIndex() {
			return executeIndex;
		}

		/**
		 * Sets the execute index
		 * 
		 * @param index
		 *            the index
		 */
		public void setExecuteIndex(final int index) {
			executeIndex = index;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getName()
		 */
		@Override
		public String getName() {
			return name;
		}

		/**
		 * Sets the name
		 * 
		 * @param name
		 *            the name
		 */
		public void setName(final String name) {
			this.name = name;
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

		/**
		 * Specifies whether the argument is required
		 * 
		 * @param required
		 *            {@code true} if required
		 */
		public void setRequired(final boolean required) {
			this.required = required;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#getType()
		 */
		@Override
		public Class<?> getType() {
			return type;
		}

		/**
		 * Sets the type.
		 * 
		 * @param type
		 *            the type
		 */
		public void setType(final Class<?> type) {
			this.type = type;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.torrazo.tcl.interpreter.ISimpleTclCommand.IArgumentDescriptor#isTypePropertyAware()
		 */
		@Override
		public boolean isTypePropertyAware() {
			return typePropertyAware;
		}

		/**
		 * Sets whether type is property aware
		 * 
		 * @param propertyAware
		 *            {@code true} if property aware
		 */
		public void setTypePropertyAware(final boolean propertyAware) {
			typePropertyAware = propertyAware;
		}

	}

	public static void doNothing() {
	}
}
