package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.utilities.AltArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the command line once through AltArgs into fields that are only read afterwards.
 */
public class SystemConsoleArguments {

    //This argument starts a script under the Ultra launcher framework.
    public static final String SCRIPT_ARGUMENT = "script";

    //Ultra-Configuration script path.
    public static final String INITIAL_CONFIG_SCRIPT = "rc_script";

    //This option forces System Console to run on the CLI, provided argument "script" points to
    // a script file.
    public static final String CLI_OPTION = "cli";

    //This option forces System Console to run on pre-ultra framework.
    public static final String CLASSIC_OPTION = "classic";

    //Forces System Console to run Desktop Mode, which is the default behavior when no
    // other mode or argument is specified.
    public static final String DESKTOP_OPTION = "desktop";
    
    //Starts Desktop System Console with a script
    public static final String DESKTOP_SCRIPT_OPTION = "desktop_script";

    //Prints help message(s) to the console.
    public static final String HELP_OPTION = "help";

    //This is the path to the Quartus Project Directory
    public static final String PROJECT_DIR_ARGUMENT = "project_dir";

    //Load the filename to the JDI, containing conduit assignments to the desired devices.
    public static final String JDI_ARGUMENT = "jdi";

    //This drops into debug mode
    public static final String DEBUG_OPTION = "debug";

    //Forces System Console to start around a server.
    public static final String SERVER_OPTION = "server";
    
    //Forces System Console to launch a TCL JTAG server in quiet mode.
    public static final String JTAG_SERVER_OPTION = "jtag_server";
    
    //The password to use for the TCL JTAG server.
    public static final String JTAG_SERVER_PASSWORD = "jtag_server_password";
    
    //The port number to use for the TCL JTAG server.
    public static final String JTAG_SERVER_PORT = "jtag_server_port";

    //Forces system console not to auto-close due to inactivity in service.
    public static final String TIMEOUT_DISABLED_OPTION = "disable_timeout";
    
    //Force restarting Transacto on error.
    public static final String RESTART_TRANSACTO_OPTION = "restart_transacto";
    
    public static final String DISABLE_READLINE = "disable_readline";

    //This option forces System Console to run on the CLI, provided argument "script" points to
    // a script file.
    private boolean isCLI;

    //This option forces System Console to run on pre-ultra framework.
    private boolean isClassic;

    //Forces System Console to run Desktop Mode, which is the default behavior when no
    // other mode or argument is specified.
    private boolean isDesktop;

    //This option forces System Console to start around a server.
    private boolean isServer;
    
    private boolean isJtagServer;
    
    /**
     * Port for the TCL JTAG server, 0 when not given.
     */
    private int jtagServerPort;

    //Prints help message(s) to the console.
    private boolean askingForHelp;

    //This drops into debug mode
    private boolean debugOn;

    //Load script at path
    private String scriptPath;
    
    //Start a desktop script at path
    private String desktopScriptPath;

    //Load the filename to the JDI, containing conduit assignments to the desired devices.
    private String jdiFilepath;

    //Ultra-Configuration script path
    private String initialConfigPath;

    //Path to the Quartus project directory
    private String projectDir;
    
    //The password to use when starting a TCL JTAG server.
    private String jtagServerPassword;
    
    //This value contains arguments that weren't used by AltArgs.
    private String[] unusedArguments;
    
    //This is true if the timeout is disabled.
    private boolean timeoutDisabled;
    
    //Set to true if asked to restart transacto upon exception.
    private boolean restartTransacto;
    
    private boolean readlineDisabled;

