package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IInfoRequest;

/**
 * A watchpoint suspends the debugger as soon as a specific event occurs, which is either the read event, the write
 * event, or both. Similar to breakpoints, we can have hardware and software watchpoints.
 */
public interface IWatchpoint extends IAccesspoint {
    /**
     * The kinds of memory access a watchpoint reacts to.
     * 
     */
    public enum AccessType {
	/**
	 * Sets watchpoint on read access of a memory location if it is used in a binary program.
	 */
	READ,

	/**
	 * Sets watchpoint on write access of a memory location it is assigned a value in a program.
	 */
	WRITE,

	/**
	 * Sets watchpoint on both read and write accesses.
	 */
	READWRITE
    }

    /**
     * Unlike the breakpoint version, this takes an info request. It throws when the change cannot
     * be applied to the target.
     */
    void setEnabled(boolean enabled, IInfoRequest<IWatchpoint> request) throws Exception;

    /**
     * @return Returns the type of this watchpoint.
     */
    AccessType getAccessType();

    /**
     * READWRITE reacts to both kinds of access, so READ and WRITE each cover only one.
     */
    void setAccessType(AccessType accessType);

    /**
     * @return Returns the number of expressions this watchpoint monitors, or <code>-1</code> if this method was not
     *         supported by the underlying implementation.
     */
    int getSize();

    /**
     * This is the counterpart to getSize, which reports -1 where size is unsupported.
     */
    void setSize(int size);

    /**
     * Returns the expression this watchpoint operates on. To get the actual breakpoint instruction in the code use
     * {@link IWatchpoint#getAddress()}.
     * 
     * @return Returns the expression string that defines where this watchpoint is placed.
     */
    String getExpression();

    /**
     * Sets the expression this watchpoint operates on.
     * 
     * @param expression
     */
    void setExpression(String expression);
}
