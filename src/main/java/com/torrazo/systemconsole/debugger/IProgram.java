/*
 * Models a program file as a composite of regions. It maps addresses to the function or source
 * file containing them, and names to public functions or global symbol addresses. It also lists
 * its source files and variables.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ICompositeRegion;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemObject;

import java.io.File;
import java.util.List;

public interface IProgram extends ICompositeRegion<IRegion>, ISystemObject {
	
	File getFile();
	
	IFunction getFunctionAtAddress(IAddress address);
	
	ISourceFile getCompilationUnitAtAddress(IAddress address);
	
	List<ISourceFile> getCompilationUnits();
	
	IFunction getPublicFunctionByName(String name);

	IAddress getGlobalSymbolLocation(String name);

	List<IVariable> getVariables();

}
