/*
 * Drives a Nios II target through an external nios2-gdb-server process and a GDB remote connection
 * on TCP port basePortNumber plus a per-cable, per-instance offset worked out in the constructor.
 * loadProgram and resetSystem launch the server with argument arrays from the compose methods and
 * read its output until a success line appears. startSession and resetSystem then connect and
 * initialize the debugger objects. continueExec steps off any breakpoint and sends continue
 * packets, parsing each stop reply, until a halt condition is met. Symbols and source code are
 * loaded once and reused, and the resetting flag silences the reuse messages during a reset.
 */
package monitor.architecture.nios2.debugger.gdb;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.architecture.nios2.debugger.trace.NTrace;
import monitor.misc.NumberFormat;
import monitor.os.SystemInformation;
import monitor.project.Nios2;
import monitor.systeminfo.SystemIDComponent;

// Class NGDBDebugger
//
// An abstract subclass of GDBDebugger
public abstract class NGDBDebugger
    extends GDBDebugger
{
    // Constructor NGDBDebugger()
    //
    // Constructor
    public NGDBDebugger(
        Nios2  arch
    )
    {
        // The superclass gets the same object; a Nios2-typed copy is kept in arch so Nios
        // II-specific configuration calls need no casts.
        super(arch);

        this.arch = arch;

        SystemInformation  sysInfo = arch.getSystemInformation();

        int  maxPortsPerCable = sysInfo.getMaxPortsPerCable();
        // A negative count from the system information is treated as unknown and replaced by the
        // default of 10 ports per cable.
        if (maxPortsPerCable < 0)
            maxPortsPerCable = DEFAULT_MAX_PORTS_PER_CABLE;

        // The offset starts at the CPU's JTAG hub instance ID and then gets room for each cable
        // listed before the configured one.
        gdbConnectionPortOffset = arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID();

        String []  cables =
            Globals.gHost.getCableStrings().getCableStrings();

        // Worked example: instance ID 1 on the third listed cable (index 2) with 10 ports per
        // cable gives 1 + 2 * 10 = 21. If the configured cable is not in the list, the offset
        // stays at the instance ID. If it appears more than once, the first match wins because of
        // the break.
        for (int i = 0; i < cables.length; ++i)
            if (cables[i].equals(arch.getSystemConfig().getCable()))
            {
                gdbConnectionPortOffset += (i * maxPortsPerCable);
                break;
            }
    }

    // startSession()
    //
    // Overridden to start debugger session
    //
    // Does basic initialization functions
    public boolean startSession()
    {
        // Connects on the same offset that was passed to the server through --tcpport, so both
        // sides agree on the port.
        if (!createConnection(gdbConnectionPortOffset))
            return false;

        ProgramConfig  currentProgramConfig = arch.getProgramConfig();

        // With no program configuration, or a disabled one, a blank SREC configuration is used
        // only while the debugger objects are initialized. The caller's configuration is put back
        // on both the failure and the success path below.
        if ((currentProgramConfig == null) ||
                (!currentProgramConfig.isConfigurationEnabled()))
            arch.setProgramConfig(ProgramConfig.
                createBlankSRECProgramConfig());

        boolean  initResult;

        // A blank SREC configuration takes an explicit flag set for initDebuggerObjects; any other
        // configuration takes the no-argument version.
        if (arch.getProgramConfig().isBlankSRECConfig())
            initResult = initDebuggerObjects(false, false, true, true,
                true, true, true, true, true, true);
        else
            initResult = initDebuggerObjects();

        if (!initResult)
        {
            // On init failure the connection that was just made is dropped, so the session never
            // stays half open.
            disconnectConnection();
            setStatus("Init error");
            arch.setProgramConfig(currentProgramConfig);

            return false;
        }

        setStatus("Paused");
        arch.setProgramConfig(currentProgramConfig);

        // The superclass session start runs only after local connection and initialization have
        // succeeded.
        return super.startSession();
    }

    // loadProgram()
    //
    // Overridden to load program
    public boolean loadProgram()
    {
        // Saved so that every return path, including the exception path, can restore it after a
        // temporary blank SREC configuration.
        ProgramConfig  currentProgramConfig = arch.getProgramConfig();

        try
        {
            if ((currentProgramConfig == null) ||
                    (!currentProgramConfig.isConfigurationEnabled()))
                arch.setProgramConfig(ProgramConfig.
                    createBlankSRECProgramConfig());

            setStatus("Loading");
            // The server process is kept in gdbProc. The method does not wait for it to exit; it
            // only reads output until verification is reported.
            ProcessBuilder  gdbProcBuilder =
                arch.executeCommand(composeGDBExecCommand());
            gdbProc = gdbProcBuilder.start();
            BufferedReader  gdbIn = new BufferedReader(
                new InputStreamReader(gdbProc.getInputStream()));

            String  msgs = "";
            String  str;
            boolean  verifyFailed = false;

            // Lines are collected into msgs joined by newlines. Reading stops at the first
            // "Verified OK" line. A "Verify failed" line only sets a flag, and reading goes on
            // until the stream ends.
            while ((str = gdbIn.readLine()) != null)
            {
                if (msgs.length() > 0)
                    msgs += "\n";
                msgs += str;

                if (str.startsWith("Verified OK"))
                    break;

                else if (str.startsWith("Verify failed"))
                    verifyFailed = true;
            }

            // A null line means the output ended without "Verified OK". That counts as a failed
            // load whether or not a "Verify failed" line was seen.
            if (str == null)
            {
                gdbIn.close();

                Logger.error(msgs);

                // The flag only adds the list of likely causes after the collected output has been
                // logged as an error.
                if (verifyFailed)
                {
                    Logger.log(DebuggerOutput.ERROR,
                        "\nPossible causes for the SREC verification failure:");
                    Logger.log(DebuggerOutput.ERROR,
                        "1. Not enough memory in your Nios II system to " +
                        "contain the SREC file.");
                    Logger.log(DebuggerOutput.ERROR,
                        "2. The locations in your SREC file do not " +
                        "correspond to a memory device.");
                    Logger.log(DebuggerOutput.ERROR,
                        "3. You may need a properly configured PLL to " +
                        "access the SDRAM or Flash memory.");
                }

                setStatus("Error");
                arch.setProgramConfig(currentProgramConfig);
                return false;
            }

            else
                Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);

            setStatus("Loaded");
        }

        catch (Exception e)
        {
            // Catches any failure, including an error thrown while starting the process or reading
            // its output, and reports it as a failed load.
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger " +
                "server. (" + e + ")");
            setStatus("Error");
            arch.setProgramConfig(currentProgramConfig);
            return false;
        }

        arch.setProgramConfig(currentProgramConfig);

        return true;
    }

    // continueExec()
    //
    // Overridden to continue execution
    public void continueExec()
        throws DebuggerException
    {
        // Must run before the loop; onContinueEnd below is its matching call on every normal exit.
        onContinueStart();

        // The PC is read from the original registers before they are swapped, so the first
        // breakpoint check uses the paused location.
        BigInteger  curPC =
            registers.getValue(registers.getProgramCounter());

        // During the run a fresh register set receives the values from stop packets. The finally
        // block puts the original object back, even when an exception or the early return leaves
        // the loop.
        NGDBRegisters  origRegisters = (NGDBRegisters)registers;
        registers = (NGDBRegisters)createRegisters();

        boolean  done = false;

        try
        {
            do
            {
                // Step over a breakpoint at the current PC first
                if (breakpoints.hasBreakpoint(0, curPC))
                {
                    String  response = gdbConn.sendCommand("s");

                    StopReplyPacketType  type =
                        parseStopReplyPacketType(response);
                    switch (type)
                    {
                        case EXITED:
                            Logger.log(DebuggerOutput.WARNING,
                                "GDB WARNING: Program has exited.");
                            break;

                        case TERMINATED:
                            Logger.log(DebuggerOutput.WARNING,
                                "GDB WARNING: Program has terminated.");
                            break;

                        case UNKNOWN:
                            if (!forcedHalt)
                                Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown " +
                                    "stop reply packet type. See GDB log " +
                                    "for more details.");
                            break;
                    }
                }

                // Blocks until the target stops or the connection is broken.
                String  response = gdbConn.sendCommand("c");

                // Stop here after a forced disconnection
                if (forcedDisconnect)
                {
                    forcedDisconnect = false;
                    onContinueEnd(true);
                    return;
                }

                StopReplyPacketType  type =
                    parseStopReplyPacketType(response);

                switch (type)
                {
                    case STOP:
                        // Each stop packet updates the temporary registers and the expression
                        // evaluator. It also updates curPC, so the next pass checks for a
                        // breakpoint at the new stop address.
                        BigInteger []  regValues =
                            extractStopReplyRegisterValues(response);
                        if (regValues != null)
                        {
                            ((NGDBRegisters)registers).
                                updateAllValues(regValues);
                            expressionEvaluator.
                                updateRegisterValues(registers);
                            expressionEvaluator.refreshValues();

                            curPC = registers.getValue(registers.
                                getProgramCounter());
                            String  curPCStr = arch.
                                convertMemoryAddressValueToString(
                                curPC, NumberFormat.UNSIGNED_HEXADECIMAL,
                                true, true);

                            // A forced halt takes priority over breakpoint testing and always ends
                            // the loop.
                            if (forcedHalt)
                            {
                                Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped " +
                                    "@ " + curPCStr);

                                done = true;
                            }

                            else
                            {
                                // NO_HIT means the target stopped without a known breakpoint, so
                                // the instruction at the PC is disassembled to tell the cause.
                                // HIT_AND_HALT stops with a message. Any other result leaves done
                                // false, so the loop steps over the breakpoint and continues.
                                Breakpoints.BreakpointTestResult  breakpointTestResult =
                                    breakpoints.testBreakpoints();
                                if (breakpointTestResult.testResult ==
                                        Breakpoint.TestResult.NO_HIT)
                                {
                                    Instruction  instr;

                                    try
                                    {
                                        instr = disassembler.
                                            disassemble(curPC);
                                    }

                                    catch (InstructionAddressException e)
                                    {
                                        // Checked disassembly errors are rethrown unchecked and
                                        // escape continueExec; the finally block still restores
                                        // the registers.
                                        throw new RuntimeException(e);
                                    }

                                    catch (MemoryAddressException e)
                                    {
                                        throw new RuntimeException(e);
                                    }

                                    // If the instruction is a breakpoint
                                    // instruction, then we hit a software
                                    // breakpoint
                                    if ((instr instanceof RType) &&
                                            (((RType)instr).
                                               getOpCodeExtId() == 0x34))
                                    {
                                        Logger.log(DebuggerOutput.BREAKPOINT,
                                            "BREAK: Software breakpoint @ " +
                                            curPCStr);

                                        done = true;
                                    }

                                    // For all other instructions, print
                                    // out a warning that we hit something
                                    else
                                    {
                                        Logger.log(DebuggerOutput.BREAKPOINT,
                                            "BREAK: Program break @ " +
                                            curPCStr + " (possible " +
                                            "watchpoint)");

                                        done = true;
                                    }
                                }

                                else if (breakpointTestResult.
                                        testResult == Breakpoint.TestResult.HIT_AND_HALT)
                                {
                                    Expression  breakpointCondition =
                                        breakpointTestResult.breakpoint.
                                        getCondition();
                                    String  conditionStr =
                                        breakpointCondition.
                                        getSingleLineExpressionString();

                                    // An empty condition string leaves out the suffix, so an
                                    // unconditional breakpoint logs only the address.
                                    Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " +
                                        "Program break @ " + curPCStr +
                                        ((conditionStr.length() > 0) ?
                                            (" (Condition '" + conditionStr +
                                            "' met.)") : ""));

                                    done = true;
                                }
                            }
                        }

                        else
                        {
                            // A STOP reply without parsable register values ends the run, because
                            // the PC and breakpoints cannot be evaluated.
                            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not " +
                                "extract register values from stop reply " +
                                "packet. See GDB log for more details.");
                            done = true;
                        }
                        break;

                    case EXITED:
                        Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
                        done = true;
                        break;

                    case TERMINATED:
                        Logger.log(DebuggerOutput.WARNING,
                            "WARNING: Program has terminated.");
                        done = true;
                        break;

                    case UNKNOWN:
                        if (!forcedHalt)
                            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop " +
                                "reply packet type. See GDB log for more " +
                                "details.");
                        done = true;
                        break;
                }
            }

            while (!done);
        }

        finally
        {
            registers = origRegisters;
        }

        // Reloads the restored register set from the target, because the values seen during the
        // run were only written into the temporary one.
        registers.refreshAllValues();

        // forcedHalt is cleared before the callback so the next continueExec starts clean, while
        // the callback still learns whether this stop was forced.
        boolean  cachedForcedHalt = forcedHalt;
        forcedHalt = false;
        onContinueEnd(cachedForcedHalt);
    }

    // resetSystem()
    //
    // Overridden to reset the system
    public boolean resetSystem()
    {
        // Tells initSymbols and initSourceCode to skip their reuse messages during the
        // re-initialization below. Every return path clears it again.
        resetting = true;

        if (areDebugActionsInProgress())
        {
            try
            {
                // Makes a running continueExec return as soon as its pending continue reply comes
                // back, instead of parsing it.
                forcedDisconnect = true;
                stopExec();
            }

            catch (DebuggerException e)
            {
                Logger.log(DebuggerOutput.ERROR,
                    "GDB ERROR: Could not stop execution.");
            }

            // Polls every 100 ms until the running debug actions finish. Interrupts are swallowed,
            // so the wait ends only when no actions remain.
            while (areDebugActionsInProgress())
            {
                try
                {
                    Thread.sleep(100);
                }

                catch (InterruptedException e)
                {
                }
            }
        }

        // The old connection is dropped before a new server is started for the same port.
        disconnectConnection();

        try
        {
            setStatus("Resetting");
            // The reset command adds --no-verify, so success is signalled by a "Downloaded" line
            // rather than "Verified OK".
            ProcessBuilder  gdbProcBuilder =
                arch.executeCommand(composeGDBResetExecCommand());
            gdbProc = gdbProcBuilder.start();
            BufferedReader  gdbIn = new BufferedReader(
                new InputStreamReader(gdbProc.getInputStream()));

            String  msgs = "";
            String  str;
            boolean  resetFailed = false;

            while ((str = gdbIn.readLine()) != null)
            {
                if (msgs.length() > 0)
                    msgs += "\n";
                msgs += str;

                // The text after the prefix must start with "OK". If the prefix appears on more
                // than one line, the last one decides the flag.
                if (str.startsWith(GDB_RESET_PAUSE_PREFIX))
                    resetFailed = !str.
                        substring(GDB_RESET_PAUSE_PREFIX.length()).
                        startsWith("OK");

                else if (str.startsWith("Downloaded"))
                    break;
            }

            // Output that ends before a "Downloaded" line, or a reset-and-pause step that did
            // not report OK, counts as a failed reset.
            if ((str == null) || resetFailed)
            {
                gdbIn.close();

                Logger.error(msgs);

                setStatus("Error");
                resetting = false;
                return false;
            }

            else
                Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
        }

        catch (Exception e)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger " +
                "server. (" + e + ")");
            setStatus("Error");
            resetting = false;
            return false;
        }

        // Reconnects with the same port offset as the server just started, as startSession does.
        if (!createConnection(gdbConnectionPortOffset))
        {
            resetting = false;
            return false;
        }

        // A reset always uses the full no-argument initialization, and symbols and source code are
        // reused through the once-only overrides.
        if (!initDebuggerObjects())
        {
            disconnectConnection();
            setStatus("Init error");
            resetting = false;

            return false;
        }

        resetting = false;

        setStatus("Paused");
        // The reset callback fires only after the status has been set to Paused and the objects
        // are initialized.
        onSystemReset();

        Logger.log(DebuggerOutput.INFO, "System reset complete.");

        return true;
    }

    // composeGDBExecCommand()
    //
    // Composes the GDB debugger server executing command
    protected String []  composeGDBExecCommand()
    {
        // These stay null unless exactly one system ID component exists. They are used only when
        // hasSysId is true.
        BigInteger  sysIdBaseAddress = null;
        String  sysIdId = null;
        String  sysIdTimestamp = null;
        boolean  hasSysId = true;

        ArrayList<SystemIDComponent>  systemIDComponents =
            arch.getSystemInfo().getSystemIDComponents();

        // More than one component is logged as an error and all of them are ignored. None means
        // there is nothing to check.
        if (systemIDComponents.size() > 1)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Incorrect number of system ID " +
                "components. There are " + systemIDComponents.size() +
                " system ID components, but there can only be " +
                "one. Ignoring system ID components.");
            hasSysId = false;
        }

        else if (systemIDComponents.isEmpty())
            hasSysId = false;

        else
        {
            SystemIDComponent  systemIDComponent = systemIDComponents.get(0);
            // With exactly one component, its values are read in any case, but the ID arguments
            // are added only if the configured CPU device masters it.
            hasSysId = systemIDComponent.isMasteredBy(arch.getSystemConfig().getCPUDevice());
            sysIdBaseAddress = BigInteger.valueOf(systemIDComponent.getBaseAddress());
            sysIdId = systemIDComponent.getID();
            sysIdTimestamp = systemIDComponent.getTimestamp();
        }

        // Nine fixed entries (program name, -r, -c, cable, --tcpport, port, --instance, instance
        // ID, SREC path), plus three for --sidp, --id and --timestamp, giving 12 when a system ID
        // is used.
        String []  args = new String[9 + (hasSysId ? 3 : 0)];
        int  index = 0;

        args[index++] = "nios2-gdb-server";
        args[index++] = "-r";
        args[index++] = "-c";
        args[index++] = arch.getSystemConfig().getCable();
        args[index++] = "--tcpport";
        // Example: a base port of 2342 and an offset of 21 pass 2363. The connection opened later
        // uses the same sum.
        args[index++] = String.valueOf(basePortNumber +
            gdbConnectionPortOffset);
        args[index++] = "--instance";
        args[index++] = String.valueOf(arch.getSystemConfig().
            getCPUDeviceJTAGHubInstanceID());

        if (hasSysId)
        {
            // The base address is written as unsigned hexadecimal through the architecture's
            // address formatter.
            args[index++] = "--sidp=" + arch.
                convertMemoryAddressValueToString(sysIdBaseAddress,
                    NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
            args[index++] = "--id=" + sysIdId;
            args[index++] = "--timestamp=" + sysIdTimestamp;
        }

        String  srecName = arch.getProgramConfig().getSRECFileName();
        String  osName = arch.getOSName();
        // The test is a case-sensitive check for lowercase "windows" in the OS name. On a match,
        // the SREC path is converted to POSIX form before it is passed to the server.
        if (osName.contains("windows"))
            srecName = arch.convertDosPathToPosix(srecName);

        args[index++] = srecName;

        return args;
    }

    // composeGDBResetExecCommand()
    //
    // Composes the GDB debugger server reset command
    protected String []  composeGDBResetExecCommand()
    {
        // Same cable, port and instance arguments as the load command, but with --no-verify and no
        // system ID arguments, and the SREC path is passed unchanged.
        return new String []
        {
           "nios2-gdb-server",
           "-r",
           "-c",
           arch.getSystemConfig().getCable(),
           "--tcpport",
           String.valueOf(basePortNumber + gdbConnectionPortOffset),
           "--no-verify",
           "--instance",
           String.valueOf(arch.getSystemConfig().
               getCPUDeviceJTAGHubInstanceID()),
           arch.getProgramConfig().getSRECFileName(),
        };
    }

    // createRegisters()
    //
    // Overridden to create registers
    public Registers  createRegisters()
    {
        // NGDBRegisters holds 39 registers and reports register 32 as the program counter;
        // continueExec also uses this method for its temporary register set.
        return new NGDBRegisters(this);
    }

    // createTrace()
    //
    // Overridden to create trace
    public Trace  createTrace()
    {
        // Supplies the Nios II trace implementation for the superclass's generic trace handling.
        return new NTrace(this);
    }

    // initSymbols()
    //
    // Overridden to initialize the symbols only once and reuse them
    // in later sessions
    protected boolean  initSymbols()
    {
        // Only the first successful call loads symbols; later calls return true without loading.
        // The reuse message is skipped while resetting.
        if (!symbolsInitialized)
        {
            // The flag takes the superclass result, so a failed load is tried again on the next
            // session instead of being marked done.
            symbolsInitialized = super.initSymbols();
            return symbolsInitialized;
        }

        else if (!resetting)
        {
            Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
            return true;
        }

        // Reached only while resetting, when symbols are already loaded and the reuse message is
        // skipped.
        return true;
    }

    // initSourceCode()
    //
    // Overridden to initialize the source code only once and reuse it
    // in later sessions
    protected boolean  initSourceCode()
    {
        // Only the first successful call loads source code; later calls return true. The reuse
        // message is skipped while resetting.
        if (!sourceCodeInitialized)
        {
            sourceCodeInitialized = super.initSourceCode();
            return sourceCodeInitialized;
        }

        else if (!resetting)
        {
            Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
            return true;
        }

        // Reached only while resetting, after source code has already been loaded.
        return true;
    }

    // initRegisters()
    //
    // Overridden to zero out general-purpose registers
    protected boolean  initRegisters()
    {
        // Register values are written only after the superclass has set up the register set
        // successfully.
        if (!super.initRegisters())
            return false;

        try
        {
            // Writes zero to registers 0 through 31 except 25 and 30. Each write can fail, and the
            // first failure aborts initialization.
            for (int  regId = 0; regId <= 31; ++regId)
                if ((regId != 25) && (regId != 30))
                    registers.setValue(regId, BigInteger.ZERO);
        }

        catch (DebuggerException e)
        {
            Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not write zero to " +
                "general-purpose registers. See GDB log for more details.");
            return false;
        }

        // Clearing the flags keeps the zeroing from being reported as user-visible register
        // changes.
        registers.clearChangedFlags();

        return true;
    }

    /**
     * The same object passed to the superclass, kept with its Nios2 type.
     */
    private Nios2  arch;
    /**
     * Replaced each time loadProgram or resetSystem starts a server.
     */
    private Process  gdbProc;
    /**
     * Stays true for the life of this debugger object once symbols have loaded, which lets later
     * sessions reuse them.
     */
    private boolean  symbolsInitialized;
    /**
     * Same once-only rule as symbolsInitialized, applied to source code.
     */
    private boolean  sourceCodeInitialized;
    /**
     * True only while resetSystem runs. Every return from resetSystem sets it false.
     */
    private boolean  resetting;
    /**
     * Fixed in the constructor and used both for --tcpport and for createConnection, so the two
     * always match.
     */
    private int  gdbConnectionPortOffset;

    /**
     * Used when the system information reports a negative number of ports per cable.
     */
    public static final int  DEFAULT_MAX_PORTS_PER_CABLE = 10;
    /**
     * Colour used when logging the server's output after a successful load or reset.
     */
    public static final Color  PROG_OUTPUT_COLOR =
        new Color(0x09a686);
    /**
     * resetSystem strips this prefix from a server output line and expects the rest to start with
     * "OK".
     */
    public static final String  GDB_RESET_PAUSE_PREFIX =
        "Resetting and pausing target processor: ";
}
