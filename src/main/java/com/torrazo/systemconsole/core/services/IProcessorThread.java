package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;

import java.util.List;
import java.util.concurrent.Future;

/**
 * A reference to a single thread that can be controlled on the processor.
 */
public interface IProcessorThread extends IChannel
{
	/**
	 * Returns the 0-based thread number for this thread.
	 */
	public int getThreadNumber();

	public IMasterChannel getAssociatedDataMasterChannel();

	/**
	 * Causes the processor to enter debug mode.  This should be called when making
	 * debug requests.
	 * @return A future to allow the original opperation to wait until it finishes.
	 * @throws Exception If an error occurred queueing this execution.
	 */
	public Future<Void> enterDebugMode() throws Exception;

	/**
	 * Causes the processor to leave debug mode.  This should be called after finishing debug
	 * requests.
	 * @return A future to allow the original opperation to wait until it finishes.
	 * @throws Exception If an error occurred queueing this execution.
	 */
	public Future<Void> leaveDebugMode() throws Exception;

	/**
	 * Returns true if the processor is in debug mode.
	 * @return A future to allow the original opperation to wait until it finishes.
	 */
	public Future<Boolean> inDebugMode();

	/**
	 * Causes the processor to advance by a single instruction.
	 * @return A future to allow the original opperation to wait until it finishes.
	 * @throws Exception If an error occurred queueing this execution.
	 */
	public Future<Void> singleStep() throws Exception;

	/**
	 * Returns the register set for this processor.
	 */
	public List<IRegister> getRegisters();

	/**
	 * Returns the PC register on the CPU.
	 */
	public IRegister getProgramCounter();
	public IRegister getStackPointer();

	/**
	 * Returns the reset address as an IAddress.  This may trigger
	 * a query.  If the reset address is unknown, null is returned.
	 */
	public IAddress getResetAddress();

	/**
	 * Returns the exception address as an IAddress.  This may trigger
	 * a query.  If the exception address is unknown, null is returned.
	 */
	public IAddress getExceptionAddress();

	/**
	 * An enumeration of the possible reasons the processor might have
	 * stopped.
	 */
	public static enum StopReason {
		/**
		 * Each constant below is a reason reported in WhyStopped.type by getStopReason.
		 */
		STOP_USER,        //The user requested a halt.
		STOP_BREAK,       //A breakpoint was reached.
		STOP_SEMIHOSTING, //The processor stopped due to a semihosting requrest.
		STOP_WATCH,       //A memory watchpoint was reached.
		STOP_RWATCH,      //A memory read watchpoint was reached.
		STOP_AWATCH,      //A memory access watchpoint was reached.
		STOP_HWBREAK,     //A hardware breakpoint was reached.
		STOP_SINGLESTEP,  //A single-step was completed.
		STOP_INTERCEPT,
		STOP_FINISHED,
		STOP_NONE,        //The outstanding type is to reply with no error and no message.
		RUNNING,
	}

	/**
	 * An immutable pair of the stop reason and an address. The fields are public and final, and
	 * there are no accessors.
	 */
	public static class WhyStopped {
		public final StopReason type;
		public final IAddress address;

		/**
		 * Neither argument is checked, so either may be null.
		 */
		public WhyStopped(StopReason type, IAddress address) {
			this.type = type;
			this.address = address;
		}
	}

	/**
	 * Gives information about messages coming from the core.
	 */
	public WhyStopped getStopReason() throws Exception;


	/**
	 * Registered listeners are told when this thread stops or starts.
	 */
	public void addProcessorListener(IProcessorListener listener);
	public void removeProcessorListener(IProcessorListener listener);

	/**
	 * Each callback receives the thread whose run state changed, so one listener can serve several
	 * threads.
	 */
	public interface IProcessorListener {
		public void stopped(IProcessorThread thread);
		public void started(IProcessorThread thread);
	}
}
