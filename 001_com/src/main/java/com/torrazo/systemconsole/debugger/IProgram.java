package com.torrazo.systemconsole.debugger;

import com.torrazo.binary.types.IAddress;
import com.torrazo.binary.types.ICompositeRegion;
import com.torrazo.binary.types.IRegion;
import com.torrazo.systemconsole.core.ISystemObject;

import java.io.File;
import java.util.List;

/**
 * A program is a composite of regions and a system object, so lookups can go by address.
 */
public interface IProgram extends ICompositeRegion<IRegion>, ISystemObject {
	
	File getFile();
	
	IFunction getFunctionAtAddress(IAddress address);
	
	ISourceFile getCompilationUnitAtAddress(IAddress address);
	
	List<ISourceFile> getCompilationUnits();
	
	IFunction getPublicFunctionByName(String name);

	IAddress getGlobalSymbolLocation(String name);

	List<IVariable> getVariables();

}
