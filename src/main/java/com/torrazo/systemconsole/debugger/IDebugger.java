package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.core.services.IProcessor;

import java.util.Collection;

/**
 * Handles debug operations. One or more {@link ITarget} are managed by the Debugger.<br/>
 * A typical way to add a {@link ITarget} to the Debugger is to use {@link ITestbench#getProcessors()} to retrieve the
 * processors of the system, and choose one. The chosen {@link IProcessor} can be added through
 * {@link #addTarget(IProcessor)} which creates the {@link ITarget} for this {@link IProcessor}.
 * <p>
 * Create a {@link IDebugger} via {@link IMakerService}, typically through {@link ISystemPlugin}.
 *
 */
public interface IDebugger extends ISystemObject {
    /**
     * A listener on the Debugger.
     */
    public interface IDebugListener {
	/**
	 * A {@link ITarget} is added to the Debugger.
	 * 
	 * @param target
	 *            {@link ITarget} added.
	 */
	void targetAdded(ITarget target);

	/**
	 * A {@link ITarget} is removed from the Debugger.
	 * 
	 * @param target
	 *            {@link ITarget} removed.
	 */
	void targetRemoved(ITarget target);
    }

    /**
     * Add a {@link IProcessor} to the Debugger. A corresponding {@link ITarget} is then added.
     * 
     * @param processor
     *            {@link IProcessor} to add.
     * @return Return the corresponding {@link ITarget} for this {@link IProcessor}. <code>null</code> if
     *         <code>processor</code> is <code>null</code> or if <code>processor</code> is already added.
     * @throws Exception
     *             if {@link IProcessor} is not connected.
     */
    ITarget addTarget(IProcessor processor) throws Exception;

    /**
     * Remove a {@link ITarget} from the Debugger.
     * 
     * @param target
     *            {@link ITarget} to remove.
     */
    void removeTarget(ITarget target);

    /**
     * Return the {@link ITarget}s of the Debugger.
     * 
     * @return An unmodifiable and non-null collection of targets.
     */
    Collection<ITarget> getTargets();

    /**
     * Add a {@link IDebugListener} to be notified of the changes in the Debugger.
     * 
     * @param listener
     *            {@link IDebugListener} to add.
     */
    void addDebugListener(IDebugListener listener);

    /**
     * Remove the {@link IDebugListener}.
     * 
     * @param listener
     *            {@link IDebugListener} to remove.
     */
    void removeDebugListener(IDebugListener listener);
}
