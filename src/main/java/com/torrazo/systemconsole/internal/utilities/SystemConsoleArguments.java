/*
 * Turns a command-line argument array into typed settings once, in the constructor, and exposes
 * them through plain getters. Script switches are first rewritten into "switch=value" form, and
 * the result is handed to AltArgs, which supplies every flag and value along with any leftover
 * arguments. The second constructor takes its arguments from the String[] stored on the root of a
 * console's virtual filesystem.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.utilities.AltArgs;

import java.util.ArrayList;
import java.util.List;

public class SystemConsoleArguments {
    // configuration script routines
    public static final String SCRIPT_ARGUMENT = "script";
    public static final String INITIAL_CONFIG_SCRIPT = "rc_script";
    public static final String CLI_OPTION = "cli";
    public static final String CLASSIC_OPTION = "classic";
    public static final String DESKTOP_OPTION = "desktop";
    public static final String DESKTOP_SCRIPT_OPTION = "desktop_script";
    public static final String HELP_OPTION = "help";
    public static final String PROJECT_DIR_ARGUMENT = "project_dir";

    // JDI args
    public static final String JDI_ARGUMENT = "jdi";

    public static final String DEBUG_OPTION = "debug";

    // server/JTAG Server operations
    public static final String SERVER_OPTION = "server";
    public static final String START_SERVER_OPTION = "start_server";
    public static final String JTAG_SERVER_OPTION = "jtag_server";
    public static final String JTAG_SERVER_PASSWORD = "jtag_server_password";
    public static final String JTAG_SERVER_PORT = "jtag_server_port";
    public static final String URL_ARGUMENT = "url";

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
    private String url;
    /**
     * The getter returns this array reference itself, so callers that change it change the value
     * seen by every later caller.
     */
    private String unusedArguments[];
    private boolean timeoutDisabled;
    private boolean restartTransacto;
    private boolean readlineDisabled;

    /**
     * A null array is treated as no arguments, so every setting takes its default.
     */
    public SystemConsoleArguments(final String[] args) {
        String[] sanitizedArgs;
        if(args == null) {
            sanitizedArgs = new String[0];
        } else {
            List<String> argList = new ArrayList<String>();

            for (int i = 0; i < args.length; i++) {
                // Only the exact spellings "--script" and "-script" are joined here; a token such
                // as "--script=a.tcl" is already joined and falls through to the else branch
                // unchanged.
                if (args[i].equals("--script") || args[i].equals("-script")) {
                    // Join the script path to the switch; empty value if no path follows
                    if((i + 1 < args.length) && (!args[i + 1].startsWith("-"))) {
                        argList.add(args[i] + "=" + args[i + 1]);
                        // Skips the path token so it is not added a second time as a separate
                        // argument; ["--script", "run.tcl", "-cli"] becomes ["--script=run.tcl",
                        // "-cli"].
                        i++;
                    }
                    else{
                        argList.add(args[i] + "=");
                    }
                } else
                    argList.add(args[i]);
            }
            sanitizedArgs = argList.toArray(new String[argList.size()]);
        }
        final AltArgs arguments = new AltArgs(sanitizedArgs);

        isCLI = arguments.getSwitchBoolean(CLI_OPTION, false);
        isClassic = arguments.getSwitchBoolean(CLASSIC_OPTION, false);
        isServer = arguments.getSwitchBoolean(SERVER_OPTION, false);
        isStartServer = arguments.getSwitchBoolean(START_SERVER_OPTION, false);
        isJtagServer = arguments.getSwitchBoolean(JTAG_SERVER_OPTION, false);
        // Unlike the other flags, desktop mode defaults to true, so it is on when no desktop
        // argument is given.
        isDesktop = arguments.getSwitchBoolean(DESKTOP_OPTION, true);
        askingForHelp = arguments.getSwitchBoolean(HELP_OPTION, false);
        debugOn = arguments.getSwitchBoolean(DEBUG_OPTION, false);
        timeoutDisabled = arguments.getSwitchBoolean(TIMEOUT_DISABLED_OPTION, false);
        restartTransacto = arguments.getSwitchBoolean(RESTART_TRANSACTO_OPTION, false);
        readlineDisabled = arguments.getSwitchBoolean(DISABLE_READLINE, false);

        // Receives the value joined above, so "-script" followed by a path yields that path.
        scriptPath = arguments.getSwitch(SCRIPT_ARGUMENT, null);
        desktopScriptPath = arguments.getSwitch(DESKTOP_SCRIPT_OPTION, null);

        jtagServerPassword = arguments.getSwitch(JTAG_SERVER_PASSWORD, null);
        // A port of 0 means no jtag_server_port argument was given.
        jtagServerPort = arguments.getSwitchInt(JTAG_SERVER_PORT, 0);

        jdiFilepath = arguments.getSwitch(JDI_ARGUMENT, null);
        initialConfigPath = arguments.getSwitch(INITIAL_CONFIG_SCRIPT, null);
        // These two lookups use the getSwitch overload without an explicit default, unlike the
        // other string settings.
        projectDir = arguments.getSwitch(PROJECT_DIR_ARGUMENT);

        url = arguments.getSwitch(URL_ARGUMENT);

        // Called last, after every switch lookup above, so it reflects the arguments that remain
        // once all of those lookups are done.
        unusedArguments = arguments.getUnusedArgumentsAsArray();
    }

    public SystemConsoleArguments(final ISystemConsole model) {
        // Reads the argument array kept as a String[] interface on the filesystem root; if that
        // lookup returns null, the main constructor treats it as an empty argument list.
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

    public boolean isStartServer() {
        return isStartServer;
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

    public String getUrl() {
        return url;
    }

    public String[] getUnusedArguments() {
        return unusedArguments;
    }

    public boolean isTimeoutDisabled() {
        return this.timeoutDisabled;
    }

    public boolean isRestartTransacto() {
        return this.restartTransacto;
    }

    public boolean isReadlineDisabled() {
        return readlineDisabled;
    }
}
