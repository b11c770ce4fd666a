package com.torrazo.systemconsole.debugger.maker;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IBreakpointService;

/**
 * Creates the breakpoint service that belongs to the given system node.
 */
public interface IBreakpointServiceMaker {
	/**
	 * Creates an instance of breakpoints.
	 * 
	 * @param node
	 * @return A {@link IBreakpointService}.
	 */
	IBreakpointService createBreakpointService(ISystemNode node);

}
