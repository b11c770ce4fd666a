package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemObject;

import java.util.List;

/**
 * An architecture thread.
 */
public interface IThread extends ISystemObject {
    /**
     * Minimal set of events to which thread can listen.
     * 
     */
    public interface IThreadListener {
	/**
	 * Notification on starting threads.
	 * 
	 * @param thread
	 */
	void started(IThread thread);

	/**
	 * Notification on stopping threads.
	 * 
	 * @param thread
	 */
	void stopped(IThread thread);
    }

    /**
     * Types of execution supported.
     * 
     */
    public enum ExecutionType {
	/**
	 * Each mode is passed to resume and isEnabled. A mode can be enabled on its own even while
	 * others are not, so check isEnabled with the same value before calling resume. Resume throws
	 * if the thread is already running or could not be resumed, and suspend throws if it is
	 * already suspended. Callers must therefore track the state through isSuspended or the thread
	 * listeners rather than calling resume or suspend blindly.
	 */
	CONTINUE, STEP_OUT, STEP_IN, STEP_OVER, STEP_INSTRUCTION_IN, STEP_INSTRUCTION_OVER
    }

    /**
     * Return the unique id of the thread/process. This ID is unique per {@link IDebugger} and can be used only for
     * debug api related use cases.
     * 
     * @return the thread id.
     */
    int getID();

    /**
     * @return the stack of the thread
     */
    IStack getStack();

    /**
     * @return Returns a list of registers for the current stack frame of this thread.
     */
    List<IRegister> getRegisters();

    /**
     * @return Returns true if the thread can be resumed with {@link #resume(ExecutionType)}, which is the case if the
     *         thread is currently suspended, or if the corresponding execution mode is enabled, false otherwise.
     */
    boolean isEnabled(ExecutionType execution);

    /**
     * Resumes execution of this thread.
     * 
     * @throws Exception
     *             If the thread could not be resumed, or if the thread is actually already running.
     */
    void resume(ExecutionType execution) throws Exception;

    /**
     * Suspends execution of this thread.
     * 
     * @throws Exception
     *             If the thread could not be suspended, or if the thread is actually already suspended.
     */
    void suspend() throws Exception;

    /**
     * @return Returns true if the thread is currently suspended, false otherwise.
     */
    boolean isSuspended();

    /**
     * @return Returns the program counter register of this thread.
     */
    IAddress getProgramCounter();

    /**
     * @return Returns the target of this thread.
     */
    ITarget getTarget();

    /**
     * Adds a new thread listener.
     * 
     * @param threadEventListener
     *            The listener to add.
     */
    void addThreadListener(IThreadListener threadEventListener);

    /**
     * Removes a thread listener.
     * 
     * @param threadEventListener
     *            The listener to remove.
     */
    void removeThreadListener(IThreadListener threadEventListener);
}
