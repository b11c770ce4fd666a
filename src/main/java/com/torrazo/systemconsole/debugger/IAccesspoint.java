package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemObject;

import java.util.List;

/**
 * Common interface to deal with break- and watchpoints in the same way.
 */
public interface IAccesspoint extends ISystemObject {
	/**
	 * Returns <code>true</code> if this access point is currently enabled, <code>false</code> otherwise.
	 */
	boolean isEnabled();
	
	/**
	 * Specifies whether this breakpoint is to be implemented using hardware features of the target (if available).
	 * 
	 * @param hardware
	 *            Use a hardware implementation if it is <code>true</code>, software otherwise.
	 */
	void setHardware(boolean hardware);

	/**
	 * @return Returns <code>true</code> if this access point is implemented using hardware features of the target,
	 *         <code>false</code> otherwise.
	 */
	boolean isHardware();

	/**
	 * @return Returns the address of this breakpoint, or <code>null</code> if none was set, e.g. if the access point is
	 *         based on an expression.
	 */
	IAddress getAddress();

	/**
	 * Sets the address of the breakpoint to a new value.
	 * 
	 * @param address
	 */
	void setAddress(IAddress address);

	/**
	 * Assign this set of threads to the break hit of this breakpoint.
	 * 
	 * @param threads
	 *            A list of threads. If the given list is <code>null</code> or empty, all available threads are assigned
	 *            to this break hit.
	 */
	void setThreads(List<IThread> threads);

	/**
	 * The set of threads that are assigned to the break hit, i.e. all threads that hit this breakpoint so far. An empty
	 * list means that all threads have been hit, or the breakpoint was not hit so far.
	 * <p>
	 * If the corresponding hardware architecture only suspends a single thread when the breakpoint was hit, then this
	 * method cannot be used to determine all threads that were hit.
	 * 
	 * @return
	 */
	List<IThread> getThreads();

	/**
	 * Returns whether this breakpoint is a temporary breakpoint, which will be deleted automatically after it was hit.
	 * 
	 * @return
	 */
	boolean isTemporary();

	/**
	 * Defines how this breakpoint behaves after it was hit. If a breakpoint is marked as temporary, it is deleted after
	 * it was hit.
	 * 
	 * @param temporary
	 */
	void setTemporary(boolean temporary);
}
