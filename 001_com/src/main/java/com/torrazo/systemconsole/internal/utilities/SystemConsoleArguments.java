/*
 * Turns a raw command-line array into fixed startup settings for the system console. The
 * constructor first joins a detached script path onto its switch. It then hands the array to
 * AltArgs and copies each switch into a field once. The getters only return those fields, so
 * nothing changes after construction. The second constructor takes its array from the console
 * model's virtual filesystem root and parses it the same way.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.utilities.AltArgs;

import java.util.ArrayList;
import java.util.List;

public class SystemConsoleArguments 
{
	// Can use these to check if the arguments contain them
	public static final String SCRIPT_ARGUMENT = "script";
	public static final String INITIAL_CONFIG_SCRIPT = "rc_script";
	public static final String CLI_OPTION = "cli";
	public static final String CLASSIC_OPTION = "classic";
	public static final String DESKTOP_OPTION = "desktop";
	public static final String DESKTOP_SCRIPT_OPTION = "desktop_script";
	public static final String HELP_OPTION = "help";
	public static final String PROJECT_DIR_ARGUMENT = "project_dir";
	public static final String JDI_ARGUMENT = "jdi";
	public static final String DEBUG_OPTION = "debug";
	public static final String SERVER_OPTION = "server";
	public static final String START_SERVER_OPTION = "start_server";
	public static final String JTAG_SERVER_OPTION = "jtag_server";
	public static final String JTAG_SERVER_PASSWORD = "jtag_server_password";
	public static final String JTAG_SERVER_PORT = "jtag_server_port";
	public static final String TIMEOUT_DISABLED_OPTION = "disable_timeout";
	public static final String RESTART_TRANSACTO_OPTION = "restart_transacto";
	public static final String DISABLE_READLINE = "disable_readline";

	private boolean isCLI;
	private boolean isClassic;
	private boolean isDesktop;
	private boolean isServer;
	private boolean isStartServer;
	private boolean isJtagServer;
	private int jtagServerPort;
	private boolean askingForHelp;
	private boolean debugOn;
	private String scriptPath;
	private String desktopScriptPath;
	private String jdiFilepath;
	private String initialConfigPath;
	private String projectDir;
	private String jtagServerPassword;
	/**
	 * getUnusedArguments returns this array itself, so a caller that changes its elements changes
	 * this object's data too.
	 */
	private String[] unusedArguments;
	private boolean timeoutDisabled;
	private boolean restartTransacto;
	private boolean readlineDisabled;
	
	public SystemConsoleArguments(String[] args) 
	{
		// join a separate "--script <path>" pair into "--script=<path>"
		if (args==null) {
			// A null array is parsed as no arguments at all, so every field gets its default
			// below.
			args = new String[0];
		} else {
			List<String> fix = new ArrayList<String>();
			for (int i=0; i<args.length; i++) {
				// Both the double-dash and single-dash spellings are joined; every other token is
				// copied unchanged and in order.
				if (args[i].equals("--script") || args[i].equals("-script")) {
					// The next token counts as the path only if it exists and does not start with
					// a dash, so {"--script", "a.tcl", "--cli"} becomes {"--script=a.tcl",
					// "--cli"}.
					if (i+1<args.length && !args[i+1].startsWith("-")) {
						fix.add(args[i] + "=" + args[i+1]);
						// Skips the path token so it is not copied again as a separate argument.
						i++;
					} else {
						// With no usable path, as in {"-script", "-cli"}, the switch becomes
						// "-script=" with an empty value, and the following token is still
						// processed normally.
						fix.add(args[i] + "=");
					}
				} else {
					fix.add(args[i]);
				}
			}
			// From here on args is the rewritten array; the caller's array is left as it was.
			args = fix.toArray(new String[fix.size()]);
		}

		AltArgs arguments = new AltArgs( args );

		isCLI = arguments.getSwitchBoolean( CLI_OPTION, false );
		isClassic = arguments.getSwitchBoolean( CLASSIC_OPTION, false );
		isServer = arguments.getSwitchBoolean( SERVER_OPTION, false );
		isStartServer = arguments.getSwitchBoolean( START_SERVER_OPTION, false );
		isJtagServer = arguments.getSwitchBoolean( JTAG_SERVER_OPTION, false );
		// Desktop is the only switch here that defaults to true, so it is on unless the arguments
		// turn it off.
		isDesktop = arguments.getSwitchBoolean( DESKTOP_OPTION, true );
		askingForHelp = arguments.getSwitchBoolean( HELP_OPTION, false );
		debugOn = arguments.getSwitchBoolean( DEBUG_OPTION, false );
		timeoutDisabled = arguments.getSwitchBoolean( TIMEOUT_DISABLED_OPTION, false );
		restartTransacto = arguments.getSwitchBoolean(RESTART_TRANSACTO_OPTION, false);
		readlineDisabled = arguments.getSwitchBoolean(DISABLE_READLINE, false);
		scriptPath = arguments.getSwitch( SCRIPT_ARGUMENT, null );
		desktopScriptPath = arguments.getSwitch( DESKTOP_SCRIPT_OPTION, null );
		jtagServerPassword = arguments.getSwitch(JTAG_SERVER_PASSWORD, null);
		jtagServerPort = arguments.getSwitchInt(JTAG_SERVER_PORT, 0);
		jdiFilepath = arguments.getSwitch( JDI_ARGUMENT, null );
		initialConfigPath = arguments.getSwitch( INITIAL_CONFIG_SCRIPT, null );
		// Unlike the other string switches, the project directory is looked up without an explicit
		// default.
		projectDir = arguments.getSwitch( PROJECT_DIR_ARGUMENT );
		unusedArguments = arguments.getUnusedArgumentsAsArray();
	}
	
	public SystemConsoleArguments(ISystemConsole model) {
		// Reads the argument array from the root of the model's virtual filesystem through its
		// interface lookup, then parses it exactly as the array constructor does.
		this(model.getVirtualFilesystem().getRoot().getInterface(String[].class));
	}
	
	public boolean isCLI()
	{
		return this.isCLI;
	}
	
	public boolean isClassic()
	{
		return this.isClassic;
	}
	
	public boolean isDesktop()
	{
		return this.isDesktop;
	}

	public boolean isServer()
	{
		return this.isServer;
	}
	
	public boolean isStartServer()
	{
		return this.isStartServer;
	}
	
	public boolean isJtagServer() {
		return isJtagServer;
	}

	public boolean isAskingForHelp()
	{
		return this.askingForHelp;
	}
	
	public boolean isDebugOn()
	{
		return this.debugOn;
	}
	
	public String getJtagServerPassword() {
		return jtagServerPassword;
	}
	
	public int getJtagServerPort() {
		return jtagServerPort;
	}
	
	public String getScriptPath()
	{
		return this.scriptPath;
	}
	
	public String getInitialConfigPath()
	{
		return this.initialConfigPath;
	}
	
	public String getDesktopScriptPath()
	{
		return this.desktopScriptPath;
	}
	
	public String getJdiFilepath()
	{
		return jdiFilepath;
	}
	
	public String getProjectDir() 
	{
		return this.projectDir;
	}
	
	public String[] getUnusedArguments() {
		return unusedArguments;
	}
	
	public boolean isTimeoutDisabled()
	{
		return this.timeoutDisabled;
	}
	
	public boolean isRestartTransacto()
	{
		return this.restartTransacto;
	}
	
	public boolean isReadlineDisabled()
	{
		return this.readlineDisabled;
	}
}
