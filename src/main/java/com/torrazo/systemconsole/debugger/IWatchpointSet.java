package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.debugger.IObservableList;

/**
 * Represents a set of {@link IWatchpoint}. This set is observable, so you can easilly react upon changes of it's
 * content.
 */
public interface IWatchpointSet extends IObservableList<IWatchpoint> {
    /**
     * Creates a watchpoint of any type. Initially, this watchpoint is neither bound to an address nor to any source
     * code, and it is in enabled state. To define where the breakpoint should be located, set a corresponding property
     * of the returned breakpoint object, i.e. call {@link IWatchpoint#setAddress(IAddress)} or
     * {@link IWatchpoint#setExpression(String)}.
     * 
     * @return Returns the created watchpoint.
     */
    IWatchpoint addWatchpoint();

    /**
     * Adds a watchpoint at a specific memory location (instruction). The breakpoint is turned on and ready to use.
     * 
     * @param type
     * @param address
     *            The location where the breakpoint should be placed.
     * @param length
     * @return Returns the created watchpoint.
     */
    IWatchpoint addWatchpointAtAddress(IWatchpoint.AccessType type, IAddress address, int length);

    /**
     * Adds a watchpoint to a program expression. The watchpoint is turned on and ready to use.
     * 
     * @param type
     * @param expression
     * @return Returns the created watchpoint.
     */
    IWatchpoint addWatchpointAtExpression(IWatchpoint.AccessType type, String expression);

    /**
     * Removes a watchpoint from the service.
     * 
     * @param watchpoint
     */
    void removeWatchpoint(IWatchpoint watchpoint);
}
