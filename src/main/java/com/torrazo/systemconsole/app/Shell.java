/*
 * Parses the command line, builds a system console model and runs it in one of several modes:
 * script, CLI or classic, Tcl/JTAG server, or desktop GUI. The constructor does all setup: it
 * publishes the arguments on the filesystem root, may silence stdout and stderr, configures
 * loggers, queues tasks on the console, then picks a mode. run() later executes whatever Runnable
 * the constructor or a queued task stored, and manageExit() ends the process only when callExit is
 * set. Server and GUI modes publish a singleton record, or fall back to a lock file, holding the
 * TCP port and title so that a second instance can be detected.
 */
package com.torrazo.systemconsole.app;

import com.torrazo.systemconsole.core.ICommand;
import com.torrazo.systemconsole.core.IObservableExecutor;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.ISystemTask;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.designs.internal.quartus_designs.QuartusProjectLoader;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIRecord;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.lightclient.IJtagRecord;
import com.torrazo.systemconsole.scripting.HelpStrings;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.util.UiUtils;
import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltLibraryLoader;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.TclUtilities;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Command-line entrypoint for System Console.
 *
 */
public class Shell implements Runnable
{
    /**
     * Exit code used by manageExit; startModel sets it to 1 on failure and runScript sets it from
     * the script result.
     */
    private int exitValue = 0;
    /**
     * Set to true at the mode choice only when a script path was given; manageExit checks it.
     */
    private boolean callExit = false;
    /**
     * Filled by the queued engine task (CLI, classic and JTAG server modes) or replaced by the
     * script runner; while null, run() does nothing, as in GUI and Tcl server modes.
     */
    private Runnable runnable = null;

    private final ISystemConsole sysc = createSystemConsole();
    private ScriptEngine engine;
    private static final String APP_TITLE = "APP_TITLE"; //For passing arbitrary arguments via properties
    private static final String TCP_PORT = "TCP_PORT";  //For passing arbitrary arguments via properties

    public ISystemConsole getSystemConsole()
    {
        return sysc;
    }

    /**
     * In script mode runScript normally exits first; this is reached when it returns, e.g. after
     * an interrupted wait, and exits with the current exitValue.
     */
    private void manageExit()
    {
        if(callExit)
        {
            AltSystem.exit(exitValue);
        }
    }
    public void run()
    {
        if (runnable != null)
            runnable.run();
    }

    public int getExitValue()
    {
        return exitValue;
    }

    /**
     * The constructor performs all setup and mode selection, run() executes the stored Runnable,
     * and manageExit() terminates the process only for scripts.
     */
    public static void main(String[] args) throws InterruptedException, HeadlessException, IOException
    {
        SystemConsoleArguments consoleArgs = new SystemConsoleArguments(args);
        Shell sh = new Shell(args, consoleArgs);

        sh.run();
        sh.manageExit();
    }

    public Shell(String[] args) throws HeadlessException, IOException
    {
        this(args, new SystemConsoleArguments(args));
    }

