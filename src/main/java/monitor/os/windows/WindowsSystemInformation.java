package monitor.os.windows;

import java.io.File;

import monitor.os.SystemInformation;

/**
 * Operating System-specific functions for the Windows operating system.<br/>
 * <br/>
 * See {@link SystemInformation SystemInformation the interface class} for more information.
 * 
 * @see SystemInformation SystemInformation
 */
public class WindowsSystemInformation implements SystemInformation {

	/**
	 * Returns the root directory of the user's Quartus II installation. If the user has not defined a
	 * specific directory, for example through the QUARTUS_ROOTDIR environment variable on Windows,
	 * the function returns null.
	 * @return The root directory of the Quartus II installation if it has been defined; otherwise, null.
	 * 
	 * @see SystemInformation#getQuartusRootDir()
	 */
	@Override
	public String getQuartusRootDir() {
		// Returns null when the variable is unset; the value is returned exactly as set, including
		// any trailing separator.
		return System.getenv("QUARTUS_ROOTDIR");
	}
	
	/**
	 * Returns the root directory of the user's Nios II installation. If the user has not defined a
	 * specific directory, for example through the SOPC_KIT_NIOS2 environment variable on Windows,
	 * the function returns null.
	 * @return The root directory of the Nios II installation if it has been defined; otherwise, null.
	 * 
	 * @see SystemInformation#getNiosRootDir()
	 */
	@Override
	public String getNiosRootDir() {
		return System.getenv("SOPC_KIT_NIOS2");
	}
	
	/**
	 * Returns the root directory of the user's SOPC builder installation. If the user has not defined a
	 * specific directory, for example through the SOPC_BUILDER_PATH environment variable on Windows,
	 * the function returns null.
	 * @return The root directory of the SOPC Builder installation if it has been defined; otherwise, null.
	 * 
	 * @see SystemInformation#getSopcRootDir()
	 */
	@Override
	public String getSopcRootDir() {
		return System.getenv("SOPC_BUILDER_PATH");
	}
	
	/**
	 * Returns the directory in which to store any settings for the program.<br/>
	 * <br/>
	 * For Windows, this function returns %APPDATA%\Altera\Altera_Monitor_Program.
	 * 
	 * @see SystemInformation#getSettingsDir()
	 */
	@Override
	public String getSettingsDir() {
		// File.separator is '\' on Windows, giving %APPDATA%\Altera\Altera_Monitor_Program as
		// documented.
		return System.getenv("APPDATA") + File.separator + "Altera" +
				File.separator + "Altera_Monitor_Program";
	}
	
	/**
	 * Returns the base port number that the debugger should use.
	 * The GNU debugger (GDB) listens for incoming connections on specific network ports as part of
	 * the remote debugging protocol. This function returns the base port number that the Monitor
	 * program's debugger should use, incrementing ports from the base number until it finds an open port.<br/>
	 * <br/>
	 * If the base port number is not defined on the system, the function returns -1.
	 * @return The base port number the debugger should use if it is defined; otherwise, -1.
	 * 
	 * @see SystemInformation#getBaseDebuggerPortNumber()
	 */
	@Override
	public int getBaseDebuggerPortNumber() {
		try {
			// Integer.parseInt throws NumberFormatException on an unset (null), empty or
			// non-numeric value; the catch turns that into -1.
			int portNum = Integer.parseInt(System.getenv("ALTERA_MONITOR_DEBUGGER_BASE_PORT"));
			
			// The accepted range is 0 to 65535, the full port range; "70000" or "-5" give -1.
			if (portNum >= 0 && portNum <= 65535)
				return portNum;
			else
				return -1;
		}
		catch (Exception e) {
			// Any exception from reading or parsing the variable is reported as -1, not defined.
			return -1;
		}
	}
	
	/**
	 * Returns the maximum number of network ports that will be searched for an open one on a particular JTAG cable.
	 * The GNU debugger listens for incoming connections on specific network ports as part of
	 * the remote debugging protocol. This function returns the maximum number of ports starting at
	 * the base port number (returned from getBaseDebuggerPortNumber) that will be searched when looking for an open port
	 * on a certain JTAG cable. If no open port is found after checking this maximum number, the Monitor program
	 * assumes the same cable is already in use and will either not connect, or, if the {@link monitor.ext.mwt.MonitorWithTerminal MonitorWithTerminal}
	 * extension is present, connect to the previous cable.<br/>
	 * <br/>
	 * If the maximum number of ports per cable is not defined, then the function returns -1.
	 * @return The maximum number of ports to try for a particular JTAG cable or -1.
	 * 
	 * @see SystemInformation#getMaxPortsPerCable()
	 */
	@Override
	public int getMaxPortsPerCable() {
		try {
			// Parsed the same way as the base port; an unset or malformed value throws and becomes
			// -1.
			int maxPorts = Integer.parseInt(System.getenv("ALTERA_MONITOR_DEBUGGER_MAX_PORTS_PER_CABLE"));
			
			// At least one port must be tried and no more than 65535; "0" gives -1 and "8" gives
			// 8.
			if (maxPorts < 1 || maxPorts > 65535)
				return -1;
			
			return maxPorts;
		}
		catch (Exception e) {
			// -1 tells the caller that no limit is defined.
			return -1;
		}
	}
}
