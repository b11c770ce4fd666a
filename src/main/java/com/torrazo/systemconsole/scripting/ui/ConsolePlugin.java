/*
 * Installs the Tcl console into the system console's desktop. install reads the program arguments
 * from the root node and does nothing in either server mode; otherwise it builds one engine
 * depending on mode (command line, classic window, or a plain ScriptEngine), passing leftover
 * arguments as script arguments. In each of these modes it then adds a "Tcl Console" node carrying
 * a TCLConsoleTool to the desktop and marks itself installed. uninstall closes that tool and
 * removes the node. The nested console classes are ScriptEngine subclasses bound to the desktop
 * node.
 */
package com.torrazo.systemconsole.scripting.ui;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.tcl.ui.GraphicalConsole;
import com.torrazo.ui.app.IDesktopEditorTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import tcl.lang.AlteraConsoleThread;

public class ConsolePlugin extends SystemPluginProvider {

    private boolean installed;
    private ISystemNode consoleNode;
    private ISystemNode desktop;
    private TCLConsoleTool tool;
    private ISystemConsole sysc;

    @Override
    public void install(ISystemConsole sys) throws Exception {
        this.sysc = sys;
        ISystemFilesystem fs = sys.getVirtualFilesystem();
        desktop = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
        // The root node carries the program arguments as its String[] interface.
        String[] args = sys.getVirtualFilesystem().getRoot().getInterface(String[].class);
        SystemConsoleArguments arguments = new SystemConsoleArguments(args);
        ArrayList<String> scriptArgumentsList = new ArrayList<String>();
        // Arguments the console parser did not consume become the script arguments.
        for (String s : arguments.getUnusedArguments()) {
            scriptArgumentsList.add(s);
        }
        // In either server mode nothing is installed and installed stays false.
        if (!arguments.isServer() && !arguments.isStartServer()) {
            if (arguments.isCLI()) {
                // The instance is not kept here; its console thread is started from its own run
                // method.
                @SuppressWarnings("unused")
                CliTclConsole con = new CliTclConsole(desktop, scriptArgumentsList, arguments.isReadlineDisabled());
            } else if (arguments.isClassic()) {
                final GraphicTclConsole gui = new GraphicTclConsole(scriptArgumentsList);
                // The window is opened later from a VIEW-priority task rather than inside install.
                sys.addTask(new SystemTask(TaskPriority.VIEW) {
                    public void run() {
                        gui.openWindow();
                    }
                });
            } else {
                // Created only for what its constructor does; the reference is not kept.
                new ScriptEngine(desktop, scriptArgumentsList, true);
            }
            // Added in all three non-server modes, so the console is also available as a dockable
            // tool.
            tool = new TCLConsoleTool(desktop);
            consoleNode = new SystemNode("Tcl Console");
            consoleNode.putInterface(IDesktopEditorTool.class, tool);
            desktop.addChild(consoleNode);
            installed = true;
        }
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }

    @Override
    public void uninstall(ISystemConsole sys) throws Exception {
        // Closing the tool removes it from the desktop editor before its node is taken off the
        // desktop.
        tool.closeConsole();
        desktop.removeChildren(Collections.singletonList(consoleNode));
        installed = false;
    }

    // Consoles
    //===============================================
    /**
     * The graphic version of the tcl console. it runs an
     * internal windows gui linked with the Scriptengine.
     * 
     */
    class GraphicTclConsole extends ScriptEngine {
        public GraphicTclConsole(List<String> scriptArguments) {
            super(desktop, scriptArguments, true);
        }

        public void openWindow() {
            // The frame uses the Logger published on the desktop node.
            GraphicalConsole.createFrame(this, desktop.getInterface(Logger.class));
        }
    }

    /**
     * The Command Line Interface (CLI) / TCL console.
     * 
     */
    class CliTclConsole extends ScriptEngine {

        //We are using a thread from tcl for that
        private final AlteraConsoleThread console;

        public CliTclConsole(final ISystemNode node, List<String> scriptArguments, boolean readlineDisabled) {
            super(node, scriptArguments, true);
            // Readline is on unless the arguments disabled it; the monitor marks this engine
            // current while the console thread runs a script and clears it after.
            console = new AlteraConsoleThread(getInterpreter(), !readlineDisabled,
                    new AlteraConsoleThread.ITclScriptMonitor() {
                        /**
                         * @see tcl.lang.AlteraConsoleThread.ITclScriptMonitor#startScript()
                         */
                        public void startScript() {
                            setCurrentScriptEngine(CliTclConsole.this);
                        }

                        /**
                         * @see tcl.lang.AlteraConsoleThread.ITclScriptMonitor#endScript()
                         */
                        public void endScript() {
                            CliTclConsole.setCurrentScriptEngine(null);
                        }
                    });
        }

        /**
         * The console thread starts only after the engine's own run, from a MUTATOR task on the
         * console's executor.
         */
        public void run() {
            super.run();
            SystemExecutor.addTaskIfNecessary(sysc, new SystemTask(TaskPriority.MUTATOR) {
                @Override
                public void run() {
                    console.setName("Tcl Console Thread");
                    console.start();
                }
            });
        }
    }
    //===============================================
}
