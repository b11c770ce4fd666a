/*
 * Builds and starts the system console model, applies the command-line switches, and picks one
 * runnable to execute: a script engine that evaluates a Tcl file, a command-line Tcl console, or a
 * graphical console. The constructor does all the setup and stores the chosen runnable in r. run
 * then executes it, and manageExit ends the process with exitValue when callExit is set. main
 * calls these three in that order. The script runner writes its outcome into the shell's
 * exitValue, and .jdi files named by the project directory or the jdi switch are imported into the
 * first JTAG device node found.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.systemconsole.scripting.HelpStrings;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.systemconsole.scripting.ui.GraphicalConsole;
import com.torrazo.tcl.interpreter.SimpleTCLConsole;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This is the main System Console shell. It takes care of creating a model,
 * processing the command line switches, and then running the requested
 * script, command line console or GUI console.
 *
 */
public class Shell implements Runnable
{
    private static final String SCRIPT_ARGUMENT = "script";
    private static final String CLI_OPTION = "cli";
    private static final String HELP_OPTION = "help";
    private static final String PROJECT_DIR_ARGUMENT = "project_dir";
    private static final String JDI_ARGUMENT = "jdi";
    private static final String DEBUG_OPTION = "debug";

    /**
     * Process exit code: 1 when the model fails to start or the script is missing or unreadable,
     * -1 when the script fails, otherwise the script's result converted to an int.
     */
    protected int exitValue = 0;
    /**
     * Cleared only for the graphical console, so main returns without calling System.exit.
     */
    protected boolean callExit = true;
    /**
     * Stays null when help was requested or the model failed to start, so run does nothing.
     */
    protected Runnable r = null;
    private final ISystemConsole sysc;

    public ISystemConsole getSystemConsole()
    {
        return sysc;
    }

    protected void manageExit()
    {
        // Any System.exit here also runs the shutdown hook registered in the constructor, which
        // stops the model.
        if(callExit)
            System.exit(exitValue);
    }

    @Override
    public void run()
    {
        if(r != null)
            r.run();
    }

    public int getExitValue()
    {
        return exitValue;
    }

    public static void main(String[] args) throws InterruptedException
    {
        Shell shell = new Shell(args);
        shell.run();
        shell.manageExit();
    }

