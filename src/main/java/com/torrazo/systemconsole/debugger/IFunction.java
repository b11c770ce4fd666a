/*
 * Describes a function as a region and system object that lists its argument and local variables.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemObject;

import java.util.List;

public interface IFunction extends IRegion, ISystemObject {
	
	public List<IVariable> getArguments();
	
	public List<IVariable> getLocals();
	
}
