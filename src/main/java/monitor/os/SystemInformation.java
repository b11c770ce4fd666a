package monitor.os;

/**
 * Operating System-specific functions.<br/>
 * <br/>
 * Functions that are operating system-specific, but need to be exposed through the {@link monitor.Host Host} class for ease-of-use.
 * 
 */
public interface SystemInformation {

	/**
	 * Returns the root directory of the user's Quartus II installation. If the user has not defined a
	 * specific directory, for example through the QUARTUS_ROOTDIR environment variable on Windows or Linux,
	 * the function returns null.
	 * @return The root directory of the Quartus II installation if it has been defined; otherwise, null.
	 */
	public String getQuartusRootDir();
	
	/**
	 * Returns the root directory of the user's Nios II installation. If the user has not defined a
	 * specific directory, for example through the SOPC_KIT_NIOS2 environment variable on Windows or Linux,
	 * the function returns null.
	 * @return The root directory of the Nios II installation if it has been defined; otherwise, null.
	 */
	public String getNiosRootDir();
	
	/**
	 * Returns the root directory of the user's SOPC builder installation. If the user has not defined a
	 * specific directory, for example through the SOPC_BUILDER_PATH environment variable on Windows or Linux,
	 * the function returns null.
	 * @return The root directory of the SOPC Builder installation if it has been defined; otherwise, null.
	 */
	public String getSopcRootDir();
	
	/**
	 * Returns the directory in which to store any settings for the program.
	 * @return The directory in which to store any settings for the program.
	 */
	public String getSettingsDir();
	
	/**
	 * Returns the base port number that the debugger should use.
	 * The GNU debugger (GDB) listens for incoming connections on specific network ports as part of
	 * the remote debugging protocol. This function returns the base port number that the Monitor
	 * program's debugger should use, incrementing ports from the base number until it finds an open port.<br/>
	 * <br/>
	 * If the base port number is not defined on the system, the function returns -1.
	 * @return The base port number the debugger should use if it is defined; otherwise, -1.
	 */
	public int getBaseDebuggerPortNumber();
	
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
	 */
	public int getMaxPortsPerCable();
}
