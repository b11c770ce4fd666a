package com.torrazo.systemconsole.program;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;
import com.torrazo.systemconsole.program.model.IProgramVariable;
import com.torrazo.systemconsole.program.model.ISubprogram;

import java.io.File;
import java.util.List;

/**
 * The model of a program loaded on a target: its code regions, symbols and debug information.
 */
public interface IProgram extends IRegion, ISystemObject {

	File getFile();

	List<ICompileUnit> getCompilationUnits();

	ICompileUnit getCompilationUnitAtAddress(IAddress address);

	/**
	 * @param name a source file name; only its last path component is compared
	 */
	ICompileUnit getSourceFileByName(String name);

	ISubprogram getFunctionAtAddress(IAddress address);

	ISubprogram getPublicFunctionByName(String name);

	/**
	 * @return the address of the global symbol, or null if there is none
	 */
	IAddress getGlobalSymbolLocation(String name);

	/**
	 * @return the code generated for lines [linenum, linenum + nlines) of the file
	 */
	List<ILineMapping> getCodeMappingInRange(String file, int linenum, int nlines);

	List<IProgramVariable> getVariables();

	ISourceDocument getDocumentForCU(ICompileUnit cu) throws Exception;

	ISourceDocument getDocumentForFile(File f, ICompileUnit cu) throws Exception;
}