    private Shell(String[] args, final SystemConsoleArguments consoleArgs) throws IOException
    {
        //Now that we have some arguments, pass them to the plugin architecture so plugins can do something useful
        final ISystemFilesystem fs = sysc.getVirtualFilesystem();
        // Plugins find the argument array on this root node.
        ISystemNode root = fs.getRoot();
        final String scriptPath = consoleArgs.getScriptPath();
        
        //Save arguments as plugin accessible data
        saveArgumentsForPlugins(root, scriptPath, args);

        //Handle help requests immediately
        if(consoleArgs.isAskingForHelp())
        {
            System.out.println(HelpStrings.CONSOLE_HELP);
            AltSystem.exit(0);
            return;
        }

        // Kept before output may be silenced so that server mode can still print its port through
        // the real stdout.
        PrintStream stdout = System.out;
        // Suppress stdout and stderr when running as a JTAG server, or when neither debug, CLI, classic
        // mode nor a script is requested
        if (consoleArgs.isJtagServer() || !consoleArgs.isDebugOn() && !consoleArgs.isCLI() && !consoleArgs.isClassic() && consoleArgs.getScriptPath() == null)
        {
            System.setErr(new PrintStream(new NullOutputStream()));
            System.setOut(new PrintStream(new NullOutputStream()));
        }

        // Arbitrary properties which can be passed to GUI for display
        java.util.Properties properties = new java.util.Properties();
        //Try to parse some arguments that are specific to this shell
        AltArgs arguments = new AltArgs(consoleArgs.getUnusedArguments());

        //Look up the application title under its fully qualified switch name
        String appTitle = arguments.getSwitch("com.torrazo.systemconsole.app.Shell." + APP_TITLE, null);
        // Stored under the short key, which the lock record and the duplicate-instance dialog
        // read.
        if (appTitle != null) properties.put(APP_TITLE, appTitle);

        // Loggers are configured before any tasks run, so messages from the queued tasks follow
        // the chosen levels.
        configureLogger(sysc, consoleArgs.isDebugOn());
        //Initialize observer if debug true
        observeExecutorIfInDebug(sysc, consoleArgs.isDebugOn());

        final String projectDir = consoleArgs.getProjectDir();
        if (projectDir != null && !projectDir.isEmpty()) {
            // Queued on the console executor and not awaited here; it runs when the model starts
            // processing tasks.
            sysc.execute(new Runnable() {
                public void run() {
                    QuartusProjectLoader.loadProject(sysc, new File(projectDir), false);
                }
            });
        }
        if (consoleArgs.getJdiFilepath() != null) {
            SystemConsole.logWarning("The --jdi option is no longer supported.  Please specify a --project_dir");
        }
        // A JTAG server alone does not count as interactive, so it still gets the script engine
        // task.
        boolean interactive_mode = consoleArgs.isStartServer() || consoleArgs.isServer();

        if (!interactive_mode) {
            // The search covers the whole virtual filesystem; zero or several engines throw,
            // because the shell needs one unambiguous engine.
            sysc.addTask(new SystemTask(TaskPriority.MUTATOR) {
                public void run() {
                    // This get must be a descendant of vfs or it will not be found.
                    Collection<ISystemNode> engines = fs.findDescendantsByType(null, ScriptEngine.class);
                    if (engines.size() != 1) {
                        throw new IllegalStateException("found " + engines.size() + " engines");
                    }
                    engine = engines.iterator().next().getInterface(ScriptEngine.class);
                    //Register the built-in exit command with the engine
                    try {
                        // Registration errors are only printed, so the engine is still assigned
                        // and run without the exit command.
                        List<ICommand> cmds = AnnotationParser.parseClassForCommands(null, ExitHandler.class, new ExitHandler(), null);
                        engine.addLocalCommands(cmds);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // In CLI, classic and JTAG server modes this is what main's run() executes;
                    // script mode overwrites it below.
                    runnable = engine;
                }
            });
        }
        //report the native library path
        sysc.addTask(new SystemTask(TaskPriority.MUTATOR) {
            public void run() {
                final File quartusBinDir = AltLibraryLoader.getQuartusBinDir();
                if (quartusBinDir == null) {
                    SystemConsole.logSevere("Unable to determine native library path", null);
                }
                else {
                    SystemConsole.logFine("Native library path is "
                            + quartusBinDir.getPath());
                }

            }
        });

        callExit = scriptPath != null;
        if (scriptPath != null) {
            // startModel waits for the queued tasks, so engine is assigned before the script
            // runner below reads it.
            startModel();
            runnable = new Runnable() {
                public void run() {
                    engine.run();
                    runScript(scriptPath);
                }
            };

        } else if (consoleArgs.isCLI() || consoleArgs.isClassic()) {
            // No runnable is assigned here; run() uses the engine stored by the queued task.
            startModel();
        } else if (consoleArgs.isStartServer() || consoleArgs.isServer() || consoleArgs.isJtagServer()) {
            // Running as a server
            if (!consoleArgs.isDebugOn()) configureLogger(sysc, false, Level.WARNING);
            SystemConsoleServer.ExitDelegate exitDelegate = new SystemConsoleServer.ExitDelegate(!consoleArgs.isJtagServer(), false);
            // The Tcl server binds to loopback on port 0, so the OS picks a free port, which is
            // then recorded for the lock record.
            int tcpPort = startServer(false, 0, null, exitDelegate);
            properties.put(TCP_PORT, String.format("%d", tcpPort));
            boolean runModel = true;

            if (consoleArgs.isJtagServer()) {
                // For a JTAG server the reported port becomes the JTAG server's port, bound to all
                // interfaces unless the address property overrides it.
                tcpPort = startServer(true, consoleArgs.getJtagServerPort(), "0.0.0.0", exitDelegate);
                checkForConcurrentExecution(properties, exitDelegate);
            } else {
                // If another instance published a port, this process only reports that port and
                // does not start a model; e.g. an existing record with port 5000 makes the message
                // read "running on TCP port 5000".
                Properties existingProperties = testAndSetLockRecord(getLockFile(), properties, exitDelegate);
                if (existingProperties != null && existingProperties.getProperty(TCP_PORT) != null) { // Exists; just poll, don't run anything
                    runModel = false;
                    tcpPort = Integer.parseInt(existingProperties.getProperty(TCP_PORT));
                }
            }
            reportPortNumber(stdout, tcpPort, runModel);

            if (runModel) {        // If we're the first, run!
                startModel();
                // A running server must not end when run() returns.
                callExit = false;
            }
        }
        else { // Running as a GUI, start
            SystemConsoleServer.ExitDelegate exitDelegate = new SystemConsoleServer.ExitDelegate(false, false);
            int tcpPort = startServer(false, 0, null, exitDelegate);
            properties.put(TCP_PORT, String.format("%d", tcpPort));
            checkForConcurrentExecution(properties, exitDelegate);
            // The GUI also serves JTAG, but only on loopback and an OS-chosen port.
            startServer(true, 0, "127.0.0.1", exitDelegate);

            startDesktopGUI();
            startModel();

            final String desktopScriptPath = consoleArgs.getDesktopScriptPath();
            if (desktopScriptPath != null) {
                // The script is sourced on its own thread so that this executor task does not
                // block while waiting for the script's future.
                sysc.addTask(new SystemTask(TaskPriority.MUTATOR) {
                    public void run() {
                        // Takes the first engine found, without the single-engine check used in
                        // non-interactive mode.
                        final ScriptEngine e = fs.findDescendantsByType(null, ScriptEngine.class).iterator().next().getInterface(ScriptEngine.class);
                        new Thread(new Runnable() {
                            public void run() {
                                Thread.currentThread().setName("--desktop_script thread executing " + desktopScriptPath);
                                // The path is Tcl-quoted so spaces or special characters survive
                                // the source command.
                                Future<String> future = e.executeScript("source " + TclUtilities.tclQuote(desktopScriptPath));
                                SystemConsole.logFine("Executing command-line script " + desktopScriptPath);
                                try {
                                    future.get();
                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag so the thread's owner can still
                                    // see it.
                                    Thread.currentThread().interrupt();
                                } catch (ExecutionException e) {
                                    SystemConsole.logSevere(e.getMessage(), e);
                                }
                            }
                        }).start();
                    }
                });
            }
        }
    }

    ISystemConsole createSystemConsole()
    {
        return SystemConsoleProvider.createDefault();
    }

    /**
     * Starts a System Console server.
     * @param jtagServer            Serve JTAG instead of Tcl, on the address systemconsole.jtag_server.address names
     * @param integerValue          Port for the JTAG server; ignored otherwise
     * @param jtagAddress           The JTAG server's address when that setting is unset; ignored otherwise
     * @return                      The TCP port the server is bound to
     * @throws IOException          If the server cannot be started
     */
    private int startServer(boolean jtagServer, int integerValue, String jtagAddress, SystemConsoleServer.ExitDelegate exitDelegate) throws IOException {
        // Prints the progress text to the real stdout, then silences System.out while the server
        // is built and started, and restores it afterwards.
        PrintStream originalStdout = System.out;
        System.out.print("Initiating server... ");
        System.setOut(new PrintStream(new NullOutputStream()));

        // The JTAG address comes from the systemconsole.jtag_server.address property, defaulting
        // to jtagAddress; the Tcl server uses loopback and port 0.
        SystemConsoleServer server = new SystemConsoleServer(sysc, exitDelegate, ( jtagServer ? System.getProperty("systemconsole.jtag_server.address", jtagAddress) : "127.0.0.1"), (jtagServer ? integerValue : 0), jtagServer);
        int tcpPort = server.start();

        System.setOut(originalStdout);
        return tcpPort;
    }

    /**
     * If another instance is found, a dialog asks whether to continue; anything but OK exits with
     * 0, while OK deletes the lock file and carries on.
     */
    private void checkForConcurrentExecution(Properties prop, SystemConsoleServer.ExitDelegate exitDelegate) throws IOException {
        File lockFile = getLockFile();
        Properties existingProperties = testAndSetLockRecord(lockFile, prop, exitDelegate);
        if (existingProperties != null) {
            String title = existingProperties.getProperty(APP_TITLE);
            int response = JOptionPane.showConfirmDialog(null, new StringBuilder()
                    .append((title == null ?
                            "Another instance of System Console appears to be running.\n" :
                            "Another instance of System Console appears to be running with title:\n\n        " + title + "\n\n"))
                    .append("If that is the case, please switch to that instance.\n")
                    .append("\n")
                    .append("Open a new System Console anyway?")
                    .toString(),
                    "System Console", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (response != JOptionPane.OK_OPTION) {
                AltSystem.exit(0);
                return;
            }
            lockFile.delete();
        }
    }

    File getLockFile() {
        return new File(Utility.getHomeDir() + "/.altera.quartus/system_console/process-info");
    }

    /**
     * Returns null when this process became the registered instance, or the other instance's title
     * and port otherwise; a published record is handed to exitDelegate.
     */
    private Properties testAndSetLockRecord(File lockFile, Properties prop, SystemConsoleServer.ExitDelegate exitDelegate) throws IOException {
        try {
            int port;
            try {
                // A missing or non-numeric port makes parseInt throw, which publishes port 0
                // instead.
                port = Integer.parseInt(prop.getProperty(TCP_PORT));
            } catch (Exception e) {
                port = 0;
            }
            String title = prop.getProperty(APP_TITLE);
            if (title == null) title = "SystemConsole";
            AJIRecord lock = AJIRecord.create(IJtagRecord.Type.SYSTEMCONSOLE, new int[]{port}, title);
            lock.publish();
            exitDelegate.addRecord(lock);
        }
        catch (AJIRecord.SingletonExistsException e) {
            AJIRecord exist = e.getExistingRecord();
            Properties res = new Properties();
            if (exist != null) {
                res.setProperty(APP_TITLE  , exist.getName());
                int[] ports = exist.getNumbers();
                // The port is copied only when the record holds exactly one number; without it the
                // server branch treats this process as the first and starts its model.
                if (ports != null && ports.length == 1) {
                    res.setProperty(TCP_PORT, Integer.toString(ports[0]));
                }
            }
            return res;
        }
        // Records unsupported; the lock file tells of another instance.
        catch (UnsupportedOperationException e) {
            // Without record support, the lock file alone decides whether another instance exists.
            return testAndSetLockFile(lockFile, prop);
        }

        // After a successful publish any leftover lock file is replaced, so file-based checks see
        // this instance.
        if (lockFile.exists()) lockFile.delete();
        testAndSetLockFile(lockFile, prop);
        return null;
    }
    /** Reads an existing lock file, or writes a new one that is removed on shutdown. */
    private Properties testAndSetLockFile(final File lockFile, Properties prop) throws IOException {
        // An existing file wins: its contents are returned without any check that its writer still
        // runs.
        if (lockFile.exists()) {
            FileInputStream fis = new FileInputStream(lockFile);
            try {
                java.util.Properties existing = new Properties();
                existing.load(fis);
                return existing;
            } finally {
                fis.close();
            }
        }

        AltFile.ensureDirectory(lockFile.getAbsolutePath());
        // If the directory is not writable nothing is stored and null is returned, so the caller
        // proceeds as the only instance.
        if (lockFile.getParentFile().canWrite()) {
            FileOutputStream fos = new FileOutputStream(lockFile);
            try {
                prop.store(fos, "");
            } finally {
                fos.close();
            }
            // The file is deleted on JVM shutdown; a failed delete is only logged.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    if (!lockFile.delete()) {
                        SystemConsole.logWarning("lock file " + lockFile.getAbsolutePath() + " can't be removed");
                    }
                }
            }));
        }
        return null;
    }

    /**
     * Discards every byte; array writes reach this method through OutputStream's default per-byte
     * loop.
     */
    private static class NullOutputStream extends OutputStream
    {
        @Override
        public void write(int arg0) throws IOException
        {
        }
    }

    /**
     * Writes to the saved stdout; e.g. port 51234 with runModel true prints "TCP PORT: 51234 "
     * then "System Console server started on TCP port 51234".
     */
    private static void reportPortNumber(
            PrintStream stdout, int tcpPort,
            boolean runModel)
    {
        stdout.println("TCP PORT: " + tcpPort + " ");
        stdout.println(String.format("System Console server %s on TCP port %d",
                (runModel ? "started" : "running"), tcpPort));
        stdout.flush();
    }

    /**
     * Both listener callbacks are empty, so registering it is the only effect; with debug on and
     * no observable executor, a severe message is logged.
     */
    private static void observeExecutorIfInDebug(ISystemConsole exec, boolean debugOn)
    {
        IObservableExecutor observable = exec.getVirtualFilesystem().getRoot().getInterface(IObservableExecutor.class);
        if (debugOn)
        {
            if (observable == null)
            {
                SystemConsole.logSevere("Unable to find an observable executor. Execution trace unavailable.", null);
            }
            else
            {
                observable.addExecutorListener(new IObservableExecutor.ISystemExecutorListener() {

                    public void startedExecution(ISystemTask task)
                    {
                    }
                    public void finishedExecution(ISystemTask task)
                    {
                    }
                });
            }
        }

    }
   
    /**
     * Builds an argv-style array whose first element is the script path or "system-console",
     * followed by every argument; e.g. args {"--cli"} without a script give {"system-console",
     * "--cli"}.
     */
    private void saveArgumentsForPlugins(ISystemNode root, String scriptPath,
            String[] args)
    {
        ArrayList<String> pluginArguments = new ArrayList<String>();
        //Set a fake "command" path just in case some plugin interprets it
        if(scriptPath == null)
        {
            pluginArguments.add("system-console");
        }
        else
        {
            pluginArguments.add(scriptPath);
        }
        for(String arg : args)
        {
            pluginArguments.add(arg);
        }

        //Save the arguments for interested plugins
        root.putInterface(String[].class, pluginArguments.toArray(new String[0]));
    }

    /**
     * Exposed to Tcl as a nodeless "exit" command; it calls System.exit directly, ending the JVM
     * and firing the shutdown hooks.
     */
    public static class ExitHandler {
        @ISystemPlugin.Command(name="exit", nodeless=true, requiredParams=0, threadSafe = true)
        public void exit(int exitValue)
        {
            SystemConsole.logInfo("Exiting script with return code " + exitValue);
            System.exit(exitValue);
        }
    }


    /**
     * A missing file or unreadable contents print a message through the engine and exit with 1; a
     * script failure prints to stderr and exits with 127; otherwise the script's result string
     * becomes the exit code, e.g. "3" exits with 3.
     */
    private void runScript(String scriptPath)
    {
        final String sp = scriptPath;
        if (!AltFile.isExistingFile(sp))
        {
            engine.executeScript("puts {File " + sp + " doesn't exist}");
            AltSystem.exit(1);
        }
        else
        {
            SystemConsole.logInfo("Executing " + sp);
            String scriptContents = AltFile.readFile(sp);
            if (scriptContents == null)
            {
                engine.executeScript("puts {Error reading " + sp + "}");
                AltSystem.exit(1);
            }
            else
            {
                Future<String> future = engine.executeScript(scriptContents);
                try
                {
                    String result = future.get();
                    exitValue = AltString.stringToInt(result);
                    AltSystem.exit(exitValue);
                }
                catch (InterruptedException e)
                {
                    // No exit happens here; manageExit later exits with the current exitValue.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    engine.executeScript("puts stderr {" + e.getMessage() + "}");
                    AltSystem.exit(127);
                }
            }
        }
    }

    /**
     * Blocks until the UI thread has set the model and started the editor; start failures are
     * printed and do not stop the shell.
     */
    private void startDesktopGUI()
    {
        final IDesktopEditor<ISystemConsole> desktopEditor = sysc.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop)
                .getInterface(IDesktopEditor.class);
        UiUtils.invokeAndWait(new Runnable() {
            public void run()
            {
                // Tell the editor about the model.
                desktopEditor.setModel(sysc);
                try
                {
                    desktopEditor.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts the model, waits for all queued tasks (engine lookup, project load, library report),
     * then registers a hook that stops the model on JVM shutdown; a start failure is logged and
     * sets exitValue to 1.
     */
    private void startModel()
    {
        try
        {
            sysc.start(true);
            try
            {
                // A failed wait is only printed; the shutdown hook is still registered.
                sysc.waitForCurrentTasksToComplete();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            Runtime.getRuntime().addShutdownHook(new Thread(){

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
            exitValue = 1;
        }
    }

    protected static void configureLogger(ISystemConsole sysc, boolean debugOn)
    {
        configureLogger(sysc, debugOn, Level.INFO);
    }

    /**
     * Turns root logging off and detaches each Logger node from its parents, so output appears
     * only through handlers added here.
     */
    protected static void configureLogger(ISystemConsole sysc, boolean debugOn, Level minimumLevel)
    {
        Collection<ISystemNode> loggerNodes = sysc.getVirtualFilesystem().findDescendantsByType(null, Logger.class);
        //Disable root logging output
        Logger.getLogger("").setLevel(Level.OFF);
        for(ISystemNode node : loggerNodes)
        {
            Logger logger = node.getInterface(Logger.class);
            logger.setUseParentHandlers(false);
            if(debugOn)
            {
                ConsoleHandler handler = new ConsoleHandler();
                handler.setLevel(Level.ALL);
                logger.setLevel(Level.ALL);
                // Each debug call adds another handler; the server branch reconfigures only when
                // debug is off, so a logger receives one handler.
                logger.addHandler(handler);
            }
            else
            {
                logger.setLevel(minimumLevel);
            }
            // Visible only in debug mode, since INFO and WARNING levels filter out FINE.
            logger.log(Level.FINE, "Debug mode enabled");
        }
    }
}
