package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;

/**
 * Resolves the references that attribute values of a compilation unit make to other parts of the
 * debug information.
 */
public interface IProgramPartAccess {

	/**
	 * @param offset an offset from the start of .debug_info
	 */
	IDebugInformationEntry getAbsoluteDIE(int offset);

	/**
	 * @param relativeOffset an offset from the start of the compilation unit header
	 */
	IDebugInformationEntry getRelativeDIE(int relativeOffset);

	/**
	 * @param offset an offset into .debug_line
	 */
	LineNumberInfo.StatementProgram getStatementProgram(int offset);
}