    /**
     * public constructor: all the flags, etc. will be set
     */
    public SystemConsoleArguments(String[] args) {
    	String[] sanitizedArgs;
    	if (args == null) {
    		// Null is treated as an empty command line, so every field takes its default.
    		sanitizedArgs = new String[0];
    	} else {
    		List<String> argList = new ArrayList<String>();
    		for(int i = 0; i < args.length; i++) {
    			
    			// Sanitize args so that scripts passed without an equals sign get handled properly.
    			if (args[i].equals("--"+SCRIPT_ARGUMENT) || args[i].equals("-"+SCRIPT_ARGUMENT)) {
    				// If the arg is the last arg on the line, or if the next arg is another flag, then
    				// replace it with an empty script to avoid the next flag getting grabbed by the AltArgs
    				// parser and used as the script.
    				if (i+1 >= args.length || args[i+1].startsWith("-")) {
    					argList.add(args[i] + "=");
    				} else {
    					argList.add(args[i] + "=" + args[i+1]);
    					// Skip the value already joined onto the switch.
    					i++;
    				}
    			} else {
    				argList.add(args[i]);
    			}
    		}
    		sanitizedArgs = argList.toArray(new String[argList.size()]);
    	}
    	AltArgs arguments = new AltArgs(sanitizedArgs);

        isCLI = arguments.getSwitchBoolean(CLI_OPTION, false);
        
        isClassic = arguments.getSwitchBoolean(CLASSIC_OPTION, false);

        isServer = arguments.getSwitchBoolean(SERVER_OPTION, false);
        isJtagServer = arguments.getSwitchBoolean(JTAG_SERVER_OPTION, false);
        
        // Defaults to true, and no other mode switch clears it, so it stays true alongside -cli or
        // -server unless explicitly switched off.
        isDesktop = arguments.getSwitchBoolean(DESKTOP_OPTION, true);

        askingForHelp = arguments.getSwitchBoolean(HELP_OPTION, false);

        debugOn = arguments.getSwitchBoolean(DEBUG_OPTION, false);
        
        timeoutDisabled = arguments.getSwitchBoolean(TIMEOUT_DISABLED_OPTION, false);
        
        restartTransacto = arguments.getSwitchBoolean(RESTART_TRANSACTO_OPTION, false);
        
        readlineDisabled = arguments.getSwitchBoolean(DISABLE_READLINE, false);

        // Null only when no script switch was given at all.
        scriptPath = arguments.getSwitch(SCRIPT_ARGUMENT, null);
        desktopScriptPath = arguments.getSwitch(DESKTOP_SCRIPT_OPTION, null);
        
        jtagServerPassword = arguments.getSwitch(JTAG_SERVER_PASSWORD, null);
        
        // 0 when no port is given.
        jtagServerPort = arguments.getSwitchInt(JTAG_SERVER_PORT, 0);
        
        jdiFilepath = arguments.getSwitch(JDI_ARGUMENT, null);

        initialConfigPath = arguments.getSwitch(INITIAL_CONFIG_SCRIPT, null);

        // Uses the one-argument AltArgs form, so the default is whatever AltArgs gives.
        projectDir = arguments.getSwitch(PROJECT_DIR_ARGUMENT);
        
        // Must run after every switch is read, since it holds only what AltArgs did not match.
        unusedArguments = arguments.getUnusedArgumentsAsArray();
    }

    /**
     * project constructor: the System Console core is queried for arguments, converts them to
     * an array, then passes them to the constructor and sets flags
     *
     * @param  model  System Console model, used to query for arguments
     */
    public SystemConsoleArguments(ISystemConsole model) {
        // Arguments are taken from the String[] interface of the filesystem root; a null result is
        // handled like an empty command line.
        this(model.getVirtualFilesystem().getRoot().getInterface(String[].class));
    }

    public boolean isCLI() {
        return isCLI;
    }
    
    public boolean isClassic() {
        return isClassic;
    }

    public boolean isDesktop() {
        return isDesktop;
    }

    public boolean isServer() {
        return isServer;
    }
    
    public boolean isJtagServer() {
        return isJtagServer;
    }
    
    public boolean isAskingForHelp() {
        return askingForHelp;
    }

    public boolean isDebugOn() {
        return debugOn;
    }
    
    public String getJtagServerPassword() {
        return jtagServerPassword;
    }
    
    public int getJtagServerPort() {
        return jtagServerPort;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getInitialConfigPath() {
        return initialConfigPath;
    }
    
    public String getDesktopScriptPath() {
        return desktopScriptPath;
    }

    public String getJdiFilepath() {
        return jdiFilepath;
    }

    public String getProjectDir() {
        return projectDir;
    }
    
    public String[] getUnusedArguments() {
        return unusedArguments;
    }
    
    public boolean isTimeoutDisabled() {
    	return timeoutDisabled;
    }
    
    public boolean isRestartTransacto() {
    	return restartTransacto;
    }
    
    public boolean isReadlineDisabled() {
        return readlineDisabled;
    }
}
