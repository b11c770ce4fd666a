package com.torrazo.tcl.interpreter;

import java.util.List;

/**
 * As an ICommandProfile, a command of this type can be passed to
 * ITclInterpreter.addCommandProfile.
 */
public interface ISimpleTclCommand
		extends SimpleTCLInterpreter.ICommandProfile
{
	public enum CommandType
	{
		SET,
		GET,
		ADD,
		REMOVE,
		LIST,
		OTHER
	}

	public enum EStatus
	{
		PREVIEW,
		ACTIVE,
		DEPRECATED
	}

	public interface IArgumentDescriptor
	{

		public abstract String getName();

		public abstract Class<?> getType();

		/*
		 * true if the argument is boolean or something which
		 * has restricted values (like a list). In general,
		 * this hint tells callers that they can reasonably
		 * expect that the value they specify must match one
		 * of the specified enumerated values (unlike other 
		 * types like string which are truly open to anything).
		 */
		public abstract boolean isTypePropertyAware();

		public abstract boolean isRequired();

		public abstract String getDashName();

		/*
		 * Returns the index where this dash option should be found.
		 * This is strictly for knowing legal name values and does not
		 * guarantee anything about what "position" it should be in. 
		 * 
		 * For entire sections (like lists) it will return the index
		 * of the dashName. For the actual name, it will return the
		 * index+1.
		 */
		public abstract int getDashIndex();

		/*
		 * Returns the position in the execute argument array
		 * where this argument must be provided when the 
		 * getExecuteArguments method is called. This is not the
		 * same index as the dash index when varargs is true.
		 * When varargs is off, the indices will be the same. And
		 * when varargs is on, then these indices should be used.
		 */
		public abstract int getExecuteIndex();
	}

	/*
	 * Returns the arguments in specification order.
	 * 
	 */
	public abstract List<ISimpleTclCommand.IArgumentDescriptor> getArgumentDescriptors();

	/**
	 * When false, each descriptor's execute index equals its dash index. When true, only
	 * getExecuteIndex gives an argument's slot in the execute argument array.
	 */
	public abstract boolean isVarargs();

	//Returns the return type of the command (null == none)
	public abstract Class<?> getReturnType();

	public abstract int getGroup();

	public abstract String getTclObject();

	public abstract ISimpleTclCommand.CommandType getTclCommandType();

	public abstract EStatus getStatus();

	/**
	 * A more object-oriented approach to TCL than just passing around
	 * strings. Objects will be translated according to the type of
	 * argument descriptor they correspond to.
	 * 
	 * @param args arguments to be passed
	 * @return result of the actual command 
	 */
	public abstract Object execute2(Object[] args);
}
