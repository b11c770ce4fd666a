/*
 * Drives a Nios II processor through the System Console debugger base class. startSession opens
 * the processor on the configured cable and JTAG hub instance, builds the debugger objects and
 * only then starts the base session. loadProgram runs nios2-gdb-server as a separate process to
 * write the SREC file and reads its output for a verification line. continueExec resumes the CPU
 * and sorts out each stop until one of them ends the run. The symbolsInitialized,
 * sourceCodeInitialized and resetting flags let resetSystem rebuild the debugger objects while
 * keeping symbols and source loaded earlier.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.systemconsole.SystemConsoleDebugger;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.misc.NumberFormat;
import monitor.project.Nios2;
import monitor.systeminfo.SystemIDComponent;
import monitor.systeminfo.SystemInfo;

public abstract class NSystemConsoleDebugger extends SystemConsoleDebugger {

	/**
	 * Colour used when logging the gdb-server output of a successful load.
	 */
	public static final Color PROG_OUTPUT_COLOR = new Color(9, 166, 134);
	
	private Nios2 arch;
	
	/**
	 * Set once super.initSymbols succeeds; a failed load leaves it false so the next call tries
	 * again.
	 */
	private boolean symbolsInitialized;
	private boolean sourceCodeInitialized;
	/**
	 * True from the start of resetSystem until the debugger objects are rebuilt; while set,
	 * initSymbols and initSourceCode reuse data without logging. If the reset fails it stays true.
	 */
	private boolean resetting;
	
	public NSystemConsoleDebugger(Nios2 arch) {
		super(arch);
		this.arch = arch;
	}
		
	@Override
	public boolean startSession() {
		SystemConfig sysConfig = arch.getSystemConfig();
		if (!openProcessor(sysConfig.getCable(), sysConfig.getCPUDeviceJTAGHubInstanceID())) return false;
		ProgramConfig currentProgramConfig = arch.getProgramConfig();
		// A null or disabled config is replaced by a blank SREC config only while initializing;
		// the caller's config, even null, is put back on both the failure and the success path.
		if (currentProgramConfig == null || (!currentProgramConfig.isConfigurationEnabled())){
			//Make sure we have a new SREC program config 
			arch.setProgramConfig(ProgramConfig.createBlankSRECProgramConfig());			
		}
		boolean initResult;
		if (arch.getProgramConfig().isBlankSRECConfig()) {
			// A blank SREC config calls initDebuggerObjects with explicit flags, the first two
			// false, instead of the default overload.
			initResult = initDebuggerObjects(false, false, true, true, true, true, true, true, true, true);
		} else {
			initResult = initDebuggerObjects();
		}
		if (!initResult) {
			closeProcessor();
			setStatus("Init error");
			arch.setProgramConfig(currentProgramConfig);
			return false;
		}
		setStatus("Paused");
		arch.setProgramConfig(currentProgramConfig);
		return super.startSession();
	}

	@Override
	public boolean loadProgram() {
		// The cable is checked before the program config is touched, so this early return needs no
		// restore.
		if (!arch.checkCable()) return false;
		ProgramConfig currentProgramConfig = arch.getProgramConfig();
		try {
			if (currentProgramConfig == null || (!currentProgramConfig.isConfigurationEnabled())){
				//Make sure we have a new SREC program config 
				arch.setProgramConfig(ProgramConfig.createBlankSRECProgramConfig());
			}

			setStatus("Loading");
			ProcessBuilder gdbProcBuilder = arch.executeCommand(composeGDBExecCommand());
			Process gdbProc = gdbProcBuilder.start();
			BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
			String str;
			String msgs = "";
			boolean verifyFailed = false;
			try {
				// Every line is added to msgs, separated by newlines. Reading stops early only on
				// "Verified OK"; a "Verify failed" line just sets the flag and reading goes on to
				// EOF.
				while ((str = gdbIn.readLine()) != null) {
					if (msgs.length() > 0) msgs += "\n";
					msgs += str;
					if (str.startsWith("Verified OK")) {
						break;
					} else if (str.startsWith("Verify failed")) {
						verifyFailed = true;
					}
				}
			} finally {
				// All three process streams are closed whether reading ends normally or throws.
				gdbIn.close();
				gdbProc.getOutputStream().close();
				gdbProc.getErrorStream().close();
			}
			// The loop breaks only on "Verified OK", so a null str means the upload was never
			// confirmed; the three hints are printed only if an explicit failure line was seen.
			if (str == null) {
				gdbIn.close();
				// Got EOF before getting the verification OK message
				Logger.error(msgs);
				if (verifyFailed) {
					Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
					Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
					Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
					Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
				}
				setStatus("Error");
				arch.setProgramConfig(currentProgramConfig);
				return false;
			}
			Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
			setStatus("Loaded");

		} catch (Exception e) {
			// Any exception from composing the command, starting the process or reading its output
			// ends up here, and the config is restored as on the other exit paths.
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server to load the program. (" + e + ")");
			setStatus("Error");
			arch.setProgramConfig(currentProgramConfig);
			return false;
		}
		arch.setProgramConfig(currentProgramConfig);
		return true;
	}
	
	@Override
	public void continueExec() throws DebuggerException {
		onContinueStart();

		BigInteger curPC = registers.getValue(registers.getProgramCounter());
		
		// A fresh register set is used during the run so that refreshes inside the loop don't
		// change the set the caller holds; the finally block puts the original back, and it is
		// refreshed once at the end.
		Registers origRegisters = registers;
		registers = createRegisters();
		
		try {
			boolean done = false;
			// Each pass resumes the CPU and classifies the stop. Only a result other than NO_HIT
			// or HIT_AND_HALT loops again, and the next pass first steps past the breakpoint at
			// the current PC.
			do {
				if (breakpoints.hasBreakpoint(0, curPC)) {
					// Step past the breakpoint at the current PC so it is not hit again immediately
					try {
						cpu.singleStep();
					} catch (Exception e) {
						throw new DebuggerException("Could not perform an initial single step during the continue operation. (" + e + ")");
					}
				}
				try {
					cpu.leaveDebugMode();
					waitForDebugMode();
				} catch (Exception e) {
					throw new DebuggerException("Could not leave debug mode to perform a continue operation. (" + e + ")");
				}
				// A disconnect set by resetSystem makes the continue return at once, reported as
				// forced, without refreshing registers; the finally block still restores the
				// original registers.
				if (forcedDisconnect) {
					forcedDisconnect = false;
					onContinueEnd(true);
					return;
				}
				// Registers are refreshed before the expression evaluator is updated, so
				// expressions see the new values, and before the PC used to classify the stop is
				// read.
				registers.refreshAllValues();
				expressionEvaluator.updateRegisterValues(registers);
				expressionEvaluator.refreshValues();
				curPC = registers.getValue(registers.getProgramCounter());
				String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
				// A forced halt is checked before breakpoints, so it is reported even when the
				// stop PC holds a breakpoint.
				if (forcedHalt) {
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
					done = true;
					break;
				}
				Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
				if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
					// No breakpoint hit detected, so check whether a BREAK instruction stopped the program.
					Instruction instr;
					try {
						instr = disassembler.disassemble(curPC);
					} catch (InstructionAddressException e) {
						throw new RuntimeException(e);
					} catch (MemoryAddressException e) {
						throw new RuntimeException(e);
					}
					// Only an R-type instruction with extended opcode 0x34 gives the
					// software-breakpoint message; any other instruction at the stop PC falls
					// through to the generic program-break message.
					if (instr instanceof RType) {
						if (((RType)instr).getOpCodeExtId() == 0x34) {
							// BREAK instruction
							Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software breakpoint @ " + curPCStr);
							done = true;
							break;
						}
					}
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
					done = true;
					break;
				} else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
					// Breakpoint hit
					Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
					String conditionStr = breakpointCondition.getSingleLineExpressionString();
					// The condition is appended only when it has text, giving for example "BREAK:
					// Program break @ <pc> (Condition 'x > 3' met.)".
					Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + (conditionStr.length() > 0 ?  " (Condition '" + conditionStr + "' met.)" : ""));
					done = true;
					break;
				}
			} while (!done); 
		} finally {
			registers = origRegisters;	
		}

		registers.refreshAllValues();
		// forcedHalt is cleared before onContinueEnd so the next continue starts clean, while the
		// cached value tells the callback how this run ended.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;

		onContinueEnd(cachedForcedHalt);
	}
	
	protected boolean openProcessor(String cable, int cpuJTAGHubInstanceID) {
		// Passes "Nios2" to the base class along with the cable and hub instance.
		return super.openProcessor(cable, cpuJTAGHubInstanceID, "Nios2");
	}
	
	/**
	 * Forces system reset. If program execution has started, then we must make sure we first stop
	 * everything before proceeding.
	 */	
	@Override
	public boolean resetSystem() {
		resetting = true;
		
		// Check if program execution has started. If it has, stop it first.
		if (areDebugActionsInProgress()) {
			try {
				// Setting forcedDisconnect before stopExec makes a running continueExec loop
				// return early instead of classifying the stop.
				forcedDisconnect = true;
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not stop program execution. (" + e + ")");
			}
			
			// Make sure everything in the processing queue is finished before proceeding
	    	while (areDebugActionsInProgress()) {
 				// Polls every 100 ms with no time limit; an interrupt only ends the current sleep.
 				try { Thread.sleep(100); } catch (InterruptedException e) { }
	    	}
		}
		try {  
			setStatus("Resetting");
			cpu.resetAndEnterDebugMode();
		} catch (Exception e) {
			Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Error resetting the processor. (" + e + ")");
			setStatus("Error");
			return false;
		}

		// initDebuggerObjects runs while resetting is still true, so symbols and source already
		// loaded are reused silently. On failure the processor is closed and resetting stays set.
		if (!initDebuggerObjects()) {
			closeProcessor();
			setStatus("Init error");
			return false;
		} else {
			resetting = false;
			setStatus("Paused");
			onSystemReset();
			Logger.log(DebuggerOutput.INFO, "System reset complete.");
			return true;
		}
	}

	/**
	 * The argument array has 7 entries, or 10 when the first system ID component is mastered by
	 * the CPU device, for example: nios2-gdb-server -r -c <cable> --instance <id> <srec file>.
	 */
	protected String[] composeGDBExecCommand() {
		boolean hasSysId = false;
		BigInteger sysIdBaseAddress = null;
		String sysIdId = null;
		String sysIdTimestamp = null;
		SystemInfo systemInfo = arch.getSystemConfig().getSystemInfo();
		ArrayList<SystemIDComponent> systemIDComponents = systemInfo.getSystemIDComponents();
		if (systemIDComponents.size() > 1) {
			Logger.warning("More than one system ID compoent detected. Using the first one in the list.");
		}
		if (systemIDComponents.size() >= 1) {
			SystemIDComponent systemIDComponent = systemIDComponents.get(0);
			// A system ID component not mastered by the CPU device adds no arguments.
			if (systemIDComponent.isMasteredBy(arch.getSystemConfig().getCPUDevice())) {
				hasSysId = true;
				sysIdBaseAddress = BigInteger.valueOf(systemIDComponent.getBaseAddress());
				sysIdId = systemIDComponent.getID();
				sysIdTimestamp = systemIDComponent.getTimestamp();
			}
		}
		// The array size must match the number of assignments below; the SREC file name is always
		// the last entry.
		String[] args = new String[7 + (hasSysId ? 3 : 0)];
		int index = 0;
		args[index++] = "nios2-gdb-server";
		args[index++] = "-r";
		args[index++] = "-c";
		args[index++] = arch.getSystemConfig().getCable();
		args[index++] = "--instance";
		args[index++] = String.valueOf(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
		if (hasSysId) {
			args[index++] = "--sidp=" + arch.convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			args[index++] = "--id=" + sysIdId;
			args[index++] = "--timestamp=" + sysIdTimestamp;
		}
		args[index++] = arch.getProgramConfig().getSRECFileName();
		return args;
	}

	@Override
	public Registers createRegisters() {
		return new NSystemConsoleRegisters(this);
	}
	
	@Override
	protected boolean initSymbols() {
		// Returns true without reloading after the first successful call.
		if (!symbolsInitialized) {
			symbolsInitialized = super.initSymbols();
			return symbolsInitialized;
		} else if (!resetting) {
			Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
			return true;
		} else {
			return true;
		}
	}

	@Override
	protected boolean initSourceCode() {
		// Same one-time load as initSymbols, with its own flag; a failed load leaves the flag
		// false so the next call tries again.
		if (!sourceCodeInitialized) {
			sourceCodeInitialized = super.initSourceCode();
			return sourceCodeInitialized;
		} else if (!resetting) {
			Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
			return true;
		} else {
			return true;
		}
	}	
	
	@Override
	protected boolean initRegisters() {
		if (!super.initRegisters()) return false;
		try {
			// General-purpose registers 0 to 31 are zeroed after the base class sets the registers
			// up. The first failed write stops the loop and returns false.
			for (int regId=0; regId<=31; regId++) {
				// Registers 25 and 30 are not editable, so they are left untouched
				if (regId == 25 || regId == 30) continue;
				registers.setValue(regId, BigInteger.ZERO);
			}
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
			return false;
		}
		// Clears the change flags so that zeroing the registers is not shown as a change.
		registers.clearChangedFlags();
		return true;
	}

}
