package monitor.project;

import java.math.BigInteger;

import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.os.SystemInformation;
import monitor.systeminfo.SystemInfo;
import monitor.ui.EventListenerList;
import monitor.ui.UserInterface;

/**
 * A class that represents a specific architecture that the Monitor Program can debug.
 * Methods within this class must be implemented for all architectures and are specific to
 * each architecture.<br>
 * <br>
 * This class owns the debugger and maintains information about the specific
 * architecture.<br>
 * 
 * 
 */
public abstract class Architecture {

	/** The debugger for this architecture. */
	protected Debugger debugger;

	/** The system information for this architecture. */
	protected SystemInfo systemInfo;
	/** The operating-system information for this architecture. */
	protected SystemInformation sysInfo;
	/** Determines if the configuration for the architecture has changed but has not yet been saved. */
	protected boolean configChanged;

	/** A list of session listeners for the architecture. */
	private EventListenerList<SessionListener> sessionListeners;

	/** The maximum memory address for the architecture, as a BigInteger. */
	private BigInteger maxMemoryAddress;

	/**
	 * Constructs the architecture.
	 */
	public Architecture() {
		// Created here so listeners can be added or removed before any session exists.
		this.sessionListeners = new EventListenerList<SessionListener>();
	}

	/**
	 * Gets the name of this architecture.
	 * 
	 * @return The name of this architecture.
	 */
	public abstract String getName();

	/**
	 * Create the user interface for this architecture.
	 * 
	 * @return The user interface is returned, cast to a {@code UserInterface}.
	 */
	public abstract UserInterface getUserInterface();

	/**
	 * Initialize the architecture.<br>
	 * <br>
	 * 
	 * @param args Arguments passed to the program.
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public abstract boolean init(String[] args);

	/**
	 * Performs any clean-up necessary after the architecture has been closed.
	 */
	public abstract void cleanup();

	/**
	 * Gets the size of the memory word on the architecture, in bytes.
	 * 
	 * @return The size of a memory word is returned, in bytes.
	 */
	public abstract int getMemoryWordSize();

	/**
	 * Gets the size of a memory address on the architecture, in bytes.
	 * 
	 * @return The size of a memory address is returned, in bytes.
	 */
	public abstract int getMemoryAddressSize();

	/**
	 * Gets the maximum memory address on the architecture. Calculates this
	 * variable based on the value returned from {@code getMemoryAddressSize()}.<br>
	 * <br>
	 * Uses a {@code BigInteger} because the memory size my be up to 64-bits, which
	 * a {@code long} would not be able to hold if the most significant bit indicates
	 * a negative according to the precision of the {@code long}.<br>
	 * <br>
	 * Returns the value as a {@code BigInteger} so it may be used by functions.
	 * Use {@code short val = BigInteger.shortValue()}, {@code int val = BigInteger.intValue()},
	 * {@code long val = BigInteger.longValue()}, etc., to get a specific type.<br>
	 * <br>
	 * The value is computed on the first call and cached afterwards.
	 * @return the maxMemoryAddress
	 */
	public BigInteger getMaxMemoryAddress() {
		// Cached on first call, so getMemoryAddressSize must return the same value for the life of
		// the object. 4-byte addresses give 2^32 - 1 = 0xFFFFFFFF; 8 bytes give 2^64 - 1, which is
		// above Long.MAX_VALUE.
		if (this.maxMemoryAddress == null)
			this.maxMemoryAddress = BigInteger.ONE.shiftLeft(this.getMemoryAddressSize() * Byte.SIZE).subtract(BigInteger.ONE);

		// Not synchronized; concurrent first calls each compute and store the same value.
		return this.maxMemoryAddress;
	}

	/**
	 * Gets the size of the instruction word on the architecture, in bytes.
	 * 
	 * @return The size of an instruction word is returned, in bytes.
	 */
	public int getInstructionSize() {
		// Defaults to the memory word size; architectures whose instructions have a different
		// width must override this.
		return this.getMemoryWordSize();
	}

	/**
	 * Gets the size of a register on the architecture, in bytes.
	 * 
	 * @return The size of a register is returned, in bytes.
	 */
	public int getRegisterSize() {
		// Defaults to the memory word size; override this when registers are wider or narrower
		// than a memory word.
		return this.getMemoryWordSize();
	}

	/**
	 * Get the endianness of the architecture.
	 * 
	 * @return The endianness is returned.
	 */
	public abstract Endianness getEndianness();

