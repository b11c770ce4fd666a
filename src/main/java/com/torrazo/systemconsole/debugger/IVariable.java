/*
 * Describes a named, typed variable with a size, which may contain nested child variables.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.ISystemObject;

import java.util.List;

public interface IVariable extends ISystemObject {
	
	String getName();
	
	String getType();
	
	int getSize();
	
	boolean hasDescendants();
	
	List<IVariable> getDescendantVariables();
	
}
