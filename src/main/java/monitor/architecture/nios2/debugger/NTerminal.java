package monitor.architecture.nios2.debugger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.project.Nios2;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.SystemInfo;
import monitor.systeminfo.TerminalComponent;

/**
 * This class is used to start up JTAG UART terminal handling. It starts the
 * <code>nios-monitor-terminal</code> program from the monitor program's
 * <code>bin</code> directory, passing the configured cable and terminal
 * device ID. No terminal is started if no terminal device is configured.
 */
public class NTerminal extends Terminal {

    /** Process output of the terminal process */
    protected OutputStream termOut;
    
    /** Process input of the terminal process */
    protected BufferedInputStream termIn;

    /**
     * Construct a new <code>Terminal</code> object for use within the
     * Nios II debugger.
     * 
     * @param debugger The debugger being used
     */
    public NTerminal(Debugger debugger) {
        super(debugger);
    }

    /**
     * Starts a terminal. This is meant to start a handler that will read any
     * captured bytes (typically, by a non-memory component type) and display them.
     * This handler can be stopped using the <code>stopBackend()</code> method.
     * 
     * @return The result (true = success, false = error)
     */
    @Override
    public boolean launch()
    {
        // Pending characters are cleared only after the base launch succeeds.
        if (!super.launch()) {
            return false;
        } else {
            // Clear all pending characters at the terminal component
            clearAllCharacters((Nios2)debugger.getArchitecture());
            return true;
        }
    }

    /**
     * Starts a terminal handler. This will read any captured bytes
     * (typically, by a non-memory component type) and display them.
     * This handler can be stopped using the <code>stopBackend()</code> method.
     * 
     * @return The result (true = success, false = error)
     */
    @Override
    protected boolean launchBackend() {
        Nios2 nios2 = (Nios2)debugger.getArchitecture();
        // Without a configured terminal device, no process is started and the launch reports
        // failure.
        if (nios2.getSystemConfig().getTerminalDevice() != null) {
            // Start 'nios-monitor-terminal'
            Process termProc;
            try {
                termProc = nios2.executeCommand(
                        composeTerminalExecCommand(nios2)).start();
            } catch (IOException e) {
                Logger.error("ERROR: Could not start nios2-monitor-terminal.exe. (" + e + ")");
                return false;
            }
            termIn = new BufferedInputStream(termProc.getInputStream());
            termOut = termProc.getOutputStream();
            return true;
        }
        return false;
    }

    /**
     * Gets the buffered input stream for accessing stdout/stderr text.
     * 
     * @return The buffered input stream (at least, it will be buffered at the
     *         time of return)
     */
    @Override
    protected BufferedInputStream getInputStream() {
        return termIn;
    }

    /**
     * Gets the output stream for accessing stdin text.
     * 
     * @return The output stream
     */
    @Override
    protected OutputStream getOutputStream() {
        return termOut;
    }

    /**
     * Stops the backend terminal handler.
     */
    @Override
    protected void stopBackend() {
        try {
            // Writes byte 3 (ASCII ETX, Ctrl-C) to the process's stdin. The process is not
            // destroyed here, and write failures are ignored.
            termOut.write(3);
            termOut.flush();
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Ensures there are no placed characters present at the JTAG UART
     * terminal device (if present).
     */
    protected void clearAllCharacters(Nios2 nios2) {
        // Ensure there are no placed characters at the JTAG UART terminal device (if in place)
        SystemInfo systemInfo = nios2.getSystemInfo();
        ArrayList<TerminalComponent> terminalComponents = systemInfo.getTerminalComponents();
        JTAGUARTTerminalComponent jtaguart = null;
        // If several JTAG UART components exist, the last one in the list is used.
        for (TerminalComponent component :  terminalComponents) {
            if (component instanceof JTAGUARTTerminalComponent) {
                jtaguart = (JTAGUARTTerminalComponent)component;
            }
        }
        if (jtaguart == null) {
            return;
        }
        BigInteger baseAddress = BigInteger.valueOf(jtaguart.getBaseAddress());
        // The count-and-drain pass stops on the first DebuggerException; clearing is best effort.
        while (true) {
            int charsLeft;
            try {
                // Reads one 32-bit word at the base address; its upper 16 bits hold the
                // pending-character count. For example, 0x00050041 gives 5.
                charsLeft = debugger.readMemoryValues(baseAddress, 1, 4)[0].shiftRight(16).intValue();
                charsLeft &= 0xffff; // Keep only the lower 16 bits
                while (charsLeft > 0) {
                    // Clear out any characters
                    debugger.readMemoryValues(baseAddress, 1, 4);
                    charsLeft--;
                }
                break; // No more characters left
            } catch (DebuggerException e) {
                // Read error, leave any remaining characters in place
                Logger.error("ERROR: Could not clear JTAG UART characters. (" + e + ")");
                return;
            }
        }
    }

    private static String[] composeTerminalExecCommand(Nios2 nios2) {
        // Arguments are the terminal program path under the monitor root's bin directory, the
        // cable, and the terminal device ID.
        return new String[] {Globals.gHost.getMonitorProgramRootDir() +
                File.separator + "bin" + File.separator + "nios-monitor-terminal",
                nios2.getSystemConfig().getCable(),
                String.valueOf(nios2.getSystemConfig().getTerminalDeviceID())};
    }

}