	/**
	 * Gets an array containing the different element sizes for the architecture, in
	 * bytes.<br>
	 * <br>
	 * For most processors, the byte size of elements in memory is fixed and can be
	 * handled using one indirect access type, the {@code int} type perhaps.
	 * However, some processors support various sizes. Each size is represented by a
	 * different {@code int} in the array returned by this function.<br>
	 * <br>
	 * On some processors, the smallest element size is an 8-bit byte. For these
	 * processors, this function must return smallest size first.
	 * 
	 * @return The sizes of elements supported on the architecture are returned.
	 */
	public abstract int[] getMemoryElementSizes();

	/**
	 * Gets a memory element size from an index into the array returned by
	 * getMemoryElementSizes().
	 * 
	 * @param index
	 *            The index into the memory element size array (i.e. format type).
	 * @return The memory element size name for the specified index is returned.
	 */
	public abstract String getMemoryElementSizeName(int index);

	/**
	 * Gets the system information class for this architecture.
	 * 
	 * @return The system information class is returned.
	 */
	public SystemInformation getSystemInformation() {
		return this.sysInfo;
	}

	/**
	 * Get the settings directory for an architecture.
	 * 
	 * @return The directory name is returned.
	 */
	public abstract String getSettingsDir();

	/**
	 * Get the name of the recently used configuration listing file.
	 * 
	 * @return The name of the recently used configuration listing file is returned.
	 */
	public abstract String getRecentConfigListingFileName();

	/**
	 * Flips the bytes of a {@code BigInteger} that represents a word of memory in
	 * the size of the memory word.<br>
	 * <br>
	 * See {@link Util#flipBytes(BigInteger, int) flipBytes} for more information.
	 * 
	 * @param value
	 *            The value of the word.
	 * @return The value with the bytes flipped is returned.
	 */
	public BigInteger flipMemoryWordBytes(BigInteger value) {
		// The byte count is the memory word size, so the flip width follows any override of
		// getMemoryWordSize.
		return Util.flipBytes(value, this.getMemoryWordSize());
	}

