/*
 * Gives access to a source file's text one line at a time. For each line it also returns the
 * address mappings and assembly instructions.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.ISystemObject;

import java.io.File;
import java.util.List;

public interface ISourceDocument extends ISystemObject {
	
	public ISourceFile getCompilationUnit();
	
	public File getFile();
	
	public int getLineCount();
	
	public String getLineText(int line);

	public List<ILineMapping> getAddressInfoAtLine(int line);
	
	public List<IAssembly.IInstruction> getAssemblyAtLine(int line);

}