    /**
     * Help and a failed model start both return early and leave r null, so the caller's run and
     * manageExit still behave correctly.
     */
    public Shell(String[] args)
    {
        // Pre-process some arguments. Besides processing some switches
        // directly, we need to know about project_dir and jdi before
        // we build the model
        sysc = SystemConsoleProvider.createDefault();
        AltArgs arguments = new AltArgs(args);
        
        boolean isCLI = arguments.getSwitchBoolean(CLI_OPTION, false);
        boolean askingForHelp = arguments.getSwitchBoolean(HELP_OPTION, false);
        boolean debugOn = arguments.getSwitchBoolean(DEBUG_OPTION, false);
        String scriptPath = arguments.getSwitch(SCRIPT_ARGUMENT, null);
        String jdiFilepath = arguments.getSwitch(JDI_ARGUMENT, null);
        
        
        // A script path of "_" means the real path is the value of the
        // numerically named switch that follows the script switch.
        if(scriptPath != null && scriptPath.equals("_"))
        {
            // The loop stops one short of the last switch because it reads switch i+1. If the
            // switch after script is not numerically named, scriptPath keeps the value "_".
            for(int i = 0; i < arguments.getSwitchCount()-1; i++)
            {
                if(arguments.getSwitchName(i).equals(SCRIPT_ARGUMENT))
                {
                    try
                    {
                        // The parsed number is discarded; the call only tests that the switch name
                        // is numeric.
                        Integer.parseInt(arguments.getSwitchName(i+1));
                    }
                    catch(NumberFormatException e)
                    {
                        break;
                    }
                    scriptPath = arguments.getSwitchValue(i+1);
                    break;
                }
            }
        }
        

        // Handle early exits: help
        if(askingForHelp)
        {
            System.out.println(HelpStrings.CONSOLE_HELP);
            return;
        }

        

        // Now, we build a model.
        configureLogger(sysc, debugOn);
        try
        {
            sysc.start(true);
            Runtime runtime = java.lang.Runtime.getRuntime();
            // Stops the model when the JVM shuts down, whether through System.exit in manageExit
            // or after the last non-daemon thread ends.
            runtime.addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    sysc.stop();
                }
            });
        }
        catch(Exception e)
        {
            Logger logger = Logger.getLogger("com.torrazo.debug.core");
            logger.severe(e.getMessage());
            // With r left null, main runs nothing and then exits with this code.
            exitValue = 1;
            return;
        }


        // Process project_dir -- we should try to parse .jdi files
        String projectDir = arguments.getSwitch(PROJECT_DIR_ARGUMENT);
        if (projectDir != null && !projectDir.isEmpty())
            scavengeProjectDirectoryForInterestingFiles(sysc, projectDir);

        // Process jdi, if its actually a file, and if a jdi reader exists.
        if (jdiFilepath != null && AltFile.isExistingFile(jdiFilepath))
            annotateModelWithJDIInformation(sysc, jdiFilepath);

        // The rest of the arguments are going to be script arguments.
        List<String> unusedArguments = new LinkedList<String>();
        for(String arg : arguments.getUnusedArgumentsAsArray())
            unusedArguments.add(arg);
        List<String> scriptArguments = new LinkedList<String>();
        
        
        // Depending on what the user asked for, we will create the appropriate
        // type of console.
        ISystemFilesystem fs = sysc.getVirtualFilesystem();
        final ISystemNode desktop = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);

        // A script switch takes precedence over both cli and the default graphical console.
        if (scriptPath != null)
        {
            // The script path becomes the first script argument, in the same position the consoles
            // give to "system-console".
            scriptArguments.add(scriptPath);
            scriptArguments.addAll(unusedArguments);
            final String scriptFile = scriptPath;
            r = new ScriptEngine(desktop, scriptArguments)
            {
                @Override
                public void run()
                {
                    // The base engine's run is called before the file is evaluated by its
                    // interpreter.
                    super.run();

                    if (AltFile.isExistingFile(scriptFile))
                    {
                        String scriptContents = AltFile.readFile(scriptFile);
                        if (scriptContents != null)
                        {
                            SimpleTCLInterpreter interpreter = this.getInterpreter();
                            interpreter.evalScript(scriptContents);

                            // On failure the error text goes to stderr and the exit code is -1; on
                            // success the exit code comes from the script's final result.
                            if (!interpreter.isSuccess())
                            {
                                System.err.println(interpreter.getErrorString());
                                Shell.this.exitValue = -1;
                            }
                            else
                                Shell.this.exitValue = AltString.stringToInt(interpreter.getResult());
                        }
                        else
                        {
                            System.out.println("Error reading " + scriptFile);
                            Shell.this.exitValue = 1;
                        }
                    }
                    else
                    {
                        System.out.println("File " + scriptFile + " doesn't exist");
                        Shell.this.exitValue = 1;
                    }
                }
            };
        }
        else
        {
            if (isCLI)
            {
                scriptArguments.add("system-console");
                scriptArguments.addAll(unusedArguments);
                r = new CliTclConsole(desktop,scriptArguments);
            }
            else
            {
                scriptArguments.add("system-console");
                scriptArguments.addAll(unusedArguments);
                r = new GraphicTclConsole(desktop,scriptArguments);
                // The graphical console keeps the process running after main returns, so no exit
                // is forced.
                callExit = false;
            }
        }
    }

    protected static void configureLogger(ISystemConsole sysc, boolean debugOn)
    {
        Collection<ISystemNode> loggerNodes = sysc.getVirtualFilesystem().findDescendantsByType(null, Logger.class);
        // With debug off, each logger's records are not passed to its parent handlers, which
        // silences console output unless the logger has handlers of its own.
        for (ISystemNode node : loggerNodes)
        {
            Logger logger = node.getInterface(Logger.class);
            logger.setUseParentHandlers(debugOn);
        }
    }

    protected static void scavengeProjectDirectoryForInterestingFiles(ISystemConsole model, String projectDirectory)
    {
        if (AltFile.isExistingDirectory(projectDirectory))
        {
        	for (String filename : AltFile.readDirectory(projectDirectory))
        	{
        		// The suffix check is case-insensitive, so names ending in ".JDI" are imported as
        		// well.
        		if (filename.toLowerCase().endsWith(".jdi"))
        			annotateModelWithJDIInformation(model, filename);
        	}
        }
    }

    private static void annotateModelWithJDIInformation(ISystemConsole model, String jdiFilePath)
    {
        Collection<ISystemNode> jdiReaders = model.getVirtualFilesystem().findDescendantsByType(null, IJtagDevice.class);
        // Without any JTAG device node, the file is silently ignored.
        if (jdiFilePath != null && jdiReaders.size() > 0)
        {
            File jdiFile = new File(jdiFilePath);
            // Only the first device returned receives the import.
            ISystemNode jdiReaderNode = jdiReaders.iterator().next();
            IJtagDevice jdiReader = jdiReaderNode.getInterface(IJtagDevice.class);

            if (jdiReader != null)
            {
                try
                {
                    jdiReader.importJdiFile(jdiFile);
                }
                catch(Exception e)
                {
                    // Import errors are logged as warnings on the device node's logger rather than
                    // thrown, so startup continues.
                    Logger logger = jdiReaderNode.getInterface(Logger.class);
                    logger.warning(e.getMessage());
                }
            }
        }
    }

    static class GraphicTclConsole extends ScriptEngine
    {
        public GraphicTclConsole(ISystemNode node, List<String> scriptArguments)
        {
            super(node, scriptArguments);
            // The frame is created during construction, before Shell.run calls the engine's run.
            GraphicalConsole.createFrame(node, getInterpreter());
        }
    }

    static class CliTclConsole extends ScriptEngine
    {
        /**
         * Field initializers run after the super constructor, so getInterpreter already returns
         * the engine's interpreter here.
         */
        private final SimpleTCLConsole console = new SimpleTCLConsole(getInterpreter(), true);
        public CliTclConsole(ISystemNode node, List<String> scriptArguments)
        {
            super(node, scriptArguments);
        }

        @Override
        public void run()
        {
            super.run();
            // The console loop starts only after the base engine's run has finished.
            console.run();
        }
    }
}
