package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * This class provides support for a "master channel" that is associated with threads such as
 * in a processor.
 */
public interface IProcessorChannel extends IMasterChannel
{

	/**
	 * Gets a list of threads on this processor.
	 */
	public List<IProcessorThread> getThreads();

	/**
	 * Stops the entire processor (all threads).
	 * @return A future to allow the original opperation to wait until it finishes.
	 * @throws Exception If an error occurred queueing this execution.
	 */
	public Future<Void> haltProcessor() throws Exception;

	public boolean isResetSupported();

	/**
	 * Resets the processor.
	 * @return A future to allow the original opperation to wait until it finishes.
	 * @throws Exception If an error occurred queueing this execution.
	 */
	public Future<Void> reset(boolean peripherals, boolean processor) throws Exception;

	/**
	 * Returns the number of hardware breakpoints that can be set.
	 */
	public int getHardwareBreakCount();

	/**
	 * Returns the number of hardware watch points that can be set.
	 */
	public int getHardwareWatchCount();

	/**
	 * Adds a breakpoint at the given location.
	 */
	public Future<Void> addBreakpoint(Breakpoint breakpoint) throws Exception;

	/**
	 * Removes a breakpoint at the given location (if one is present).
	 */
	public Future<Void> removeBreakpoint(Breakpoint breakpoint) throws Exception;

	/**
	 * Like the other operations, this returns a future for the queued work.
	 */
	public Future<Void> removeAllBreakpoints() throws Exception;

	/**
	 * Returns whether a breakpoint is set at that location of not.
	 */
	public boolean isBreakpointPresent(Breakpoint breakpoint);

	public Future<Void> addWatchpoint(Watchpoint breakpoint) throws Exception;
	public Future<Void> removeWatchpoint(Watchpoint breakpoint) throws Exception;

	/**
	 * Entities of parameter registers.
	 */
	public static enum ParameterRegisterType {
		RETURN_LSB, RETURN_MSB, REGISTER_ARG1, REGISTER_ARG2,
		REGISTER_ARG3, REGISTER_ARG4
	}

	public IRegister getParameterRegister(ParameterRegisterType type) throws Exception;

	/**
	 * Each breakpoint carries exactly one of these; see getFlags.
	 */
	public static enum BreakpointType {
		SOFTWARE,
		HARDWARE
	}

	/**
	 * NONE is what the two-argument Breakpoint constructor uses.
	 */
	public static enum BreakpointSize {
		NONE,
		FOUR_BYTE,
		TWO_BYTE
	}

	/**
	 * ACCESS is never returned by Watchpoint.getFlags; it appears there as READ plus WRITE.
	 */
	public static enum WatchpointType {
		READ, WRITE, ACCESS
	}

	/**
	 * Queued like the other operations; an exception means the request could not be queued.
	 */
	public Future<Void> setSemihostingEnable(boolean enable) throws Exception;



	/**
	 * This class defines a location where the processor should break.
	 */
	public static class Breakpoint {

		private final BreakpointType type;
		private final IAddress address;
		private final BreakpointSize size;

		/**
		 * No argument is checked for null.
		 */
		public Breakpoint(BreakpointType type, IAddress address, BreakpointSize size) {
			this.type = type;
			this.address = address;
			this.size = size;
		}
		/**
		 * The size defaults to NONE when it is not given.
		 */
		public Breakpoint(BreakpointType type, IAddress address) {
			this.type = type;
			this.address = address;
			this.size = BreakpointSize.NONE;
		}

		/**
		 * Always returns a set holding exactly the one type.
		 */
		public Set<BreakpointType> getFlags() {
			return EnumSet.of(type);
		}
		public IAddress getAddress() {
			return address;
		}
		public BreakpointSize getSize() {
			return size;
		}
	}

	public static class Watchpoint {

		private final WatchpointType type;
		private final IAddress address;
		private final int length;

		/**
		 * The length is stored as given, without a range check.
		 */
		public Watchpoint(WatchpointType type, IAddress address, int length) {
			this.type = type;
			this.address = address;
			this.length = length;
		}

		/**
		 * ACCESS expands to both READ and WRITE, so callers can test each direction on its own.
		 * Any other type yields a set holding only itself.
		 */
		public Set<WatchpointType> getFlags() {
			if(type == WatchpointType.ACCESS) {
				return EnumSet.of(WatchpointType.READ, WatchpointType.WRITE);
			}
			else {
				return EnumSet.of(type);
			}
		}

		public IAddress getAddress() {
			return address;
		}

		public int getLength() {
			return length;
		}
	}
}
