package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.debugger.IObservableList;

/**
 * Represents a debugger's breakpoint service. It also provides ways to place breakpoints at file locations, at function
 * locations, and at a specific address. The method {@link #addBreakpoint()} provides an easy way to set any type of
 * breakpoint (in contrast to the other three methods which are not mutually exclusive).
 */
public interface IBreakpointService extends IObservableList<IBreakpoint> {
    /**
     * Creates a breakpoint of any type. Initially, this breakpoint is neither bound to an address nor to any source
     * code, and it is in enabled state. To define where the breakpoint should be located, set a corresponding property
     * of the returned breakpoint object, e.g. call {@link IBreakpoint#setAddress(IAddress)} or
     * {@link IBreakpoint#setFile(String)}.
     * 
     * @return Returns the created breakpoint.
     */
    IBreakpoint addBreakpoint();

    /**
     * Adds a breakpoint at a specific memory location (instruction). The breakpoint is turned on and ready to use.
     * 
     * @param address
     *            The location where the breakpoint should be placed.
     * @return Returns the created breakpoint.
     */
    IBreakpoint addBreakpointAtAddress(IAddress address);

    /**
     * Adds a breakpoint at a specific line in a file. The breakpoint is turned on and ready to use.
     * 
     * @param file
     * @param line
     * @return Returns the created breakpoint.
     */
    IBreakpoint addBreakpointAtFileLocation(String file, int line);

    /**
     * Adds a breakpoint to the service on the named function. The breakpoint is turned on and ready to use.
     * 
     * @param name
     *            The name of the function where a breakpoint should be placed.
     * @return Returns the created breakpoint.
     */
    IBreakpoint addBreakpointAtFunction(String name);

    /**
     * Removes a breakpoint from the service.
     * 
     * @param breakpoint
     */
    void removeBreakpoint(IBreakpoint breakpoint);
}
