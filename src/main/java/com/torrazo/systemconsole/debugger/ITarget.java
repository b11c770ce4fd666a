package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.program.IProgram;

import java.io.File;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Represents a debugger target; e.g. multiple targets might belong to a single processor, or it could even be a single
 * system.
 */
public interface ITarget extends ISystemObject {
    /**
     * Minimal set of events to which thread can listen.
     *
     */
    public interface ITargetListener {
	/**
	 * Get started when the executable is loaded, and notify it about the progress of the loading.
	 */
	void loadStarted();

	/**
	 * As the load is progressing, the number of <code>datum_total</code> loaded so far is given to listeners.
	 *
	 * @param section_name
	 * @param section_number
	 * @param section_count
	 * @param datum_total
	 * @param datum_count
	 */
	void loadProgress(String section_name, int section_number, int section_count, int datum_total, int datum_count);

	/**
	 * End of the loading of the executable.
	 */
	void loadDone();

	/**
	 * A new {@link IUserExpressions} is added to the {@link ITarget}.
	 *
	 * @param variablesSet
	 *            The added {@link IUserExpressions}.
	 */
	void variableSetAdded(IUserExpressions variablesSet);

	/**
	 * A {@link IUserExpressions} is removed from the {@link ITarget}.
	 *
	 * @param variablesSet
	 *            The removed {@link IUserExpressions}.
	 */
	void variableSetRemoved(IUserExpressions variablesSet);

	/**
	 * A new {@link IThread} is added to the {@link ITarget}.
	 *
	 * @param thread
	 *            The added {@link IThread}.
	 */
	void threadAdded(IThread thread);

	/**
	 * A {@link IThread} is removed from the {@link ITarget}.
	 *
	 * @param thread
	 *            The removed {@link IThread}.
	 */
	void threadRemoved(IThread thread);

	/**
	 * The execution of the {@link ITarget} starts.
	 */
	void inferiorStart();

	/**
	 * End the execution of the {@link ITarget}.
	 */
	void inferiorExit();
    }

    /**
     * @return Returns a {@link List} of all user {@link IProgramVariable}s of the {@link ITarget}.
     */
    List<IUserExpressions> getVariables();

    /**
     * @return Returns a memory representation of this target. The memory service belongs to the underlying architecture
     *         (e.g. Nios processor).
     */
    IMemory getMemory();

    /**
     * @return Returns the assembly service of this target. The assembly service belongs to the underlying architecture
     *         (e.g. Nios processor).
     */
    IAssembly getAssembly();

    /**
     * @return Returns the breakpoint service of this target. The breakpoint service belongs to the underlying
     *         architecture (e.g. Nios processor).
     */
    IBreakpointService getBreakpoints();

    /**
     * @return The set of watchpoints supported by this target. This interface is never <code>null</code>.
     */
    IWatchpointSet getWatchpoints();

    /**
     * @return Returns the list of threads which are visible to the debugger for this target. The threads belong to the
     *         underlying architecture (e.g. Nios processor).
     */
    List<IThread> getThreads();

    /**
     * @return Returns the byte order of this target.
     */
    ByteOrder getByteOrder();

    /**
     * Loads the program held in the file with the specified name. This function can also be called to change the
     * currently loaded file, whereas the old program is discarded. Therefore, make sure that any data in target memory
     * and registers has been copied to the host if this data is still required.
     * 
     * @param file
     *            The file containing the ELF program. The byte order of the application is inferred from this file.
     * @param request
     * @return Returns the program model that describes the symbols and other attributes found in the program. Note: the
     *         content of <code>file</code> is <strong>not copied</strong> to the target automatically.
     * @throws Exception
     *             If there are loader errors or conflicts.
     */
    IProgram loadProgram(File file, IInfoRequest<IProgram> request) throws Exception;

    /**
     * Sets a file role to load its symbol information to the target. This means, code/data isn't loaded but debug
     * information (usually contained in the ELF file) is read. Effectively, this enables source level debugging but no
     * data is physically loaded to the system.
     * 
     * @param file
     * @return Returns the program model that describes the symbols and other attributes found in the program. Note: the
     *         content of <code>file</code> is <strong>not copied</strong> to the target automatically.
     * 
     * @throws Exception
     *             if loading symbol information from file was not successful.
     */
    IProgram loadSymbolInformation(File file) throws Exception;

    /**
     * Resumes all threads that are currently not running. Once all threads are running again, the target is free.
     * <p>
     * <strong>Note:</strong> if the target is using a live service, its scope has to be opened for the debugger through
     * {@link IMakerService#createOpenBeforeUseScope(Node)} or {@link IMakerService#createOpenBeforeUseScope(Node[])}!
     * 
     * @throws Exception
     *             if any thread could not be resumed.
     */
    void run() throws Exception;

    /**
     * Returns the program model to which this target refers. If there is currently no program model available for this
     * target, <code>null</code> is returned. The program model can be used to access symbol information from the
     * running binary.
     * 
     * @return Returns the program model assigned for this target.
     */
    IProgram getProgram();

    /**
     * Add a listener, one or more {@link ITargetListener}, which listen to the changes in this {@link ITarget}.
     *
     * @param targetListener
     *            {@link ITargetListener} added.
     */
    void addTargetListener(ITargetListener targetListener);

    /**
     * Remove a {@link ITargetListener} from this {@link ITarget}.
     *
     * @param targetListener
     *            {@link ITargetListener} removed.
     */
    void removeTargetListener(ITargetListener targetListener);
}
