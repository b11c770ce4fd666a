/*
 * Declares the view of one compiled source file: its owning program and build location, its
 * functions and variables, and lookups from an address to a function or a line mapping.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ICompositeRegion;
import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.program.ISourceDocument;

import java.io.File;
import java.util.List;

/**
 * A compilation unit of a program; its functions form a composite region searchable by address.
 */
public interface ISourceFile extends ISystemObject {
	
	IProgram getProgram();
	
	File getCompilationLocation();
	
	ISourceDocument getDocumentForFile(File location);
	
	List<IFunction> getFunctions();
	
	List<IVariable> getVariables();
	
	IFunction getFunctionAtAddress(IAddress address);
	
	/**
	 * Answers for one address, while getAllLineMappings returns the file's whole list of mappings
	 * at once.
	 */
	ILineMapping getLineMapping(IAddress address);
	
	List<ILineMapping> getAllLineMappings();
	
	ICompositeRegion<IFunction> getRegion();

}