	/**
	 * Converts a {@code BigInteger} that represents a word of memory in the size of
	 * the memory word to a {@code String} in the specified number format.<br>
	 * <br>
	 * See
	 * {@link Util#convertToString(BigInteger, int, NumberFormat, boolean, boolean) convertToString}
	 * for more information.
	 * 
	 * @param value
	 *            The value of the word.
	 * @param numberFormat
	 *            The number format in which to represent the word.
	 * @param pad
	 *            Indicates whether or not to pad the number to its maximum
	 *            character width.
	 * @param prefix
	 *            Indicates whether or not to prefix the number with a radix digit
	 *            (i.e. "0x" for hex, "0" for octal, "0b" for binary).
	 * @return The string representing the word value in the specified number format
	 *         is returned.
	 */
	public String convertMemoryWordValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		// The width passed is the memory word size in bytes, which also sets the padded width.
		return Util.convertToString(value, this.getMemoryWordSize(), numberFormat, pad, prefix);
	}

	/**
	 * Converts a {@code String} into a {@code BigInteger} representing a value for
	 * the system's memory word of memory. A {@code NumberFormatException} is thrown
	 * if the {@code String} contains an invalid value for the provided number
	 * format.<br>
	 * <br>
	 * See {@link Util#convertFromString(String, int, NumberFormat)
	 * convertFromString} for more information.
	 * 
	 * @param str
	 *            The string to convert.
	 * @param numberFormat
	 *            The number format the string is in.
	 * @return A {@code BigInteger} representing the string value is returned.
	 */
	public BigInteger convertStringToMemoryWordValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, this.getMemoryWordSize(), numberFormat);
	}

	/**
	 * Converts a {@code BigInteger} that represents an address in memory to a
	 * {@code String} in the specified number format.<br>
	 * <br>
	 * See
	 * {@link Util#convertToString(BigInteger, int, NumberFormat, boolean, boolean) convertToString}
	 * for more information.
	 * 
	 * @param value
	 *            The address value.
	 * @param numberFormat
	 *            The number format in which to represent the word.
	 * @param pad
	 *            Indicates whether or not to pad the number to its maximum
	 *            character width.
	 * @param prefix
	 *            Indicates whether or not to prefix the number with a radix digit
	 *            (i.e. "0x" for hex, "0" for octal, "0b" for binary).
	 * @return The string representing the address value in the specified number
	 *         format is returned.
	 */
	public String convertMemoryAddressValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		// Uses the address size, which may differ from the word size, so addresses are formatted
		// at their own width.
		return Util.convertToString(value, this.getMemoryAddressSize(), numberFormat, pad, prefix);
	}

	/**
	 * Converts a {@code String} into a {@code BigInteger} representing a value for
	 * an address in memory. A {@code NumberFormatException} is thrown if the {@code
	 * String} contains an invalid value for the provided number format.<br>
	 * <br>
	 * See {@link Util#convertFromString(String, int, NumberFormat) convertFromString} for more information.
	 * 
	 * @param str
	 *            The string to convert.
	 * @param numberFormat
	 *            The number format the string is in.
	 * @return A {@code BigInteger} representing the string value is returned.
	 */
	public BigInteger convertStringToMemoryAddressValue(String str, NumberFormat numberFormat) {
		// Uses the same address width as convertMemoryAddressValueToString.
		return Util.convertFromString(str, this.getMemoryAddressSize(), numberFormat);
	}

	/**
	 * Flips the bytes of a {@code BigInteger} that represents a machine instruction
	 * in the size of the instruction size.<br>
	 * <br>
	 * See {@link Util#flipBytes(BigInteger, int) flipBytes} for more information.
	 * 
	 * @param value
	 *            The value of the instruction.
	 * @return The value with the bytes flipped is returned.
	 */
	public BigInteger flipInstructionValueBytes(BigInteger value) {
		// Calls getInstructionSize rather than getMemoryWordSize, so overriding the instruction
		// size changes the flip width.
		return Util.flipBytes(value, this.getInstructionSize());
	}

	/**
	 * Converts a {@code BigInteger} that represents a machine instruction of the
	 * size of the instruction size to a {@code String} in the specified number
	 * format.<br>
	 * <br>
	 * See
	 * {@link Util#convertToString(BigInteger, int, NumberFormat, boolean, boolean) convertToString}
	 * for more information.
	 * 
	 * @param value
	 *            The value of the instruction.
	 * @param numberFormat
	 *            The number format in which to represent the instruction.
	 * @param pad
	 *            Indicates whether or not to pad the number to its maximum
	 *            character width.
	 * @param prefix
	 *            Indicates whether or not to prefix the number with a radix digit
	 *            (i.e. "0x" for hex, "0" for octal, "0b" for binary).
	 * @return The string representing the instruction value in the specified number
	 *         format is returned.
	 */
	public String convertInstructionValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		return Util.convertToString(value, this.getInstructionSize(), numberFormat, pad, prefix);
	}

	/**
	 * Converts a {@code String} into a {@code BigInteger} representing a value for
	 * an instruction in memory. A {@code NumberFormatException} is thrown if the {@code
	 * String} contains an invalid value for the provided number format.<br>
	 * <br>
	 * See {@link Util#convertFromString(String, int, NumberFormat)
	 * convertFromString} for more information.
	 * 
	 * @param str
	 *            The string to convert.
	 * @param numberFormat
	 *            The number format the string is in.
	 * @return A {@code BigInteger} representing the string value is returned.
	 */
	public BigInteger convertStringToInstructionValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, this.getInstructionSize(), numberFormat);
	}

	/**
	 * Flips the bytes of a {@code BigInteger} that represents a register value for
	 * the register size.<br>
	 * <br>
	 * See {@link Util#flipBytes(BigInteger, int) flipBytes} for more information.
	 * 
	 * @param value
	 *            The value of the register.
	 * @return The value with the bytes flipped is returned.
	 */
	public BigInteger flipRegisterValueBytes(BigInteger value) {
		// Follows getRegisterSize, so overriding the register size changes the flip width.
		return Util.flipBytes(value, this.getRegisterSize());
	}

	/**
	 * Converts a {@code BigInteger} that represents a register value of the size of
	 * a register (register size) to a {@code String} in the specified number
	 * format.<br>
	 * <br>
	 * See
	 * {@link Util#convertToString(BigInteger, int, NumberFormat, boolean, boolean) convertToString}
	 * for more information.
	 * 
	 * @param value
	 *            The value of the register.
	 * @param numberFormat
	 *            The number format in which to represent the register.
	 * @param pad
	 *            Indicates whether or not to pad the number to its maximum
	 *            character width.
	 * @param prefix
	 *            Indicates whether or not to prefix the number with a radix digit
	 *            (i.e. "0x" for hex, "0" for octal, "0b" for binary).
	 * @return The string representing the register value in the specified number
	 *         format is returned.
	 */
	public String convertRegisterValueToString(BigInteger value, NumberFormat numberFormat, boolean pad, boolean prefix) {
		return Util.convertToString(value, this.getRegisterSize(), numberFormat, pad, prefix);
	}

	/**
	 * Converts a {@code String} into a {@code BigInteger} representing a value for
	 * a register. A {@code NumberFormatException} is thrown if the {@code String}
	 * contains an invalid value for the provided number format.<br>
	 * <br>
	 * See {@link Util#convertFromString(String, int, NumberFormat)
	 * convertFromString} for more information.
	 * 
	 * @param str
	 *            The string to convert.
	 * @param numberFormat
	 *            The number format the string is in.
	 * @return A {@code BigInteger} representing the string value is returned.
	 */
	public BigInteger convertStringToRegisterValue(String str, NumberFormat numberFormat) {
		return Util.convertFromString(str, this.getRegisterSize(), numberFormat);
	}

	/**
	 * Get the system information.
	 * 
	 * @return The system information if it is available; otherwise, {@code
	 *         null}.
	 */
	public SystemInfo getSystemInfo() {
		// Null until setSystemInfo supplies a value, and again after it is set to null.
		return this.systemInfo;
	}

	/**
	 * Set the system information.
	 * 
	 * @param systemInfo
	 *            The system information, or {@code null} to specify that system
	 *            information is no longer available.
	 */
	public void setSystemInfo(SystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	/**
	 * Creates a new configuration.
	 */
	public abstract void newConfig();

	/**
	 * Loads a configuration.<br>
	 * <br>
	 * Load the configuration and perform any initialization required by the
	 * architecture.
	 * 
	 * @param fileName
	 *            The name of the configuration file.
	 */
	public abstract void loadConfig(String fileName) throws Exception;

	/**
	 * Save the configuration.
	 * 
	 * @param fileName
	 *            The name of the configuration file.
	 */
	public abstract void saveConfig(String fileName) throws Exception;

	/**
	 * Tests if the configuration has changed since the last save.
	 * 
	 * @return This function returns {@code true} if the configuration has changed;
	 *         it returns {@code false} otherwise, or if no configuration exists.
	 */
	public boolean hasConfigChanged() {
		// Only subclasses set configChanged; this class never changes it.
		return this.configChanged;
	}

	/**
	 * Compiles the program for the architecture. This function is only required by
	 * architectures that must be compiled prior to running, such as Nios II for on
	 * which the GCC should be run before loading the ELF.
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public abstract boolean compileProgram();

	/**
	 * Loads a program on the architecture for debugging.<br>
	 * <br>
	 * This function is called by startSession() and may be recalled by
	 * restartSession().
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	protected abstract boolean loadProgram();

	/**
	 * Gets the architecture's debugger.
	 * 
	 * @return The architecture's debugger is returned, or {@code null} if no
	 *         debugger exists.
	 */
	public Debugger getDebugger() {
		return this.debugger;
	}
	
	/**
	 * Creates a debugger for the architecture.
	 * @return The debugger is returned.
	 */
	protected abstract Debugger createDebugger();

	/**
	 * Adds a session listener.
	 * 
	 * @param listener
	 *            The session listener to add to the architecture.
	 */
	public void addSessionListener(SessionListener listener) {
		this.sessionListeners.addListener(listener);
	}

	/**
	 * Removes a session listener.
	 * 
	 * @param listener
	 *            The session listener to remove from the architecture.
	 * @return This function returns {@code true} if the listener was found and
	 *         removed, {@code false} otherwise.
	 */
	public boolean removeSessionListener(SessionListener listener) {
		return this.sessionListeners.removeListener(listener);
	}

	/**
	 * Starts a remote debugging session.<br>
	 * <br>
	 * First loads the code for running on the target architecture and then starts
	 * debugging.
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public boolean startSession() throws IllegalStateException {
		// Ensure there isn't a currently active debugging session.
		if (this.debugger == null || !this.debugger.isInSession()) {
			// Clear the prior session.
			this.clearSession();
			// clearSession above dropped any old debugger and fired onSessionClear, even when no
			// debugger existed. Each start creates a fresh debugger.
			this.debugger = this.createDebugger();

			// Call the pre-start event functions.
			this.onSessionPreStart();

			// Attempt to load the program.
			if (!this.loadProgram()) {
				// Drops the new debugger, so getDebugger returns null and restartSession would
				// throw; the caller must call startSession again. Listeners see onSessionPreStart
				// followed by onSessionClear instead of onSessionStart.
				this.clearSession();
				return false;
			}

			// Start the debugger session on the target architecture.
			if (!this.debugger.startSession()) {
				// clearSession throws IllegalStateException if the debugger still reports
				// isInSession after its failed start.
				this.clearSession();
				return false;
			}

			// Call the start event functions.
			this.onSessionStart();
		}
		else
			throw new IllegalStateException("Attempt to start a new debugging session without ending previous session.");

		// Reached only after onSessionStart has run.
		return true;
	}

	/**
	 * Restarts a remote debugging session.<br>
	 * <br>
	 * First reloads the code for running on the target architecture and then
	 * restarts debugging.
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public boolean restartSession() throws IllegalStateException {
		// Ensure the debugger exists and no session is in progress.
		if (this.debugger != null && !this.debugger.isInSession()) {
			// Call the pre-start event functions.
			this.onSessionPreStart();

			// Attempt to load the program.
			if (!this.loadProgram()) {
				// restartSession reuses the debugger that endSession kept, without calling
				// createDebugger or clearing first. On failure that debugger is discarded, so the
				// next attempt must use startSession.
				this.clearSession();
				return false;
			}

			// Start the debugger session on the target architecture.
			if (!this.debugger.startSession()) {
				// As in startSession, this throws if the debugger still reports isInSession after
				// the failed start.
				this.clearSession();
				return false;
			}

			// Call the start event functions.
			this.onSessionStart();
		}
		else
			throw new IllegalStateException("Attempt to restart a debugging session with no debugger or with a session in progress.");

		// Reached only after onSessionStart has run for the reused debugger.
		return true;
	}

	/**
	 * Ends a remote debugging session.
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public boolean endSession() throws IllegalStateException {
		// Ensure the debugger and session exist.
		if (this.debugger != null && this.debugger.isInSession()) {
			// Call the pre-end event functions.
			this.onSessionPreEnd();

			// End the debugging session.
			if (!this.debugger.endSession())
				return false;

			// Call the end event functions.
			this.onSessionEnd();
		}
		else
			throw new IllegalStateException("Attempt to end non-existent debugging session.");

		// The debugger is kept after ending so restartSession can reuse it. If debugger.endSession
		// fails, false is returned after onSessionPreEnd has fired but before any onSessionEnd.
		return true;
	}

	/**
	 * Clears the debugging session and discards the debugger.
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public boolean clearSession() throws IllegalStateException {
		// Ensure no session is still in progress.
		if (this.debugger != null && this.debugger.isInSession())
			throw new IllegalStateException("Attempt to clear a debugging session that is still in session.");
		// Allowed when no debugger exists; onSessionClear still fires in that case.
		this.debugger = null;

		// Call the clear event functions.
		this.onSessionClear();

		// Never returns false; failure is reported only by the exception above.
		return true;
	}

	/**
	 * Resets the system.<br>
	 * <br>
	 * Called to reset the system to an initialized state.
	 * 
	 * @return This function returns {@code true} on success, {@code false}
	 *         otherwise.
	 */
	public boolean resetSystem() throws IllegalStateException {
		// Ensure the debugger and session exist.
		if (this.debugger != null && this.debugger.isInSession()) {
			// Reset the debugging session on the target architecture.
			return this.debugger.resetSystem();
		}
		else
			throw new IllegalStateException("Attempt to reset a non-existent debugger session.");
	}

	/**
	 * Called prior to the start of a session before the program is loaded.
	 */
	protected void onSessionPreStart() {
		try {
			// The method is looked up by name at run time, so renaming
			// SessionListener.onSessionPreStart or changing its parameter list fails here with a
			// RuntimeException, not at compile time.
			this.sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreStart", Architecture.class), this);
		}
		catch (NoSuchMethodException e) {
			// This should never happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called at the start of a session.
	 */
	protected void onSessionStart() {
		try {
			// Same run-time lookup; the name and the single Architecture parameter must match
			// SessionListener.onSessionStart.
			this.sessionListeners.invoke(SessionListener.class.getMethod("onSessionStart", Architecture.class), this);
		}
		catch (NoSuchMethodException e) {
			// This should never happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called prior to the end of a session.
	 */
	protected void onSessionPreEnd() {
		try {
			// Same run-time lookup; this must match SessionListener.onSessionPreEnd(Architecture).
			this.sessionListeners.invoke(SessionListener.class.getMethod("onSessionPreEnd", Architecture.class), this);
		}
		catch (NoSuchMethodException e) {
			// This should never happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called at the end of a session.
	 */
	protected void onSessionEnd() {
		try {
			// Same run-time lookup; this must match SessionListener.onSessionEnd(Architecture).
			this.sessionListeners.invoke(SessionListener.class.getMethod("onSessionEnd", Architecture.class), this);
		}
		catch (NoSuchMethodException e) {
			// This should never happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called after a session has been cleared.
	 */
	protected void onSessionClear() {
		try {
			// Same run-time lookup; this must match SessionListener.onSessionClear(Architecture).
			this.sessionListeners.invoke(SessionListener.class.getMethod("onSessionClear", Architecture.class), this);
		}
		catch (NoSuchMethodException e) {
			// This should never happen.
			throw new RuntimeException(e);
		}
	}
}
