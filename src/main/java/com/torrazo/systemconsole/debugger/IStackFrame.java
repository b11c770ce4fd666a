package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.IFormalParameter;
import com.torrazo.systemconsole.program.model.ISubprogram;
import com.torrazo.systemconsole.program.model.IVariable;

import java.util.List;

/**
 * Provides access to source code information. Local variables and function arguments are provided as well as registers
 * that belong to the current frame.
 */
public interface IStackFrame extends IVariableSet {
    /**
     * @return Returns the stack this stack frame belongs to.
     */
    IStack getStack();

    /**
     * @return Returns the region of memory occupied by this stack frame. The memory metadata belongs to the underlying
     *         architecture (e.g. Nios processor).
     */
    IRegion getRegion();

    /**
     * @return Returns a list of all local variables that have scope in this frame.
     */
    List<IVariable> getLocalVariables();

    /**
     * @return Returns a list of function arguments belonging to this frame. The returned {@link List} is unmodifiable.
     */
    List<IFormalParameter> getArguments();

    /**
     * @return Returns the region containing the registers of this stack frame. The register data is a representation of
     *         the <code>register</code> values at the <strong>instant when program execution was stopped</strong>.
     */
    IRegion getRegisters();

    /**
     * @return Returns the name and absolute path of the file being shown in the disassembly. Returns <code>null</code>
     *         if this frame is out of context with the original file and does not show any source information related to
     *         it.
     */
    ICompileUnit getFile();

    /**
     * @return -1 if this frame is out of context with the original file and does not show any source information
     *         related to it. Otherwise it returns the line number as an integer value in the file <code>getFile</code>
     *         containing the data displayed in this object.
     */
    int getLine();

    /**
     * @return Returns the address corresponding to where this frame is located.
     */
    IAddress getAddress();

    /**
     * @return Returns the subprogram definition for this stack frame.
     */
    ISubprogram getFunction();
}
