package monitor.architecture.generic.debugger.systemconsole;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.jtag.INodeInfo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collection;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.misc.NumberFormat;
import monitor.project.Architecture;

/**
 * Debugger using Altera's SystemConsole API
 *
 * @see Architecture
 */
public abstract class SystemConsoleDebugger extends Debugger {

	/**
	 * Construct a new System Console Debugger object.
	 * 
	 * @param arch
	 *            Architecture object representing the processor architecture of this debugger.
	 */
	public SystemConsoleDebugger(Architecture arch) {
		super(arch);
	}

	/**
	 * Register an output callback to receive text output with style information received from the debugger.
	 *
	 * @see Logger.Output
	 *
	 * @param output
	 *            Logger output callback to receive text output.
	 */
	public void registerLoggerOutput(Logger.Output output) {
		// Both message types go to the same output, and unregistering must remove both.
		Logger.registerMessageType(DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}

	/**
	 * Unregister a logger output to no longer receive text output with style information received from the debugger.
	 *
	 * @param output
	 *            Logger output to stop receiving text output.
	 */
	public void unregisterLoggerOutput(Logger.Output output) {
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
	}

	/**
	 * End the current debug session (and debug action if one is in progress).
	 *
	 * @return True if the session has been exited. False if the debug session fails to end (incomplete).
	 */
	@Override
	public boolean endSession() {
		// Attempt to stop program execution
		if (areDebugActionsInProgress() && endSessionRetryCount < MAX_END_SESSION_RETRY_COUNT) {
			// The running step or continue loop reads this flag, clears it and ends its own
			// action, skipping the normal halt handling.
			forcedDisconnect = true;
			try {
				stopExec();
			} catch (Exception e) {
				Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not stop program execution. (" + e + ")");
			}
			++endSessionRetryCount;
			return false;
		}
		// Reaching here means the stop attempts are finished, so the count starts at zero for the
		// next session.
		endSessionRetryCount = 0;

		// Close CPU
		closeProcessor();

		// Pass state up to base class
		return super.endSession();
	}

	/**
	 * Write a register value to the target.
	 *
	 * @param regId
	 *            Register number to write to.
	 * @param regValue
	 *            Register value to send to the target.
	 */
	@Override
	public void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException {
		int valueByteSize = cpu.getRegisters().get(regId).sizeInBytes();
		ByteBuffer regBuff = ByteBuffer.allocate(valueByteSize);
		byte[] bytes;
		if (arch.getEndianness() == Endianness.LITTLE) {
			// Byte swap the value for little endian targets
			bytes = convertToByteArray(Util.flipBytes(regValue, valueByteSize), valueByteSize);
		} else {
			bytes = convertToByteArray(regValue, valueByteSize);
		}
		for (int i = 0; i < valueByteSize; ++i) {
			regBuff.put(bytes[i]);
		}
		// After the puts the position is at the end, and it must return to 0 for the whole
		// register to be consumed.
		regBuff.rewind();
		try {
			cpu.getRegisters().get(regId).setValue(regBuff);
		} catch (Exception e) {
			throw new DebuggerException("Could not write register value. (" + e + ")");
		}
	}

	/**
	 * Read a register value from the target.
	 *
	 * @param regId
	 *            Register number to read.
	 *
	 * @return The register value transferred from the target.
	 */
	@Override
	public BigInteger readRegisterValue(int regId) throws DebuggerException {
		int valueByteSize = cpu.getRegisters().get(regId).sizeInBytes();
		ByteBuffer regBuff = ByteBuffer.allocate(valueByteSize);
		try {
			cpu.getRegisters().get(regId).getValue(regBuff);
		} catch (Exception e) {
			throw new DebuggerException("Could not read register value. (" + e + ")");
		}
		byte[] byteArray = new byte[valueByteSize];
		for (int i = 0; i < valueByteSize; ++i) {
			// Absolute get ignores the buffer position left by getValue.
			byteArray[i] = regBuff.get(i);
		}
		// The BigInteger constructor reads the bytes as signed, so a set top bit gives a negative
		// value before any flip. For example, FF FF gives -1.
		BigInteger returnValue = new BigInteger(byteArray);
		if (arch.getEndianness() == Endianness.LITTLE) {
			// Byte swap the value for little endian targets
			returnValue = Util.flipBytes(returnValue, valueByteSize);
		}
		return returnValue;
	}

	/**
	 * Perform a single step of program execution.
	 */
	@Override
	public void singleStepExec() throws DebuggerException {
		onSingleStepStart();
		try {
			cpu.singleStep();
		} catch (Exception e) {
			throw new DebuggerException("Could not perform a single step. (" + e + ")");
		}
		// A disconnect skips the register refresh and onSingleStepEnd. A forced halt is only
		// logged, because the step has already finished.
		if (forcedDisconnect) {
			forcedDisconnect = false;
			endDebugAction();
			return; // exit here in case of forced disconnect
		} else if (forcedHalt) {
			Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");
		}

		// refresh registers after each halt
		registers.refreshAllValues();

		// reset the forced halt variable
		forcedHalt = false;

		// NOTE: The below method must be executed last in this function.
		onSingleStepEnd();
	}

	/**
	 * Run the program until a breakpoint, watchpoint, or forced halt occurs.
	 */
	@Override
	public void continueExec() throws DebuggerException {
		onContinueStart();

		// The loop works on a fresh Registers object, and the finally block restores the original
		// even on an exception or early return.
		Registers origRegisters = registers;
		registers = createRegisters();

		try {
			// Loop as long as the program flow is broken by forced halt, watchpoints, breakpoints, etc.
			boolean done = false;
			do {
				try {
					cpu.leaveDebugMode();
					waitForDebugMode();
				} catch (Exception e) {
					throw new DebuggerException("Could not leave debug mode to perform a continue operation. (" + e
							+ ")");
				}

				// Check for debugger disconnect
				if (forcedDisconnect) {
					forcedDisconnect = false;
					// A disconnect ends the action as forced and skips the refresh of the original
					// registers.
					onContinueEnd(true);
					return;
				}

				// refresh register values and any dependent values
				registers.refreshAllValues();
				expressionEvaluator.updateRegisterValues(registers);
				expressionEvaluator.refreshValues();

				// Get PC value for logging purposes below.
				BigInteger curPC = registers.getValue(registers.getProgramCounter());
				String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL,
						true, true);

				// check if stopped because of forced halt
				if (forcedHalt) {
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
					done = true;
					break;
				}

				// check against breakpoints
				Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
				// NO_HIT means the target halted with no matching breakpoint, so the halt is
				// treated as a possible watchpoint. Any result other than NO_HIT or HIT_AND_HALT
				// loops and resumes execution.
				if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
					done = true;
					break;
				} else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
					Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
					String conditionStr = breakpointCondition.getSingleLineExpressionString();
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr
							+ (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));
					done = true;
					break;
				}
			} while (!done);
		} finally {
			registers = origRegisters;
		}

		// refresh registers after each halt
		registers.refreshAllValues();

		// reset the forced halt variable
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;

		// NOTE: The below method must be executed last in this function.
		onContinueEnd(cachedForcedHalt);
	}

	/**
	 * Run the program until a conditional given as an expression is met, or until a breakpoint, watchpoint, or forced
	 * halt occurs.
	 * 
	 * @param haltCondition
	 *            Conditional expression to test after each instruction in execution. In order to test the condition, a
	 *            single step of program execution is initiated before every test.
	 */
	@Override
	public void runUntilExec(Expression haltCondition) throws DebuggerException {
		onContinueStart();

		Registers origRegisters = registers;
		registers = createRegisters();

		try {
			// Loop as long as the program flow is broken by forced halt, watchpoints, breakpoints, etc.
			boolean done = false;
			do {
				try {
					// Every instruction is stepped so the condition can be tested, which makes
					// NO_HIT an ordinary outcome here rather than a reason to stop.
					cpu.singleStep();
				} catch (Exception e) {
					throw new DebuggerException("Could not perform a single step. (" + e + ")");
				}

				// Check for debugger disconnect
				if (forcedDisconnect) {
					forcedDisconnect = false;
					onContinueEnd(true);
					return;
				}

				// refresh register values and any dependent values
				registers.refreshAllValues();
				expressionEvaluator.updateRegisterValues(registers);
				expressionEvaluator.refreshValues();

				// Get PC value for logging purposes below.
				BigInteger curPC = registers.getValue(registers.getProgramCounter());
				String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL,
						true, true);

				// check if stopped because of forced halt
				if (forcedHalt) {
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
					done = true;
					break;
				}

				// check the halt condition
				if (haltCondition.evaluateCondition()) {
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr
							+ " (Run until condition '" + haltCondition.getSingleLineExpressionString() + "' met.)");
					done = true;
					break;
				}

				// check against breakpoints
				Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
				if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
					Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
					String conditionStr = breakpointCondition.getSingleLineExpressionString();
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr
							+ (conditionStr.length() > 0 ? " (Condition '" + conditionStr + "' met.)" : ""));
					done = true;
					break;
				}

			} while (!done);
		} finally {
			registers = origRegisters;
		}

		// refresh registers after each halt
		registers.refreshAllValues();

		// reset the forced halt variable
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;

		// NOTE: The below method must be executed last in this function.
		onContinueEnd(cachedForcedHalt);
	}

	/**
	 * Stop program execution.
	 */
	@Override
	public void stopExec() throws DebuggerException {
		// Set before entering debug mode so the loop woken by the halt sees it as forced.
		forcedHalt = true;
		try {
			if (!cpu.inDebugMode()) {
				cpu.enterDebugMode();
			}
		} catch (Exception e) {
			throw new DebuggerException("Error while entering debug mode. (" + e + ")");
		}
	}

	/**
	 * Wait until the target is halted.
	 */
	public void waitForDebugMode() {
		boolean isInDebugMode = false;
		// Spins without pause or timeout and returns only once the processor reports debug mode.
		while (!isInDebugMode) {
			isInDebugMode = cpu.inDebugMode();
		}
	}

	/**
	 * Open an instance of a System Console processor service using the given JTAG cable name, JTAG hub instance ID, and
	 * architecture name. Note: when finished using the processor, be sure to close it by calling
	 * {@link #closeProcessor()}.
	 * 
	 * @param cable
	 *            JTAG cable name to search for devices.
	 * @param cpuJTAGHubInstanceID
	 *            JTAG hub instance ID to locate the processor.
	 * @param architectureName
	 *            Architecture name to match against the processor found using the JTAG hub instance ID.
	 * 
	 * @return True if the processor was opened successfully. False if processor creation failed.
	 */
	protected boolean openProcessor(String cable, int cpuJTAGHubInstanceID, String architectureName) {
		// Search for the given JTAG cable/CPU
		ISystemConsole model = null;
		try {
			model = SystemConsoleProvider.createDefault();

			model.start(true);

			ISystemFilesystem fileSystem = model.getVirtualFilesystem();

			ISystemNode connectionsRoot = fileSystem
					.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);

			ISystemNode cableNode = fileSystem.findDescendantByName(connectionsRoot, cable);

			Collection<ISystemNode> procNodes = fileSystem.findDescendantsByType(cableNode, IProcessorService.class);
			// Cleared so a failed search returns false instead of reusing a previous processor.
			cpu = null;
			for (ISystemNode curNode : procNodes) {
				INodeInfo procInfo = (INodeInfo)curNode;
				// Both the hub instance ID and the architecture name must match, and the first
				// such node is used.
				if (procInfo.getInstanceID() == cpuJTAGHubInstanceID) {
					IProcessorService procService = curNode.getInterface(IProcessorService.class);
					if (procService.getArchitectureName().equals(architectureName)) {
						cpu = procService;
						break;
					}
				}
			}

			// The service reference found above is kept and opened after the model is stopped.
			model.stop();
			model = null;

			if (cpu == null) {
				Logger.error("Error while connecting to the processor. " + "Unable to find a suitable processor to "
						+ "connect to.");
				return false;
			}

			// open the CPU connection
			cpu.open();

			// Put the processor in debug mode
			if (!cpu.inDebugMode()) {
				cpu.enterDebugMode();
			}
		} catch (Exception e) {
			Logger.error("Error while connecting to the processor. (" + e + ")");
			if (model != null) {
				try {
					model.stop();
				} catch (Exception stopException) {
					// Already reporting the original error.
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Close (disconnect from) the System Console processor.
	 */
	protected void closeProcessor() {
		cpu.close();
		// Every other method uses cpu, so those methods require openProcessor to have succeeded
		// since the last close.
		cpu = null;
	}

	/**
	 * Write memory values to the target.
	 *
	 * @param startAddress
	 *            Address to begin writing data to.
	 * @param values
	 *            Values to write to memory.
	 * @param valueByteSize
	 *            Number of bytes that each data value will occupy in the transfer to the target.
	 */
	@Override
	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize)
			throws DebuggerException {
		boolean littleEndian = (arch.getEndianness() == Endianness.LITTLE);
		// Values are packed back to back, each exactly valueByteSize bytes after sign padding or
		// truncation.
		ByteBuffer memBuff = ByteBuffer.allocate(values.length * valueByteSize);
		for (int i = 0; i < values.length; ++i) {
			// byte swap the value for little endian targets
			BigInteger value = values[i];
			if (littleEndian) {
				value = Util.flipBytes(value, valueByteSize);
			}

			// translate to big-endian byte array of correct length
			byte[] bytes = convertToByteArray(value, valueByteSize);

			for (int j = 0; j < valueByteSize; ++j) {
				// Write each byte into the bytebuffer
				memBuff.put(bytes[j]);
			}
		}
		// Rewind for the same reason: writeMemory needs the buffer from position 0.
		memBuff.rewind();
		// Only the low 64 bits of the address are used.
		IAddress addressToWriteTo = cpu.createAddress(startAddress.longValue());
		try {
			cpu.writeMemory(addressToWriteTo, memBuff, values.length * valueByteSize);
		} catch (Exception e) {
			throw new DebuggerException("Could not write memory values starting @ " + startAddress.toString());
		}
	}

	/**
	 * Read memory values from the target
	 *
	 * @param startAddress
	 *            Address to start reading data from.
	 * @param numValues
	 *            Number of values to read from memory, each of size valueByteSize.
	 * @param valueByteSize
	 *            Number of bytes to use for each value read from memory.
	 *
	 * @return The values read from memory.
	 */
	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize)
			throws DebuggerException {
		BigInteger[] result = new BigInteger[numValues];
		int numberOfBytes = numValues * valueByteSize;
		ByteBuffer memBuff = ByteBuffer.allocate(numberOfBytes);
		IAddress startAddressIAddress = cpu.createAddress(startAddress.longValue());
		try {
			cpu.readMemory(startAddressIAddress, memBuff, numberOfBytes);
		} catch (Exception e) {
			throw new DebuggerException("Could not read memory values starting @: " + startAddress.toString());
		}
		for (int i = 0; i < numValues; ++i) {
			byte[] singleValueBytes = new byte[valueByteSize];
			for (int j = i * valueByteSize; j < ((i + 1) * valueByteSize); ++j) {
				// Value i occupies bytes i*valueByteSize up to (i+1)*valueByteSize-1. With 4-byte
				// values, value 2 is bytes 8 to 11.
				singleValueBytes[j - (i * valueByteSize)] = memBuff.get(j);
			}
			BigInteger value = new BigInteger(singleValueBytes);
			// Flip the bytes for little endian systems
			if (arch.getEndianness() == Endianness.LITTLE) {
				value = Util.flipBytes(value, valueByteSize);
			}
			result[i] = value;
		}
		return result;
	}

	/**
	 * Convert a BigInteger value to a big-endian byte array of the desired length.
	 * 
	 * @param value
	 *            BigInteger to convert to byte array. Assumed to use big-endian byte ordering.
	 * @param numBytes
	 *            Desired length of the byte array in bytes.
	 * 
	 * @return Big-endian representation of the value with the desired number of bytes.
	 */
	public byte[] convertToByteArray(BigInteger value, int numBytes) {
		byte[] valueBytes = value.toByteArray();
		byte signByte = (byte)((valueBytes.length > 0 && (valueBytes[0] & 0x80) != 0) ? 0xFF : 0);
		byte[] resultBytes = new byte[numBytes];

		// Right-align the minimal two's-complement bytes into numBytes. Shorter values are padded
		// with the sign byte and longer ones lose their high bytes. For example, 255 in 2 bytes
		// gives 00 FF, -1 in 4 bytes gives FF FF FF FF, and 0x1FF in 1 byte gives FF.
		for (int rCount = numBytes - 1, vCount = valueBytes.length - 1; rCount >= 0; --rCount, --vCount) {
			resultBytes[rCount] = (vCount >= 0) ? valueBytes[vCount] : signByte;
		}
		return resultBytes;
	}

	/**
	 * Adds or removes the target breakpoint for the given type. An unknown type throws inside the
	 * try block, so it is reported as false rather than propagated.
	 */
	@Override
	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException {
		// convert address BigInteger to IAddress
		IAddress addressOfBreakpoint = cpu.createAddress(breakpoint.getAddress().longValue());

		boolean success = false;
		try {
			switch (breakpoint.getType()) {
				// Type numbers must match BREAKPOINT_TYPES.
				case 0: // instruction breakpoint
					if (enabled) {
						cpu.addBreakpoint(addressOfBreakpoint, true);
					} else {
						cpu.removeBreakpoint(addressOfBreakpoint);
					}
					success = true;
					break;
				case 3: // access watchpoint
					if (enabled) {
						cpu.addWatchpoint(addressOfBreakpoint, 1, true);
					} else {
						cpu.removeWatchpoint(addressOfBreakpoint);
					}
					success = true;
					break;
				default:
					throw new UnsupportedOperationException("Unrecognized breakpoint type.");
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Get list of breakpoint types that this debugger can support.
	 *
	 * @return Array of supported breakpoint types.
	 */
	@Override
	public int[] getBreakpointTypes() {
		return BREAKPOINT_TYPES;
	}

	/**
	 * Get name of breakpoint type from defined breakpoint type integer.
	 *
	 * @return Name of breakpoint type.
	 */
	@Override
	public String getBreakpointTypeName(int type) {
		// Find type in BREAKPOINT_TYPES
		int index = 0;
		// BREAKPOINT_TYPES and BREAKPOINT_TYPE_NAMES are parallel arrays, so a name is found by
		// the index of its type. Both arrays must be kept in the same order and length.
		for (; index < BREAKPOINT_TYPES.length && BREAKPOINT_TYPES[index] != type; ++index) {
			// Do nothing in for loop except find index of matched type.
		}
		if (index < BREAKPOINT_TYPES.length) {
			return BREAKPOINT_TYPE_NAMES[index];
		}
		throw new IllegalArgumentException("Invalid breakpoint type.");
	}

	/**
	 * Maximum number of consecutive End Session retry attempts.
	 */
	protected static int MAX_END_SESSION_RETRY_COUNT = 20;

	/**
	 * Breakpoint types supported by this debugger and their associated integer values.
	 */
	public static final int[] BREAKPOINT_TYPES = {0, 3};

	/**
	 * Breakpoint Type Names.
	 */
	public static final String[] BREAKPOINT_TYPE_NAMES = new String[]{"instruction breakpoint", "access watchpoint"};

	/**
	 * Reference to processor object
	 */
	protected IProcessorService cpu;

	/**
	 * Indicator for if client is to stop the current debug action.
	 */
	protected boolean forcedHalt;

	/**
	 * Indicator for if client is to be disconnected from the server.
	 */
	protected boolean forcedDisconnect;

	/**
	 * Count of number of consecutive End Session retry attempts.
	 */
	protected int endSessionRetryCount;
}
