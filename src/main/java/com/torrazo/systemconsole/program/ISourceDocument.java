package com.torrazo.systemconsole.program;

import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.debugger.IAssembly;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;

import java.io.File;
import java.util.List;

/**
 * The text of a source file with the code of each line.
 */
public interface ISourceDocument extends ISystemObject {

	ICompileUnit getCompilationUnit();

	File getFile();

	int getLineCount();

	String getLineText(int line);

	List<ILineMapping> getAddressInfoAtLine(int line);

	List<IAssembly.IInstruction> getAssemblyAtLine(int line);
}
