package monitor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.architecture.nios2.ui.DownloadSystemDlg;
import monitor.architecture.nios2.ui.NewProjectWizard;
import monitor.architecture.nios2.ui.ProjectSettingsDlg;
import monitor.misc.FileExtensionFilter;
import monitor.project.Architecture;
import monitor.project.Nios2;
import monitor.ui.components.FileChooser;
import monitor.ui.dialogs.AboutDialog;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.GDBMessageView;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.memory.MemoryView;
import monitor.ui.windows.BreakpointWindow;
import monitor.ui.windows.DisassemblyWindow;
import monitor.ui.windows.MainWindow;
import monitor.ui.windows.MemoryWindow;
import monitor.ui.windows.MessageWindow;
import monitor.ui.windows.RegisterWindow;
import monitor.ui.windows.TerminalWindow;
import monitor.ui.windows.TraceWindow;
import monitor.ui.windows.WatchWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

/**
 * Class for handling all GUI components.
 *
 * This class handles the creation and organization of all the GUI components.
 */
public abstract class UserInterface implements
        SessionListener, StatusListener, DebugEventListener {
    
    protected DisassemblyView disassemblyView;
    protected Nios2 arch;
    protected boolean isGDBDebugger;
    
    /**
     * Creates an instance of this class.
     * 
     * @param arch the architecture
     */
    public UserInterface(Nios2 arch) {
        this.arch = arch;
        this.properties = new HashMap<String, Object>();
        this.stringMap = new HashMap<Object, String>();
        this.isCompilingLoading = false;

        // Defaults are set before preInit reads the command line. The
        // ((Boolean)getProperty(...)).booleanValue() calls elsewhere would throw
        // NullPointerException if this property were never set.
        setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false);
        // The -qII_version= option replaces this default with the number it parses.
        setProperty(PROPERTY_SPECIFIED_QUARTUS_II_VERSION, new Double(99.9));
        
        // The name is fully qualified because monitor.ui.UIManager, the type of the uiManager
        // field, shares the simple name. Setting this makes a dialog's default button follow
        // keyboard focus.
        javax.swing.UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        
        // Registers for the onSession* callbacks, which then fire for every session of this
        // architecture.
        arch.addSessionListener(this);
        
        // Determine the type of debugger being used
        if(NDebugger.class.getSuperclass().getName().equals(
                NGDBDebugger.class.getName()))
        {
            // The check compares the name of NDebugger's direct superclass with NGDBDebugger;
            // deeper inheritance does not count. The result is fixed for the life of the process.
            // It decides whether the trace and gdb windows are registered as components,
            // registered as dockables, docked, and wired to logger output, so all those places
            // must keep the same guard.
            isGDBDebugger = true;
        }
    }

    /**
     * Get the architecture
     * 
     * @return		The architecture
     */
    public Architecture getArchitecture() {
    	return this.arch;
    }
    
    /**
     * Cleanup the interface.
     * This is called prior to shutting down.
     */
    public void cleanup() {
    }

    /**
     * Perform preinitialization of user interface.
     * 
     * @param args the command-line arguments
     * @param uiManager the user interface manager
     * @return true if successful; false on error
     */
    public boolean preInit(String[] args, UIManager uiManager) {
        // preInit must run before init and before any handler, since every component and action is
        // reached through uiManager.
        this.uiManager = uiManager;

        // handle command-line options
        for(int i = 0; i < args.length; i++) {
            // "-debug" matches in any letter case. It must be handled before registerComponents,
            // which reads this property to decide whether the debug_msgs window exists at all.
            if(args[i].equalsIgnoreCase("-debug")) {
                setProperty(PROPERTY_SHOW_DEBUG_WINDOW, true);
            }
            else if(args[i].startsWith("-qII_version=")) {
                // The prefix test guarantees an '=', so the index is never -1 here.
                // "-qII_version=9.1" stores 9.1. A value Double.parseDouble cannot read throws
                // NumberFormatException out of preInit. The prefix itself is matched
                // case-sensitively.
                int equalSignLocation = args[i].indexOf('=');
                if(equalSignLocation != -1) {
                    setProperty(PROPERTY_SPECIFIED_QUARTUS_II_VERSION, Double.parseDouble(
                            args[i].substring(equalSignLocation + 1)));
                }
            }
        }

        // The && chain stops at the first false. registerComponents must run before
        // registerLoggerInterfaces, which fetches the message windows it creates.
        // registerComponents throws instead of returning false when a constructor is missing.
        return initStringTable() && registerComponents() &&
                registerLoggerInterfaces();
    }

    /**
     * Initialize the user interface.
     *
     * @param mainFrame the main application frame
     * @return true if successful; false on error
     */
    public boolean init(JFrame mainFrame) {
        // init relies on preInit having run, because the listener and updateMainTitle use
        // uiManager and the string table set up there.
        this.mainFrame = mainFrame;

        // update the title bar
        updateMainTitle();

        // set up event handling for closing the main window
        mainFrame.addWindowListener(new WindowAdapter() {
            // Closing the frame goes through the same handler as the Exit action, so the
            // unsaved-project prompt, ending the session and saving the recent list all happen
            // here too.
            public void windowClosing(WindowEvent e) {
                handleExitEvent(EventNames.EVENT_EXIT, null);
                cleanup();
            }
        });

        // create the instruction display manager
        instructionDisplayManager = createInstructionDisplayManager();
        disassemblyView = (DisassemblyView)getInstructionDisplay();

        // These run in this order and stop at the first false. initEventActions looks up the
        // actions for the ids registered just before it.
        return registerDockableWindows() && registerEventHandlers() &&
                initEventActions();
    }

    /**
     * Initialize the docking layout.
     *
     * @param dockingPort the docking port governing docking panes
     * @return true if the docking layout was successfully initialized
     * or false otherwise
     */
    public boolean initDockingLayout(DockingPort dockingPort) {
        // create layout of windows in bottom of docking pane as follows:
        //
        //                        -----------------------
        //                        |           |    |    |
        //    disassembly output  | disassem- |    |    |
        //                        | bly /oth. |----|    |
        //                        | components|    |    |
        //                        |           |    |    |
        //                        |-----------|----|    |
        //                        | terminal  |    |    |
        //                        |           |    |    |
        //                        -----------------------
        //
        // where the "other" components just mentioned are tabbed

        // position the disassembly window at the center of the main frame
        final Dockable disassembly = uiManager.getDockable("disassembly");
        // The disassembly dockable goes into the port first, and every other window is placed
        // relative to it. Those docked to its CENTER become tabs beside it.
        DockingManager.dock(disassembly, dockingPort, "CENTER");

        // position the other windows in disassembly pane
        Dockable breakpoint = uiManager.getDockable("breakpoints");
        disassembly.dock(breakpoint, "CENTER");

        Dockable memory = uiManager.getDockable("memory");
        disassembly.dock(memory, "CENTER");

        Dockable watch = uiManager.getDockable("watches");
        disassembly.dock(watch, "CENTER");        

        // This uses the same guard as registerComponents and registerDockableWindows, where the
        // trace window is created only for that debugger.
        if (isGDBDebugger) {
        	Dockable trace = uiManager.getDockable("trace");
        	disassembly.dock(trace, "CENTER");
        }
        
        // position the terminal window to the south-center of the main frame
        Dockable terminal = uiManager.getDockable("terminal");
        disassembly.dock(terminal, "SOUTH");
        // At this point the split that terminal sits in is the one made by docking it SOUTH of the
        // disassembly pane.
        DockingManager.setSplitProportion(terminal, (float)0.7);

        // position the general messages window to the right of the terminal
        // window
        final Dockable generalMsgs = uiManager.getDockable("info_and_errors");
        terminal.dock(generalMsgs, "EAST");        
        DockingManager.setSplitProportion(generalMsgs, (float)0.5);
        // Called again after generalMsgs is docked EAST of terminal, so this call applies to the
        // split terminal now shares with the messages window.
        DockingManager.setSplitProportion(terminal, (float)0.5);

        // position the GDB messages window in the general messages window's
        // pane as a tabbed window
        if(isGDBDebugger) {
        	Dockable gdbMsgs = uiManager.getDockable("gdb");
        	generalMsgs.dock(gdbMsgs, "CENTER");
        }
        
        // begin for debugging only
        if(((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW)).booleanValue()) {
            // debug_msgs is registered only when this property is true, so docking it needs the
            // same test.
            Dockable debug = uiManager.getDockable("debug_msgs");
            generalMsgs.dock(debug, "CENTER");
        }
        // end for debugging only

        // position the registers window to the right of the main frame
        final Dockable registers = uiManager.getDockable("registers");
        disassembly.dock(registers, "EAST");
        DockingManager.setSplitProportion(registers, (float)0.8);
        
        // Activation is queued on the event thread so it runs after the docking changes above are
        // in place. The messages pane is requested second.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ActiveDockableTracker.requestDockableActivation(
                        disassembly.getComponent(), disassembly,
                        true);
                ActiveDockableTracker.requestDockableActivation(
                        generalMsgs.getComponent(), generalMsgs,
                        true);
            }
        });

        return true;
    }

    /**
     * Set a property value.
     *
     * @param name the name of the property to set
     * @param value the value of the property to set
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * Get a property value.
     *
     * @param name the name of the property to get
     * @return the value of the property
     */
    public Object getProperty(String name) {
        // Returns null for a name that was never set. The Boolean casts elsewhere depend on the
        // defaults from the constructor.
        return properties.get(name);
    }

    /**
     * Set a string value.
     *
     * @param id the id of the string
     * @param str the string
     */
    public void setString(Object id, String str) {
        stringMap.put(id, str);
    }

    /**
     * Get the value of a string.
     *
     * @param id the id of the string to get
     * @return the string
     */
    public String getString(Object id) {
        // Ids are plain Objects, so the HashMap matches them by identity. An id that was never set
        // returns null.
        return stringMap.get(id);
    }

    /**
     * Return True if a system is compiling or being loaded.
     * 
     * @return		True if compiling or loading
     */
    public boolean isCompilingLoading() {
    	return this.isCompilingLoading;
    }

    /**
     * Returns the tab size (number of spaces) to use when displaying data.
     *
     * @return the tab size
     */
    public int getTabSize() {
        return 4;
    }

    /**
     * Return the instruction display UI
     * 
     * @return		The instruction display UI
     */
    public InstructionDisplay getInstructionDisplay() {
        // The cast holds because registerComponents registers "disassembly" with
        // DisassemblyWindow's constructor; the two must stay paired.
        DisassemblyWindow wnd =
            (DisassemblyWindow)
            uiManager.getComponentFactory().getComponent("disassembly");
        return wnd.getDisassemblyView();
    }
    
    /**
     * Return the memory display UI
     * 
     * @return		The memory display UI
     */
    public MemoryDisplay getMemoryDisplay() {
        // The same pairing applies to "memory" and MemoryWindow.
        MemoryWindow wnd =
            (MemoryWindow)
            uiManager.getComponentFactory().getComponent("memory");
        return wnd.getMemoryView();
    }
    		
    /**
     * Handle an exit event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleExitEvent(Object eventId, ActionEvent event) {
        // Event ids are compared with ==, so only those exact EventNames objects match.
        if(eventId == EventNames.EVENT_EXIT) {
            if(arch.hasConfigChanged()) {
                // Yes saves first and Cancel aborts the exit. No, or closing the dialog
                // (CLOSED_OPTION), falls through to exit without saving. If the save fails or
                // there is no project file name, the exit is aborted.
                switch(JOptionPane.showConfirmDialog(
                        uiManager.getMainWindow().getFrame(),
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT),
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE),
                        JOptionPane.YES_NO_CANCEL_OPTION))
                {
                case JOptionPane.YES_OPTION:
                    if(!handleConfigSaveEvent(eventId, event)) {
                        return;
                    }
                    break;
                case JOptionPane.CANCEL_OPTION:
                    return;
                }
            }
            
            // If a debug session is currently active, end it
            if ( (arch.getDebugger() != null) && 
            		(arch.getDebugger().isInSession()) )
            {
            	// The session is ended before persistent data is stored and the frame is disposed.
            	arch.endSession();
            }
            
            // Save the Open Recent Project Menu listing
            saveOpenRecentProjectMenu();
            
            // Save persistent data and exit
            Globals.gPersistentData.store();
            // Disposal comes last, after the recent-project listing and persistent data have been
            // written.
            mainFrame.dispose();
        }
    }

    
    /**
     * Handle a download system event
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleDownloadSystemEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_DOWNLOAD_SYSTEM) {
            // Show the Download System dialog
            DownloadSystemDlg dialog = new DownloadSystemDlg(mainFrame, true, arch);
            dialog.showDialog();
        }
        
        // This runs for every id routed here, not only EVENT_DOWNLOAD_SYSTEM, so the actions
        // reflect anything the dialog changed.
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a tutorial event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleTutorialEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_TUTORIAL) {
	        // The path is the program root dir plus a fixed PDF under "tutorial". Only an
	        // IOException from opening it is reported to the user.
	        String tutorialFile = Globals.gHost.getMonitorProgramRootDir() + 
	        		File.separator + "tutorial" + File.separator + 
	        		"Altera_Monitor_Program.pdf";
	
	        try {
	            Globals.gHost.openPDFDocument(tutorialFile);
	        }
	        catch(IOException e) {
	            JOptionPane.showMessageDialog(
	                    uiManager.getComponentFactory().getComponent(
	                            "debug_client_main_window"),
	                            "Error launching PDF reader. (" + e + ")",
	                            getString(STR_PROGRAM_BASE_NAME),
	                            JOptionPane.ERROR_MESSAGE);
	            return;
	        }
        }
    }
    
    /**
     * Handle an about event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleAboutEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_ABOUT) {
            // Show the about dialog
            new AboutDialog(mainFrame, true).setVisible(true);
        }
    }

    /**
     * Handle a configuration event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleConfigEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_CONFIG_SYSTEM ||
           eventId == EventNames.EVENT_CONFIG_PROGRAM)
        {
            ProjectSettingsDlg dialog = new ProjectSettingsDlg(
                    mainFrame, true, arch, eventId);
            // After OK, ELF and SREC files are detected again because the settings may have
            // changed them. The session is cleared only when the config actually changed, so
            // Cancel or an unchanged OK keeps it.
            if(dialog.showDialog() == ProjectSettingsDlg.DlgAction.OK) {
                arch.detectAndSetElfAndSrecFiles();
                if(arch.hasConfigChanged()) {
                    arch.clearSession();
                }
            }
        }

        // This chain is separate from the settings check above. The settings ids match none of its
        // branches and fall through to postEventUpdateUI. Each branch clears the session only
        // after the new or loaded project succeeded.
        if(eventId == EventNames.EVENT_CONFIG_NEW) {
            if(handleConfigNewEvent(eventId, event)) {
                arch.clearSession();
            }
        }
        else if(eventId == EventNames.EVENT_CONFIG_LOAD) {
            if(handleConfigLoadEvent(eventId, event)) {
                arch.clearSession();
            }
        }
        else if(eventId == EventNames.EVENT_CONFIG_SAVE) {
            handleConfigSaveEvent(eventId, event);
        }
        else if(Util.findObjectInList(EventNames.EVENT_CONFIG_LOAD_RECENT, eventId) != null) {
            if(handleConfigLoadRecentEvent(eventId, event)) {
                arch.clearSession();
            }
        }

        // This always runs, including after a cancelled dialog.
        postEventUpdateUI(eventId, event);
    }

    /**
     * Handle an event to create a new configuration
     *
     * @param eventId the id of the event
     * @param event the event
     * @return true if config was created successfully; false otherwise
     *
     */
    protected boolean handleConfigNewEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_CONFIG_NEW) {
            // An active session must be ended first; choosing No in that prompt cancels the new
            // project.
            if(!checkForActiveSessionAndPromptToEnd()) {
                return false;
            }

            // Check if the current config has changed and the user would
            // like to save it first before overwriting with the new one
            if(arch.hasConfigChanged()) {
                // Yes saves through handleConfigEvent, which also refreshes the actions. No, or
                // closing the dialog, discards the changes. Cancel stops here.
                switch(JOptionPane.showConfirmDialog(
                        mainFrame,
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
                        JOptionPane.YES_NO_CANCEL_OPTION))
                {
                case JOptionPane.YES_OPTION:
                    handleConfigEvent(EventNames.EVENT_CONFIG_SAVE, event);
                    break;
                case JOptionPane.CANCEL_OPTION:
                    return false;
                }
            }

            NewProjectWizard dialog = new NewProjectWizard(mainFrame, true, arch);
            if(dialog.showDialog() == NewProjectWizard.DlgAction.OK) {
                
            	FileExtensionFilter[] filters = getConfigFileExtFilters();
                // The default extension is the first extension of the first filter, which is "ncf"
                // with getConfigFileExtFilters. A project "demo" in "/work" becomes
                // "/work/demo.ncf".
                String defaultProjectExtension = filters[0].getFileExtensions()[0];
            	String projectFileName = dialog.getProjectDirectory() + File.separator +
            			dialog.getProjectName() + "." + defaultProjectExtension;

                // Collapse multiple file separator patterns into a single instance
                if(File.separatorChar == '\\') {
                  // On Windows the separator is a backslash, and File.separator + "+" would give
                  // the regex "\+", which matches a literal plus sign, so the backslash pattern is
                  // written out. In source, "\\\\+" is the regex \\+ (one or more backslashes),
                  // and "\\\\" as a replacement yields a single backslash. For example,
                  // "C:\work\\demo.ncf" becomes "C:\work\demo.ncf".
                  projectFileName = projectFileName.replaceAll("\\\\+", "\\\\");
                } else {
                  // Elsewhere the regex is "/+", replaced by "/". For example, "/work//demo.ncf"
                  // becomes "/work/demo.ncf".
                  projectFileName = projectFileName.replaceAll(File.separator + "+", File.separator);
                }
                // Must be set before the save below, which returns without writing when
                // configFileName is null.
                configFileName = projectFileName;
            	
                // Save the project
                handleConfigSaveEvent(eventId, event);

                // Set the project as the current system's project, detect 
                // the ELF file and prompt to download the system onto the
                // board, if desired
                arch.detectAndSetElfAndSrecFiles();
                // The download prompt runs on this thread, after the project file has been written
                // and the ELF and SREC files detected.
                promptAndDownloadSystem();
                
                // Returns true once the wizard is confirmed, whatever the save or the download
                // did.
                return true;
            }
        }

        return false;
    }

    /**
     * Handle an event to load a configuration.
     *
     * @param eventId the id of the event
     * @param event the event
     * @return true if a config was loaded; false otherwise
     */
    protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event)
    {
        if(eventId == EventNames.EVENT_CONFIG_LOAD) {
            MainWindow mainWndI = uiManager.getMainWindow();

            // Loading replaces the project, so a running session must end first.
            if(!checkForActiveSessionAndPromptToEnd()) {
                return false;
            }

            // Check if the current config has changed and the user would
            // like to save it first before overwriting with the new one
            if(arch.hasConfigChanged()) {
                // The prompt works as in handleConfigNewEvent: Yes saves, Cancel stops, and No or
                // closing the dialog discards the changes.
                switch(JOptionPane.showConfirmDialog(
                        mainFrame,
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
                        JOptionPane.YES_NO_CANCEL_OPTION))
                {
                case JOptionPane.YES_OPTION:
                    handleConfigEvent(EventNames.EVENT_CONFIG_SAVE, event);
                    break;
                case JOptionPane.CANCEL_OPTION:
                    return false;
                }
            }

            FileChooser fileChooser = getConfigFileChooser();
            if(fileChooser.showOpenDialog(mainFrame) ==
               JFileChooser.APPROVE_OPTION)
            {
                // Clear out old system config
                arch.newConfig();
                // The old project is cleared before loading. Any failure below leaves an empty
                // project with no file name, not the previous one.
                configFileName = null;

                // Load the file
                String fileName;
                try {
                    // The canonical path gives one spelling per file. The recent list matches
                    // names by exact string equality, so the same file reached by different paths
                    // does not become two entries.
                    fileName = fileChooser.getSelectedFile().getCanonicalPath();
                } catch(IOException e) {
                    JOptionPane.showMessageDialog(
                            mainFrame,
                            "Could not resolve project file path. (" + e + ")",
                            getString(STR_PROGRAM_BASE_NAME) +
                            " - Open project",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                fileName = Util.processFileChooserFilename(fileName, fileChooser);

                // The wait cursor is restored in finally, on both success and error.
                Cursor cursor = mainWndI.getCursor();
                mainWndI.setCursor(uiManager.getWaitCursor());
                try {
                    arch.loadConfig(fileName);
                } catch(Exception e) {
                    JOptionPane.showMessageDialog(
                            mainFrame,
                            "Error loading project file. (" + e + ")",
                            getString(STR_PROGRAM_BASE_NAME) +
                            " - Open project",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                } finally {
                    mainWndI.setCursor(cursor);
                }
                // The name is recorded only after loadConfig succeeds, and the file then moves to
                // the top of the recent list.
                configFileName = fileName;
                updateOpenRecentProjectList(fileName, true);
                
                try {
                    // A failure in this step is logged, not shown, and returns false. The file
                    // name and recent-list entry stay as set above.
                    arch.setSystemInfo(arch.getSystemConfig().getSystemInfo());
                    arch.detectAndSetElfAndSrecFiles();
                    promptAndDownloadSystem();
                } catch(Exception e) {
                    Logger.error("Error loading system information file: " + e);
                    return false;
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Handle an event to save a configuration.
     *
     * @param eventId the id of the event
     * @param event the event
     * @return true if the config was saved; false otherwise
     */

    protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event) {
        // EVENT_EXIT and EVENT_CONFIG_NEW are accepted alongside the save id so the exit prompt
        // and the new-project wizard can save through this method. Any other id saves nothing.
        if(eventId != EventNames.EVENT_CONFIG_SAVE &&
           eventId != EventNames.EVENT_EXIT &&
           eventId != EventNames.EVENT_CONFIG_NEW)
        {
            return false;
        }
        
        // With no file name (no project opened or created), nothing is written and false is
        // returned. The exit prompt's Yes then saves nothing and the exit is aborted.
        if(configFileName == null) {
            return false;
        }

        MainWindow mainWndI = uiManager.getMainWindow();
        Cursor cursor = mainWndI.getCursor();
        mainWndI.setCursor(uiManager.getWaitCursor());
        try {
            arch.saveConfig(configFileName);
        } catch(Exception e) {
            JOptionPane.showMessageDialog(
                    uiManager.getMainWindow().getFrame(),
                    "Error saving project file.\n " +
                    "(" + e + ")",
                    getString(STR_PROGRAM_BASE_NAME) + " - Save project",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } finally {
            mainWndI.setCursor(cursor);
        }

        // A successful save also moves the file to the top of the recent list.
        updateOpenRecentProjectList(configFileName, true);

        return true;
    }
    
    /**
     * Handle an event to load a configuration from the Recent Projects Menu.
     *
     * @param eventId the id of the event
     * @param event the event
     * @return true if a config was loaded; false otherwise
     */
    protected boolean handleConfigLoadRecentEvent(Object eventId, ActionEvent event)
    {
        if(Util.findObjectInList(EventNames.EVENT_CONFIG_LOAD_RECENT, eventId) != null) {
            MainWindow mainWndI = uiManager.getMainWindow();

            if(!checkForActiveSessionAndPromptToEnd()) {
                return false;
            }

            // Check if the current config has changed and the user would
            // like to save it first before overwriting with the new one
            if(arch.hasConfigChanged()) {
                switch(JOptionPane.showConfirmDialog(
                        mainFrame,
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                        getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
                        JOptionPane.YES_NO_CANCEL_OPTION))
                {
                case JOptionPane.YES_OPTION:
                    handleConfigEvent(EventNames.EVENT_CONFIG_SAVE, event);
                    break;
                case JOptionPane.CANCEL_OPTION:
                    return false;
                }
            }

            // Clear out old system config
            arch.newConfig();
            // As in handleConfigLoadEvent, the current project is cleared before the slot's name
            // is read, so any failure leaves no project loaded.
            configFileName = null;

            // Load the file
            Cursor cursor = mainWndI.getCursor();
            mainWndI.setCursor(uiManager.getWaitCursor());

            Action selectedAction = uiManager.getEventAction(eventId);
            // The slot's action NAME holds the full path. Blank slots carry "" from
            // initEventActions.
            String fileName= selectedAction.getValue("Name").toString();

            if (fileName == null || fileName.length() < 1) {
                return false;
            }
            
            try {
                arch.loadConfig(fileName);
            } catch(Exception e) {
                JOptionPane.showMessageDialog(
                        mainFrame,
                        "Error loading project file. (" + e + ")",
                        getString(STR_PROGRAM_BASE_NAME) +
                        " - Open project",
                        JOptionPane.ERROR_MESSAGE);

                // Disable the file's entry in the Recent Projects Menu because it can't be opened
                updateOpenRecentProjectList(fileName, false);
                return false;
            } finally {
                mainWndI.setCursor(cursor);
            }
            configFileName = fileName;
            // Moves the loaded entry to the top and re-enables it if an earlier failure had
            // disabled it.
            updateOpenRecentProjectList(fileName, true);
                
            try {
                arch.setSystemInfo(arch.getSystemConfig().getSystemInfo());
                arch.detectAndSetElfAndSrecFiles();
                promptAndDownloadSystem();
            } catch(Exception e) {
                Logger.error("Error loading system information file: " + e);
                return false;
            }

            return true;
        }

        return false;
    }
    
    /**
     * Offers a download only when the system config names a non-empty SOF file. This runs on the
     * caller's thread and blocks it for the whole download.
     */
    protected void promptAndDownloadSystem() {
        // Prompt for download system
        String sofFileName = arch.getSystemConfig().getSOFFileName(); 
        if ( (sofFileName != null) &&
        		(sofFileName.length () > 0) )
        {
        	int response = JOptionPane.showConfirmDialog(mainFrame,
        			"Would you like to download the system associated with this project onto the board?\n" +
        			"If so, make sure that the board is connected via the correct cable and is powered up.",
        			"Download System - Prompt",
        			JOptionPane.YES_NO_OPTION,
        			JOptionPane.QUESTION_MESSAGE);

        	if (response == JOptionPane.YES_OPTION) {
        		// A failed cable check returns before the wait cursor is set, so the cursor is
        		// left untouched.
        		if (arch.checkCable() == false) {
        			return;
        		}
        		
                MainWindow mainWndI = uiManager.getMainWindow();
                Cursor curCursor = mainWndI.getCursor();
                mainWndI.setCursor(uiManager.getWaitCursor());
                
        		// The download goes over "jtag". Success and failure are both reported in a dialog
        		// before the cursor is restored.
        		if (arch.downloadSOFFile(sofFileName, "jtag") == true) {
        	        JOptionPane.showMessageDialog(
        	                mainFrame,
        	                "The system has been successfully downloaded onto the board!",
        	                "Download System - Success",
        	                JOptionPane.INFORMATION_MESSAGE);
        		} else {
        			JOptionPane.showMessageDialog(
        					mainFrame,
        					"Error: the system could not be successfully downloaded onto the board!",
        					"Download System - Error",
        					JOptionPane.ERROR_MESSAGE);
        		}
        		
                mainWndI.setCursor(curCursor);
        	}
        }
    }
    
    /**
     * Checks if there is an active debugging session and prompts the user to
     * end the session if so.
     *
     * @return true if there is no active session, the user decides to end the
     * current session or the user decides to leave the session running in
     * which case false is returned
     */
    protected boolean checkForActiveSessionAndPromptToEnd() {
        // Returns false when the user picks No or closes the prompt. Yes ends the session through
        // handleDbgEndSessionEvent, which returns only after arch.endSession succeeds. With no
        // debugger or no session, it returns true without a prompt.
        if(arch.getDebugger() != null && arch.getDebugger().isInSession()) {
            switch(JOptionPane.showConfirmDialog(
                    uiManager.getMainWindow().getFrame(),
                    getString(STR_ACTIVE_SESSION_ASK_BEFORE_END),
                    getString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE),
                    JOptionPane.YES_NO_OPTION))
            {
            case JOptionPane.YES_OPTION:
                handleDbgEndSessionEvent(EventNames.EVENT_DBG_END_SESSION, null);
                return true;
            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.NO_OPTION:
                return false;
            }
        }

        return true;
    }

    /**
     * Handle a compile, load or compile/load event.
     *
     * @param eventId the id of the event
     * @param event the event
     * @return true if event was successfully handled or ignored; false
     * on error
     */
    public boolean handleProgEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_PROG_COMPILE ||
           eventId == EventNames.EVENT_PROG_LOAD ||
           eventId == EventNames.EVENT_PROG_COMPILE_LOAD)
        {
            // COMPILE sets only compile, LOAD sets only load, and COMPILE_LOAD sets both.
            final boolean compile = eventId == EventNames.EVENT_PROG_COMPILE ||
                    eventId == EventNames.EVENT_PROG_COMPILE_LOAD;
            final boolean load = eventId == EventNames.EVENT_PROG_LOAD ||
                    eventId == EventNames.EVENT_PROG_COMPILE_LOAD;

            // Only loading starts a session, so only loading requires the current session to end.
            // Declining returns false.
            if(load && !checkForActiveSessionAndPromptToEnd()) {
                return false;
            }

            // This sets isCompilingLoading and refreshes the actions before the worker starts, so
            // the menus stay disabled for the whole run.
            onCompileLoadStart(eventId, event);
            
            // The work runs on a separate thread and the handler returns true at once. The outcome
            // arrives through onCompileLoadEnd.
            Thread compileLoadThread = new Thread() {
                public void run() {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    boolean success = true;
                    if(compile) {
                        if(success) {
                        	success &= arch.compileProgram();
                        }
                        if(!success) {
                            JOptionPane.showMessageDialog(
                                    uiManager.getMainWindow().getFrame(),
                                    getString(STR_PROG_COMPILE_ERRORS),
                                    getString(STR_PROG_COMPILE_ERRORS_TITLE),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    // Load runs only if compile succeeded or was not requested, so a failed
                    // compile skips the load.
                    if(load && success) {
                        success &= arch.startSession();
                        if(!success) {
                            JOptionPane.showMessageDialog(
                                    uiManager.getMainWindow().getFrame(),
                                    getString(STR_PROG_LOAD_ERRORS),
                                    getString(STR_PROG_LOAD_ERRORS_TITLE),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    // Must stay the last step: it clears isCompilingLoading and refreshes the
                    // actions after both compile and load have finished.
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            // A daemon thread does not keep the JVM running once only daemon threads are left.
            compileLoadThread.setDaemon(true);
            compileLoadThread.start();
        } else {
            // Any other id, such as EVENT_DBG_CONNECT passed on by handleDbgConnect, only
            // refreshes the title and actions here.
            postEventUpdateUI(eventId, event);
        }

        return true;
    }

    /**
     * Handle a regenerate board support package event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleRegenerateBSPEvent(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_REGENERATE_BSP) {
            onCompileLoadStart(eventId, event);

            Thread regenerateThread = new Thread() {
                public void run() {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    boolean success = arch.generateBSP();
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            regenerateThread.setDaemon(true);
            regenerateThread.start();
        }
        
        // Runs right after the worker starts, while isCompilingLoading is still true, so the
        // actions stay disabled. onCompileLoadEnd re-enables them.
        postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handle a debugger event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    public void handleDbgEvent(Object eventId, ActionEvent event) {
        // Stop and restart run on the calling thread. Step, continue, reset and restart-session
        // start their own threads in their handlers.
        if(eventId == EventNames.EVENT_DBG_END_SESSION) {
            handleDbgEndSessionEvent(eventId, event);
        } else if(eventId == EventNames.EVENT_DBG_RESTART_SESSION) {
            handleDbgRestartSessionEvent(eventId, event);
        } else if(eventId == EventNames.EVENT_DBG_CONNECT) {
            handleDbgConnect(eventId, event);
        } else if (eventId == EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE) {
        	handleDbgStepOverSubroutine(eventId, event);
        } else if(eventId == EventNames.EVENT_DBG_SINGLE_STEP) {
            handleDbgSingleStepEvent(eventId, event);
        } else if(eventId == EventNames.EVENT_DBG_CONTINUE) {
            handleDbgContinueEvent(eventId, event);
        } else if(eventId == EventNames.EVENT_DBG_STOP) {
            try {
                arch.getDebugger().stopExec();
            } catch(DebuggerException e) {
                Logger.log(DebuggerOutput.ERROR,
                        "ERROR: Could not perform stop operation. (" + e + ")");
            }
        } else if(eventId == EventNames.EVENT_DBG_RESTART) {
            try {
            	arch.getDebugger().restartExec();
                // After a restart, the instruction display jumps to the debugger's initial PC
                // value.
                getInstructionDisplay().displayInstruction(
                		arch.getDebugger().getInitialPCValue());
            } catch(DebuggerException e) {
                Logger.log(DebuggerOutput.ERROR,
                        "ERROR: Could not perform restart operation. (" + e +
                        ")");
            }
        } else if(eventId == EventNames.EVENT_DBG_RESET_SYSTEM) {
            handleDbgResetSystemEvent(eventId, event);
        }

        // Runs after every debugger event, even when the operation failed and was only logged.
        postEventUpdateUI(eventId, event);
    }

    /**
     * Handles a debugger connect event, which is this case is a session start
     * without downloading a program
     * 
     * @param eventId The event ID
     * @param event The event
     * @return boolean True if successful
     */
    protected boolean handleDbgConnect(Object eventId, ActionEvent event) {
        if(eventId == EventNames.EVENT_DBG_CONNECT) {
          // Disable the program configuration
          ProgramConfig currentProgramConfig =
	          arch.getProgramConfig();
	          // Program configuration is disabled before connecting. postEventUpdateUI enables
	          // Reset System only while configuration is enabled.
	          if (currentProgramConfig != null) {
	              currentProgramConfig.setConfigurationEnabled(false);
	          }
	          
	          handleProgEvent(eventId, event);
        }
        
        return true;
    }
    
    /**
     * Handle a step-over-subroutine event.
     */
	protected boolean handleDbgStepOverSubroutine(
        Object eventId, ActionEvent event)
    {
  	  // Get the current PC
  	  BigInteger currentAddress = disassemblyView.getCurrentInstructionAddress();
  	  // Advance the PC to the next instruction
  	  BigInteger nextAddress = currentAddress.add(BigInteger.valueOf(arch.getInstructionSize()));
  	  
  	  // Now determine if the current instruction is a 'call' to a subroutine
      NInstruction currentInstruction = null;
      // The return point is taken as the address right after the current one. With an instruction
      // size of 4, a call at 0x100 gets its temporary breakpoint at 0x104. Both instructions are
      // disassembled up front because the breakpoint is built with the next one.
      NInstruction nextInstruction = null;
      try {
        currentInstruction = (NInstruction)arch.getDebugger().getDisassembler().
      		disassemble(currentAddress);
        nextInstruction = (NInstruction)arch.getDebugger().getDisassembler().
      		disassemble(nextAddress);
      } catch (Exception e) {
      	Logger.error("Error: Could not disassemble the current instruction. (" + e + ")");
  	    return false;
      }
    
      String opCode = currentInstruction.getOpCodeAsString();
      // Only an opcode string of exactly "call" is stepped over. Every other instruction falls
      // back to a plain single step on its own thread.
      if (opCode.equals("call") == false) {
    	// Not a subroutine call, so use single step instead
    	  singleStepEventAction();
      } else {
	      // Create a temporary breakpoint at the next instruction
	      Breakpoint breakpoint;
	      // The breakpoint is created against the debugger's breakpoint list. If the address is
	      // rejected, the step-over ends with false and nothing has been enabled.
	      try {
	        breakpoint = new InstructionBreakpoint(arch.getDebugger().getBreakpoints(), 
	        		nextAddress, nextInstruction);
	      } catch(BreakpointAddressException e) {
	        Logger.error("Step-over error: cannot create temporary breakpoint. (" + e +
	            ")");
	        return false;
	      }
	
	      try {
	        arch.getDebugger().setBreakpointEnabledState(breakpoint, true);
	      } catch(DebuggerException e) {
	        Logger.error("Step-over error: cannot add temporary breakpoint. (" + e +
	            ")");
	        return false;
	      }
	
	      // Continue until the breakpoint is reached
	      
	      try {
	        // Execution runs until the temporary breakpoint or any other stop.
	        arch.getDebugger().continueExec();
	      } catch(DebuggerException e) {
	        Logger.error("Step-over error: failed to continue program execution. (" +
	            e + ")");
	        return false;
	      }
	
	      // Remove the breakpoint
	      try {
	        // The temporary breakpoint is disabled as soon as continueExec returns.
	        arch.getDebugger().setBreakpointEnabledState(breakpoint, false);
	      } catch(Exception e) {
	        Logger.error("Step-over error: cannot remove temporary breakpoint. (" +
	            e + ")");
	        return false;
	      }
      }
      // Errors on this path are only logged; handleDbgEvent ignores the returned value.
      return true;
    }

    /**
     * Handle an end session event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    protected boolean handleDbgEndSessionEvent(Object eventId,
            ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_END_SESSION) {
            MainWindow mainWindow = uiManager.getMainWindow();

            Cursor cursor = mainWindow.getCursor();
            mainWindow.setCursor(uiManager.getWaitCursor());

            // endSession is retried every 100 ms until it returns true, with the wait cursor shown
            // and the caller blocked. An interrupt is swallowed and the loop keeps going. Callers
            // such as checkForActiveSessionAndPromptToEnd rely on the session being over when this
            // returns.
            while(!arch.endSession()) {
                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {
                }
            }

            mainWindow.setCursor(cursor);
        }
        
        return true;
    }

    /**
     * Handle a reset system event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    protected boolean handleDbgResetSystemEvent(Object eventId,
            ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_RESET_SYSTEM) {
            // Reset runs on a daemon thread without onCompileLoadStart, so isCompilingLoading is
            // not set while it runs.
            Thread resetThread = new Thread() {
                public void run() {
                    MainWindow mainWindow = uiManager.getMainWindow();

                    Cursor cursor = mainWindow.getCursor();
                    mainWindow.setCursor(uiManager.getWaitCursor());

                    arch.resetSystem();

                    mainWindow.setCursor(cursor);
                }
            };
            resetThread.setDaemon(true);
            resetThread.start();
        }
        
        return true;
    }

    /**
     * Handle a restart session event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    protected boolean handleDbgRestartSessionEvent(Object eventId,
            ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_RESTART_SESSION) {
            // Follows the pattern of handleProgEvent: actions are disabled first, the work runs on
            // a daemon thread, and onCompileLoadEnd comes last.
            onCompileLoadStart(eventId, event);
            
            Thread restartThread = new Thread() {
                public void run() {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    
                    boolean success = arch.restartSession();
                    if(!success) {
                        JOptionPane.showMessageDialog(
                                uiManager.getMainWindow().getFrame(),
                                getString(STR_PROG_LOAD_ERRORS),
                                getString(STR_PROG_LOAD_ERRORS_TITLE),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            restartThread.setDaemon(true);
            restartThread.start();
        }
        
        return true;
    }

    /**
     * Handle a single step event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    protected boolean handleDbgSingleStepEvent(Object eventId,
            ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_SINGLE_STEP) {
          singleStepEventAction();
        }
        
        return true;
    }

    /**
     * Public and without an event id so step-over can fall back to it. The step runs on a daemon
     * thread, and its start and end reach the UI through onSingleStepStart and onSingleStepEnd.
     */
    public void singleStepEventAction() {
      Thread singleStepThread = new Thread() {
          public void run() {
              try {
                  arch.getDebugger().singleStepExec();
              } catch(DebuggerException e) {
            	  // On failure the debug action is ended before logging. Step, Continue and
            	  // Restart are enabled only while areDebugActionsInProgress is false.
            	  arch.getDebugger().endDebugAction();
                  Logger.log(DebuggerOutput.ERROR,
                          "ERROR: Could not perform single step operation. (" + e +
                          ")");
              }
          }
      };
      singleStepThread.setDaemon(true);
      singleStepThread.start();
    }    


    /**
     * Handle a continue event.
     *
     * @param eventId the id of the event
     * @param event the event
     */
    protected boolean handleDbgContinueEvent(Object eventId,
            ActionEvent event)
    {
        if(eventId == EventNames.EVENT_DBG_CONTINUE) {
            // Errors are only logged; completion is reported through onContinueEnd.
            Thread continueThread = new Thread() {
                public void run() {
                    try {
                        arch.getDebugger().continueExec();
                    } catch(DebuggerException e) {
                        Logger.log(DebuggerOutput.ERROR,
                                "ERROR: Could not perform continue operation. (" +
                                e + ")");
                    }
                }
            };
            continueThread.setDaemon(true);
            continueThread.start();
        }
        
        return true;
    }

    /**
     * Update the main title bar.
     */
    public void updateMainTitle() {
        // Example with base name "P", project "/work/demo.ncf" modified, and a debugger titled
        // "T": "P - demo.ncf* : T". With no project but with changes, the title is "P*", followed
        // by " - T" if a debugger exists.
        Debugger debugger = arch.getDebugger();

        StringBuilder title = new StringBuilder(getString(
                STR_PROGRAM_BASE_NAME));

        if(configFileName == null && arch.hasConfigChanged()) {
            title.append("*");
        }

        if(configFileName != null || debugger != null) {
            title.append(" - ");
        }

        if(configFileName != null) {
            // lastIndexOf returns -1 when there is no separator, so substring(0) keeps the whole
            // name.
            title.append(configFileName.substring(
                    configFileName.lastIndexOf(File.separatorChar) + 1));

            if(arch.hasConfigChanged()) {
                title.append("*");
            }

            if(debugger != null) {
                title.append(" : ");
            }
        }

        if(debugger != null && debugger.getTitleString()!=null) {
            title.append(debugger.getTitleString());
        }

        // set the title
        MainWindow mainWndI = (MainWindow)
            uiManager.getComponentFactory().getComponent(
                    "debug_client_main_window");
        mainWndI.setTitleText(title.toString());
    }

    /**
     * Initialize the table of customizable strings.
     *
     * @return true if successful; false on error
     */
    protected boolean initStringTable() {
        // Set first, because the dialog titles below are built from it with getString, which would
        // return null before it exists.
        setString(STR_PROGRAM_BASE_NAME, "Altera Monitor Program [" +
                arch.getName() + "]");

        setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG,
                "The current " + arch.getName() + " project has been modified.\n" +
                "Click Yes to save changes and then load a new project, No to " +
                "continue without saving, or Cancel to not load a new " +
                "project.");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE,
                getString(STR_PROGRAM_BASE_NAME) +
                " - Save project changes before load?");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT,
                "The current " + arch.getName() + " project has been modified.\n" +
                "Click Yes to save changes and exit, No to exit " +
                "without saving, or Cancel to not exit.");
        setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE,
                getString(STR_PROGRAM_BASE_NAME) +
                " - Save project changes before exit?");
        setString(STR_ACTIVE_SESSION_ASK_BEFORE_END,
                "There is currently an active " + arch.getName() + " debugging session.\n" +
                "In order to proceed with the requested operation, the " +
                "session must be ended.\n" +
                "Click Yes to end the current session and proceed with " +
                "the requested operation, or No to cancel.");
        setString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE,
                getString(STR_PROGRAM_BASE_NAME) +
                " - End current debugging session?");
        setString(STR_PROG_COMPILE_ERRORS,
                "Errors were encountered during the compilation process.");
        setString(STR_PROG_COMPILE_ERRORS_TITLE,
                getString(STR_PROGRAM_BASE_NAME) + " - Compilation errors");
        setString(STR_PROG_LOAD_ERRORS,
                "Errors were encountered during the loading process.");
        setString(STR_PROG_LOAD_ERRORS_TITLE,
                getString(STR_PROGRAM_BASE_NAME) + " - Loading errors");
        setString(STR_ASK_BEFORE_OVERWRITE,
                "The selected file already exists. Overwrite?");
        setString(STR_ASK_BEFORE_OVERWRITE_TITLE,
                getString(STR_PROGRAM_BASE_NAME) +
                " - Overwrite existing file?");
        setString(STR_PROG_COMPILE_ERRORS,
                "Errors were encountered during the compilation process." +
                " Please see the Info & Errors window for more details.");
        setString(STR_PROG_LOAD_ERRORS,
                "Errors were encountered during the loading process." +
                " Please see the Info & Errors window for more details.");
        return true;
    }

    /**
     * Register all basic components.
     *
     * @return true if successful; false on error
     */
    protected boolean registerComponents() {
        // Each window is registered under a string key with a constructor looked up by parameter
        // types. The keys must match those used in registerDockableWindows, initDockingLayout,
        // registerLoggerInterfaces and the getComponent calls.
        ComponentFactory compFactory = uiManager.getComponentFactory();
    
        // begin for debugging only
        if(((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW)).booleanValue()) {
            try {
                compFactory.registerComponent("debug_msgs",
                        MessageWindow.class.getConstructor(
                                new Class[] { String.class, String.class }),
                                "Debug");
            }
            catch(NoSuchMethodException e) {
                // A missing constructor is rethrown unchecked, so it aborts startup instead of
                // making preInit return false.
                throw new RuntimeException("Error registering Debug messages " +
                        "component.", e);
            }
        }
        // end for debugging only

        try {
            compFactory.registerComponent("breakpoints",
                    BreakpointWindow.class.getConstructor(
                            new Class[] { String.class }));
            compFactory.registerComponent("disassembly",
                    DisassemblyWindow.class.getConstructor(
                            new Class[] { String.class }));
            compFactory.registerComponent("memory",
                    MemoryWindow.class.getConstructor(
                            new Class[] { String.class }));
            compFactory.registerComponent("registers",
                    RegisterWindow.class.getConstructor(
                            new Class[] { String.class }));
            compFactory.registerComponent("terminal",
                    TerminalWindow.class.getConstructor(
                            new Class[] { String.class }));
            
            // trace and gdb exist only when isGDBDebugger is true. Every later use of these keys
            // is guarded the same way.
            if (isGDBDebugger) {
            	compFactory.registerComponent("trace",
            			TraceWindow.class.getConstructor(new Class[] {String.class}));
            }
            
            compFactory.registerComponent("watches",
                    WatchWindow.class.getConstructor(
                            new Class[] { String.class }));
            compFactory.registerComponent("info_and_errors",
                    MessageWindow.class.getConstructor(
                            new Class[] { String.class, String.class }),
                            "Info & Errors");
            if (isGDBDebugger) {
	            // The gdb window takes a third constructor argument, a GDBMessageView created here
	            // for this architecture.
	            compFactory.registerComponent("gdb",
	            		MessageWindow.class.getConstructor(
	            				new Class[] { String.class, String.class,
	            				JPanel.class}),
	            				"GDB Server",
	            				new GDBMessageView(arch));
            }
        } catch(NoSuchMethodException e) {
            throw new RuntimeException("Error registering component.", e);
        }       
        return true;
    }

    /**
     * Register all basic logger interfaces.
     *
     * @return true if successful; false on error
     */
    protected boolean registerLoggerInterfaces() {
        ComponentFactory compFactory = uiManager.getComponentFactory();

        // register debug output if enabled
        Logger.Output outputDebug =
            (Logger.Output)compFactory.getComponent("debug_msgs");
        // debug_msgs is registered only when the debug property is set; otherwise MSG_DEBUG gets
        // no output.
        if(outputDebug != null) {
            Logger.registerMessageType(Logger.MSG_DEBUG, outputDebug,
                    Logger.MSG_DEBUG_COLOR);
        }

        // register message outputs
        Logger.Output infoErrors = (Logger.Output)compFactory.getComponent(
                "info_and_errors");
        
        // Logger and debugger info, warning and error types all go to the single "info_and_errors"
        // window and are told apart by colour.
        Logger.registerMessageType(Logger.MSG_INFO, infoErrors,
                Logger.MSG_INFO_COLOR);
        Logger.registerMessageType(Logger.MSG_WARNING, infoErrors,
                Logger.MSG_WARNING_COLOR);
        Logger.registerMessageType(Logger.MSG_ERROR, infoErrors,
                Logger.MSG_ERROR_COLOR);

        Logger.registerMessageType(DebuggerOutput.INFO, infoErrors,
                DebuggerOutput.DEFAULT_INFO_COLOR);
        Logger.registerMessageType(DebuggerOutput.WARNING, infoErrors,
                DebuggerOutput.DEFAULT_WARNING_COLOR);
        Logger.registerMessageType(DebuggerOutput.ERROR, infoErrors,
                DebuggerOutput.DEFAULT_ERROR_COLOR);
        Logger.registerMessageType(DebuggerOutput.FORCED_HALT, infoErrors,
                DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
        Logger.registerMessageType(DebuggerOutput.BREAKPOINT, infoErrors,
                DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);

        return true;
    }

    /**
     * Register all dockable windows.
     *
     * @return true if successful; false on error
     */
    protected boolean registerDockableWindows() {
        // Must cover exactly the components docked in initDockingLayout, under the same guards for
        // trace, gdb and debug_msgs.
        ComponentFactory compFactory = uiManager.getComponentFactory();

        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("disassembly"));
        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("breakpoints"));
        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("memory"));
        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("watches"));
        if (isGDBDebugger) {
        	uiManager.registerDockable(
        		  (DockableWindow)compFactory.getComponent("trace"));
        }
        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("registers"));
        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("info_and_errors"));
        if (isGDBDebugger) {
        	uiManager.registerDockable(
        			(DockableWindow)compFactory.getComponent("gdb"));
        }

        // begin for debugging only
        if(((Boolean)getProperty(PROPERTY_SHOW_DEBUG_WINDOW)).booleanValue()) {
            uiManager.registerDockable(
                    (DockableWindow)compFactory.getComponent("debug_msgs"));
        }
        // end for debugging only

        uiManager.registerDockable(
                (DockableWindow)compFactory.getComponent("terminal"));

        return true;
    }

    /**
     * Register all basic event handlers.
     *
     * @return true if successful; false on error
     */
    protected boolean registerEventHandlers() {
        // Handlers are bound by method name. A renamed or missing method surfaces as
        // NoSuchMethodException and is rethrown unchecked at startup.
        try {
            // EVENT_EXIT
            uiManager.registerEventHandler(
                    EventNames.EVENT_EXIT, this, "handleExitEvent");

            // EVENT_ABOUT
            uiManager.registerEventHandler(
                    EventNames.EVENT_ABOUT, this, "handleAboutEvent");

            // EVENT_CONFIG_NEW
            uiManager.registerEventHandler(
                    EventNames.EVENT_CONFIG_NEW, this, "handleConfigEvent");

            // EVENT_CONFIG_LOAD
            uiManager.registerEventHandler(
                    EventNames.EVENT_CONFIG_LOAD, this, "handleConfigEvent");

            // EVENT_CONFIG_LOAD_RECENT
            Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
            // Every recent-project slot id goes to handleConfigEvent, which recognises the slots
            // through EVENT_CONFIG_LOAD_RECENT.
            while(iter.hasNext()) {
                uiManager.registerEventHandler(
                        iter.next(), this, "handleConfigEvent");
            }

            // EVENT_CONFIG_SAVE
            uiManager.registerEventHandler(
                    EventNames.EVENT_CONFIG_SAVE, this, "handleConfigEvent");

            // EVENT_PROG_COMPILE
            uiManager.registerEventHandler(
                    EventNames.EVENT_PROG_COMPILE, this, "handleProgEvent");
            uiManager.registerEventHandler(
                    EventNames.EVENT_PROG_LOAD, this, "handleProgEvent");
            uiManager.registerEventHandler(
                    EventNames.EVENT_PROG_COMPILE_LOAD, this, "handleProgEvent");
            
            // EVENT_DBG_SINGLE_STEP
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_SINGLE_STEP, this, "handleDbgEvent");

            // EVENT_DBG_CONTINUE
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_CONTINUE, this, "handleDbgEvent");

            // EVENT_DBG_RESTART
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_RESTART, this, "handleDbgEvent");

            // EVENT_DBG_STOP
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_STOP, this, "handleDbgEvent");

            // EVENT_DBG_RESET_SYSTEM
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_RESET_SYSTEM, this, "handleDbgEvent");
            
            // EVENT_DBG_END_SESSION
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_END_SESSION, this, "handleDbgEvent");
            
            // EVENT_DBG_RESTART_SESSION
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_RESTART_SESSION, this, "handleDbgEvent");
            
            // EVENT_DBG_CONNECT
            uiManager.registerEventHandler(
            		EventNames.EVENT_DBG_CONNECT, this, "handleDbgEvent");
            
            // EVENT_DBG_STEP_OVER_SUBROUTINE
            uiManager.registerEventHandler(
                    EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE, this, "handleDbgEvent");
            // EVENT_CONFIG_SYSTEM
            uiManager.registerEventHandler(
                    EventNames.EVENT_CONFIG_SYSTEM, this, "handleConfigEvent");

            // EVENT_CONFIG_PROGRAM
            uiManager.registerEventHandler(
                    EventNames.EVENT_CONFIG_PROGRAM, this, "handleConfigEvent");
            
            // EVENT_REGENERATE_BSP
            uiManager.registerEventHandler(
                    EventNames.EVENT_REGENERATE_BSP, this, "handleRegenerateBSPEvent");
            
            // EVENT_DOWNLOAD_SYSTEM
            uiManager.registerEventHandler(
                    EventNames.EVENT_DOWNLOAD_SYSTEM, this, "handleDownloadSystemEvent");

            // EVENT_TUTORIAL
            uiManager.registerEventHandler(
                    EventNames.EVENT_TUTORIAL, this, "handleTutorialEvent");
        } catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        return true;
    }

    /**
     * Initialize all event handler actions.
     *
     * @return true if successful; false on error
     */
    protected boolean initEventActions() {
        // EVENT_EXIT
        Action action = uiManager.getEventAction(EventNames.EVENT_EXIT);
        action.putValue(Action.NAME, "Exit");
        action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_X));
        action.putValue(Action.SHORT_DESCRIPTION,
            "Exit the Altera Monitor Program.");

        // EVENT_TUTORIAL
        action = uiManager.getEventAction(EventNames.EVENT_TUTORIAL);
        action.putValue(Action.NAME, "Tutorial");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Display the tutorial for the Altera Monitor Program [Nios II].");
        
        // EVENT_ABOUT
        action = uiManager.getEventAction(EventNames.EVENT_ABOUT);
        action.putValue(Action.NAME, "About");
        action.putValue(Action.SHORT_DESCRIPTION,
            "Display information about the Altera Monitor Program.");

        // EVENT_CONFIG_NEW
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_NEW);
        action.putValue(Action.NAME, "New Project...");
        action.putValue(Action.SHORT_DESCRIPTION, "Start a new project.");
        
        // EVENT_CONFIG_LOAD
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_LOAD);
        action.putValue(Action.NAME, "Open Project...");
        action.putValue(Action.SHORT_DESCRIPTION, "Open a project.");
        
        Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
        // Slots start blank and disabled. This loop must run before loadOpenRecentProjectMenu
        // below; otherwise it would wipe the names that call fills in.
        while(iter.hasNext()) {
            action = uiManager.getEventAction(iter.next());
            action.putValue(Action.NAME, "");
            action.putValue(Action.SHORT_DESCRIPTION, "Open the selected recent project.");
            action.setEnabled(false);
        }
        
        // Load the entries for Open Recent Project Menu
        loadOpenRecentProjectMenu();
        
        // EVENT_CONFIG_SAVE
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_SAVE);
        action.putValue(Action.NAME, "Save Project");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Save any changes that were made to the project settings.");
        // Most actions start disabled, and postEventUpdateUI enables them from the current project
        // and session state.
        action.setEnabled(false);

        // EVENT_CONFIG_SYSTEM
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM);
        action.putValue(Action.NAME, "System Settings...");
        action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II system.");
        action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/config_system.gif")));
        
        action.setEnabled(false);

        // EVENT_CONFIG_PROGRAM
        action = uiManager.getEventAction(EventNames.EVENT_CONFIG_PROGRAM);
        action.putValue(Action.NAME, "Program Settings...");
        action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II program.");
        action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_P));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/config_program.gif")));
        action.setEnabled(false);
        
        // EVENT_REGENERATE_BSP
        action = uiManager.getEventAction(EventNames.EVENT_REGENERATE_BSP);
        action.putValue(Action.NAME, "Regenerate Device Drivers (BSP)");
        action.putValue(Action.SHORT_DESCRIPTION, 
        	"Force the regeneration of the board support package (BSP), " +
        	"containing the device drivers for the currently-selected " +
        	"system.");
        action.setEnabled(false);

        // EVENT_PROG_COMPILE
        action = uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE);
        action.putValue(Action.NAME, "Compile");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Compile the current program configuration.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/compile.gif")));
        action.setEnabled(false);

        // EVENT_PROG_LOAD
        action = uiManager.getEventAction(EventNames.EVENT_PROG_LOAD);
        action.putValue(Action.NAME, "Load");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Load the current program configuration and start the " +
                "debugging session.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/load.gif")));
        action.setEnabled(false);

        // EVENT_PROG_COMPILE_LOAD
        action = uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD);
        action.putValue(Action.NAME, "Compile & Load");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Compile & load the current program configuration and start the " +
                "debugging session.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_F5, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/compile_load.gif")));
        action.setEnabled(false);

        // EVENT_DBG_SINGLE_STEP
        action = uiManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP);
        action.putValue(Action.NAME, "Single Step");
        action.putValue(Action.SHORT_DESCRIPTION, "Single step one instruction.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_F2, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/single_step.gif")));
        action.setEnabled(false);

        // EVENT_DBG_CONTINUE
        action = uiManager.getEventAction(EventNames.EVENT_DBG_CONTINUE);
        action.putValue(Action.NAME, "Continue");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Continue program execution from current instruction.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_F3, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(
                getClass().getResource("/monitor/ui/icons/continue.gif")));
        action.setEnabled(false);

        // EVENT_DBG_STOP
        action = uiManager.getEventAction(EventNames.EVENT_DBG_STOP);
        action.putValue(Action.NAME, "Stop");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Stop program execution at current point.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_F4, 0));
        action.putValue(
                Action.SMALL_ICON, new ImageIcon(getClass().getResource(
                        "/monitor/ui/icons/stop.gif")));
        action.setEnabled(false);

        // EVENT_DBG_RESTART
        action = uiManager.getEventAction(EventNames.EVENT_DBG_RESTART);
        action.putValue(Action.NAME, "Restart");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Restart program execution at initial address.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource(
                "/monitor/ui/icons/restart.gif")));
        action.setEnabled(false);

        // EVENT_DBG_RESET_SYSTEM
        action = uiManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM);
        action.putValue(Action.NAME, "Reset System");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Reset the entire system/processor.");

        action.setEnabled(false);

        // EVENT_DBG_END_SESSION
        action = uiManager.getEventAction(EventNames.EVENT_DBG_END_SESSION);
        action.putValue(Action.NAME, "Disconnect");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Disconnect from current GDB session.");
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource(
                "/monitor/ui/icons/end_session.gif")));
        action.setEnabled(false);

        // EVENT_DBG_RESTART_SESSION
        action = uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION);
        action.putValue(Action.NAME, "Reconnect");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Start a GDB session using settings from last session.");
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource(
                "/monitor/ui/icons/restart_session.gif")));
        action.setEnabled(false);

        // EVENT_DBG_CONNECT
        action = uiManager.getEventAction(EventNames.EVENT_DBG_CONNECT);
        action.putValue(Action.NAME, "Connect to System");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Connect to system without loading a program");
        action.setEnabled(false);
        
        // EVENT_DBG_STEP_OVER_SUBROUTINE
        action = uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE);
        action.putValue(Action.NAME, "Step Over Subroutine");
        action.putValue(Action.SHORT_DESCRIPTION,
                "Step over a subroutine, otherwise single step");
        action.setEnabled(false);
        
        // EVENT_DOWNLOAD_SYSTEM
        action = uiManager.getEventAction(EventNames.EVENT_DOWNLOAD_SYSTEM);
        action.putValue(Action.NAME, "Download System...");
        action.putValue(Action.SHORT_DESCRIPTION,
            "Download the system onto the board.");
        action.setEnabled(false);
        
        return true;
    }

    /**
     * Retrieve the filename extension filters used when loading or
     * saving configuration files.
     *
     * @return the configuration file filters
     */
    public FileExtensionFilter[] getConfigFileExtFilters() {
        // handleConfigNewEvent uses the first extension of the first filter as the new-project
        // default, so the order here matters.
        return new FileExtensionFilter[] {
                new FileExtensionFilter(
                        "Nios II Configuration File (*.ncf)", "ncf")};
    }

    /**
     * Return the file chooser dialog used when loading or saving
     * configuration files.
     *
     * @return the file chooser dialog
     */
    protected FileChooser getConfigFileChooser() {
        // Created once and reused, so the dialog keeps its filters and its last directory between
        // opens.
        if(configFileChooser == null) {
            configFileChooser = new FileChooser();
            FileExtensionFilter[] fileExts = getConfigFileExtFilters();
            for(int i = 0; i < fileExts.length; i++) {
                configFileChooser.addChoosableFileFilter(fileExts[i]);
            }
            configFileChooser.setAcceptAllFileFilterUsed(true);
            configFileChooser.setFileFilter(
                    configFileChooser.getChoosableFileFilters()[0]);
            configFileChooser.setMultiSelectionEnabled(false);
        }

        return configFileChooser;
    }

    /**
     * Update the user interface for an event handler.
     * To set the action's state, use the Action.setEnabled() method.
     *
     * @param eventId the id of the handled event
     * @param event the handled event
     */
    protected void postEventUpdateUI(Object eventId, ActionEvent event) {
        // This recomputes the enabled state of every action from scratch. It runs on each handled
        // event and on each debugger or session callback, so enabling an action anywhere else
        // lasts only until the next call.
        updateMainTitle();

        // Stop is enabled only while a single step or continue is running; isSingleStep and
        // isContinue are set by the callbacks below. End Session stays available during a debug
        // action only if that action is stoppable.
        Debugger debugger = arch.getDebugger();

        // EVENT_DBG_END_SESSION
        uiManager.getEventAction(EventNames.EVENT_DBG_END_SESSION).setEnabled(
                debugger != null &&
                debugger.isInSession() &&
                !isCompilingLoading() &&
                (!debugger.areDebugActionsInProgress() ||
                        debugger.areDebugActionsStoppable()));

        // EVENT_DBG_RESTART_SESSION
        uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION).setEnabled(
        		debugger != null &&
        		!debugger.isInSession() &&
        		!isStartingSession &&
        		!isCompilingLoading());
        
        // EVENT_DBG_STEP_OVERSUBROUTINE
        uiManager.getEventAction(EventNames.EVENT_DBG_STEP_OVER_SUBROUTINE).setEnabled(debugger != null &&
                debugger.isInSession() &&
                !debugger.areDebugActionsInProgress() &&
                !isCompilingLoading());
                       
        // EVENT_DBG_SINGLE_STEP
        uiManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP).setEnabled(debugger != null &&
                debugger.isInSession() &&
                !debugger.areDebugActionsInProgress() &&
                !isCompilingLoading());

        // EVENT_DBG_CONTINUE
        uiManager.getEventAction(EventNames.EVENT_DBG_CONTINUE).setEnabled(debugger != null &&
                debugger.isInSession() &&
                !debugger.areDebugActionsInProgress() &&
                !isCompilingLoading());

        // EVENT_DBG_STOP
        uiManager.getEventAction(EventNames.EVENT_DBG_STOP).setEnabled(
                debugger != null &&
                debugger.isInSession() &&
                debugger.areDebugActionsInProgress() &&
                !isCompilingLoading() &&
                (isSingleStep || isContinue));

        // EVENT_DBG_RESET_SYSTEM
        uiManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM).setEnabled(
                debugger != null &&
                debugger.isInSession() &&
                !isCompilingLoading());

        // EVENT_DBG_RESTART
        uiManager.getEventAction(EventNames.EVENT_DBG_RESTART).setEnabled(debugger != null &&
                debugger.isInSession() &&
                !debugger.areDebugActionsInProgress() &&
                !isCompilingLoading());

        // Reset System and Reconnect are set a second time further down, and those later settings
        // are the ones that hold. The later Reset System rule also requires a program config whose
        // configuration is enabled, and Connect to System turns that off.
        boolean projectExists =
        	configFileName != null && configFileName.length() > 0;
        boolean compilable = arch.getProgramConfig() != null && 
                arch.getProgramConfig().isCompilable();
        boolean loadable = arch.getProgramConfig() != null && 
                arch.getProgramConfig().isLoadable();
        boolean isCompilingLoading = isCompilingLoading();
        boolean isSessionActive =  arch.getDebugger() != null &&
                arch.getDebugger().isInSession();
        // This blocks compile and load while a debug action that cannot be stopped is running.
        boolean nonStoppableDbgAction = arch.getDebugger() != null &&
                arch.getDebugger().areDebugActionsInProgress() &&
                !arch.getDebugger().areDebugActionsStoppable();
        
        // EVENT_CONFIG_NEW
        uiManager.getEventAction(EventNames.EVENT_CONFIG_NEW).setEnabled(
                !isCompilingLoading);

        // EVENT_CONFIG_LOAD
        uiManager.getEventAction(EventNames.EVENT_CONFIG_LOAD).setEnabled(
                !isCompilingLoading);

        // Sub-Menu Open_RECENT_PROJECT_MENU
        Menu.openRecentProjectMenuSetEnable(!isCompilingLoading);
        
        // EVENT_CONFIG_SAVE
        uiManager.getEventAction(EventNames.EVENT_CONFIG_SAVE).setEnabled(
                projectExists);

        // EVENT_CONFIG_SYSTEM
        uiManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM).setEnabled(
        		!isCompilingLoading && 
        		!isSessionActive &&
        		projectExists);
        
        // EVENT_CONFIG_PROGRAM
        uiManager.getEventAction(EventNames.EVENT_CONFIG_PROGRAM).setEnabled(
                projectExists && !isCompilingLoading && !isSessionActive);

        // EVENT_DOWNLOAD_SYSTEM
        uiManager.getEventAction(EventNames.EVENT_DOWNLOAD_SYSTEM).setEnabled(
                projectExists &&
                !isSessionActive &&
                !isCompilingLoading());
        
        // compilable is false when there is no program config, so the && chain stops before
        // getProgramConfig().getProgramType() could be called on null.
        uiManager.getEventAction(EventNames.EVENT_REGENERATE_BSP).setEnabled(
        		!isCompilingLoading() &&
        		compilable && 
                arch.getProgramConfig().getProgramType() == ProgramType.BSP);
        
        // EVENT_PROG_COMPILE
        uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE).setEnabled(
                compilable &&
                !isCompilingLoading &&
                !nonStoppableDbgAction);

        // EVENT_PROG_LOAD
        uiManager.getEventAction(EventNames.EVENT_PROG_LOAD).setEnabled(
                loadable &&
                !isCompilingLoading &&
                !nonStoppableDbgAction);

        // EVENT_PROG_COMPILE_LOAD
        uiManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD).setEnabled(
                compilable &&
                !isCompilingLoading &&
                !nonStoppableDbgAction);
        
        // EVENT_DBG_RESET_SYSTEM
        uiManager.getEventAction(EventNames.EVENT_DBG_RESET_SYSTEM).setEnabled(
        		debugger != null &&
        		debugger.isInSession() &&
        		!isCompilingLoading() &&
        		arch.getProgramConfig() != null &&
        		arch.getProgramConfig().isConfigurationEnabled());
        
        // EVENT_DBG_CONNECT
        uiManager.getEventAction(EventNames.EVENT_DBG_CONNECT).setEnabled(
        		debugger == null && !isCompilingLoading && 
        		arch.getSystemConfig() != null &&
        		arch.getSystemConfig().getSystemInfo() != null);

        // EVENT_DBG_RESTART_SESSION
        uiManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION).setEnabled(
        		debugger != null &&
        		!debugger.isInSession() &&
        		!isStartingSession &&
        		!isCompilingLoading());
        
        // The memory window's refresh button follows the same rule as stepping: a session must be
        // active with no debug action running.
        MemoryWindow memoryWnd = (MemoryWindow)
    	uiManager.getComponentFactory().getComponent("memory");
        MemoryView memoryView = memoryWnd.getMemoryView();
        memoryView.getGotoAddressPanel().getRefreshButton().setEnabled(
        		debugger != null &&
        		debugger.isInSession() &&
                    !debugger.areDebugActionsInProgress());
    }

    /**
     * Called to handle pre-compilation and pre-loading of a program.
     *
     * @param eventId the event id associated with the compilation and/or
     * loading
     * @param event the event associated with the compilation and/or
     * loading
     */
    protected void onCompileLoadStart(Object eventId, ActionEvent event) {
        // Set before the worker thread starts and cleared in onCompileLoadEnd. The compile, load,
        // BSP and restart-session paths all go through this pair.
        isCompilingLoading = true;
        postEventUpdateUI(eventId, event);
    }

    /**
     * Called to handle post-compilation and post-loading of a program.
     *
     * @param eventId the event id associated with the compilation
     * and/or loading
     * @param event the event associated with the compilation and/or loading
     * @param success true if the compilation and/or loading was successful;
     * false otherwise
     */
    protected void onCompileLoadEnd(Object eventId, ActionEvent event,
            boolean success)
    {
        isCompilingLoading = false;
        postEventUpdateUI(eventId, event);
    }

    /**
     * Called before starting a debugger session.
     *
     * @param arch The processor architecture
     */
    public void onSessionPreStart(Architecture arch) {
        // Listeners are added at each session start and removed in onSessionEnd, so each session
        // registers them once.
        arch.getDebugger().addStatusListener(this);
        arch.getDebugger().addDebugEventListener(this);
        
        // isStartingSession keeps Reconnect disabled until onSessionStart clears it.
        isStartingSession = true;
        postEventUpdateUI(null, null);
        
        // The gdb window receives debugger output only for the length of a session; onSessionEnd
        // unregisters it.
        if (isGDBDebugger) {
	        // Register the GDB message output
	        ((NDebugger)arch.getDebugger()).registerLoggerOutput(
	        		(Logger.Output)uiManager.getComponentFactory().getComponent(
	                    "gdb"));
        }
    }

    /**
     * Called after starting a debugger session.
     *
     * @param arch The processor architecture
     */
    public void onSessionStart(Architecture arch) {
        isStartingSession = false;
        postEventUpdateUI(null, null);
    }

    /**
     * Called before ending a debugger session.
     *
     * @param arch The processor architecture
     */
    public void onSessionPreEnd(Architecture arch) {
    }

    /**
     * Called after ending a debugger session.
     *
     * @param arch The processor architecture
     */
    public void onSessionEnd(Architecture arch) {
        // Mirrors onSessionPreStart: listeners and gdb output are removed so the next session can
        // add them again.
        arch.getDebugger().removeStatusListener(this);
        arch.getDebugger().removeDebugEventListener(this);
        if (isGDBDebugger) {
	        // Unregister the GDB message output
	        ((NDebugger)arch.getDebugger()).unregisterLoggerOutput(
	        		(Logger.Output)uiManager.getComponentFactory().getComponent(
	                    "gdb"));
        }
    }

    /**
     * Called after clearing a debugger session.
     *
     * @param arch The processor architecture
     */
    public void onSessionClear(Architecture arch) {
    }

    /**
     * Called to handle the start of a debugger action.
     *
     * @param debugger The debugger
     */
    public void onDebugActionStart(Debugger debugger) {
        postEventUpdateUI(null, null);
    }

    /**
     * Called to handle the end of a debugger action.
     *
     * @param debugger The debugger
     */
    public void onDebugActionEnd(Debugger debugger) {
        postEventUpdateUI(null, null);
    }

    /**
     * Called to handle the start of a single step.
     *
     * @param debugger The debugger
     */
    public void onSingleStepStart(Debugger debugger) {
        // isSingleStep and isContinue only gate Stop in postEventUpdateUI.
        isSingleStep = true;
        postEventUpdateUI(EventNames.EVENT_DBG_SINGLE_STEP, null);
    }

    /**
     * Called to handle the end of a single step.
     *
     * @param debugger The debugger
     */
    public void onSingleStepEnd(Debugger debugger) {
        isSingleStep = false;
        postEventUpdateUI(EventNames.EVENT_DBG_SINGLE_STEP, null);
    }

    /**
     * Called to handle the start of a continue action.
     *
     * @param debugger The debugger
     */
    public void onContinueStart(Debugger debugger) {
        isContinue = true;
        postEventUpdateUI(EventNames.EVENT_DBG_CONTINUE, null);
    }

    /**
     * Called to handle the end of a continue action.
     *
     * @param debugger The debugger
     * @param forcedHalt true if the continue was stopped via a halt forced
     * by the debugger; false otherwise
     */
    public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
        isContinue = false;
        postEventUpdateUI(EventNames.EVENT_DBG_CONTINUE, null);
    }

    /**
     * Called to handle a system reset.
     *
     * @param debugger The debugger
     */
    public void onSystemReset(Debugger debugger) {
        postEventUpdateUI(EventNames.EVENT_DBG_RESET_SYSTEM, null);
    }

    /**
     * Handle a debugger status event.
     *
     * @param debugger The debugger
     * @param status The status that changed
     */
    public void onStatusChanged(Debugger debugger, String status) {
        // Only the title depends on the status text.
        updateMainTitle();
    }

    /**
     * Retrieve the instruction display manager.
     *
     * @return the instruction display manager
     */
    public InstructionDisplayManager getInstructionDisplayManager() {
        return instructionDisplayManager;
    }

    /**
     * Create and return the instruction display manager.
     *
     * @return the instruction display manager
     */
    protected abstract InstructionDisplayManager
            createInstructionDisplayManager();

    /**
     * Update the Open Recent Projects List.
     *
     * The menu is updated based on the status of the latest load.
     * Success: File location is moved to the top of the menu and
     * 			action is enabled in the event handler
     * Failure: The file's action is disabled in the event handler
     *
     * @param filename the project file name
     * @param successfullyLoaded if true, the project was successfully loaded.
     */
    
    protected void updateOpenRecentProjectList(String filename, boolean successfullyLoaded) {
        // Null or empty names leave the list and the menu unchanged. Each slot's action NAME
        // ("Name" is the value of Action.NAME) holds the full project path. The menu label and the
        // file to open are therefore the same string, and matching is exact, case-sensitive string
        // equality.
        if (filename == null || filename.length() < 1) {
            //Nothing to add or modify...
            return;
        }

        //Attempt to find file in handler list
        Object foundId = null;
        Action foundAction = null;

        // When no entry matches, the loop leaves foundId and foundAction at the last slot, so a
        // file not yet listed takes over the least recent slot. With slots ordered [A, B, C],
        // loading C gives [C, A, B], and loading a new D renames C's slot and gives [D, A, B].
        Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
        while(iter.hasNext()) {
            foundId = iter.next();
            foundAction = uiManager.getEventAction(foundId);
            String curFileName = foundAction.getValue("Name").toString();

            if (filename.equals(curFileName)) {
                //Found it...
                break;
            }
        }

        if (successfullyLoaded) {
            //File was successfully loaded!

            //Move the file to the top of the listing

            // Update event action
            foundAction.setEnabled(true);
            // Setting enabled again re-enables an entry that an earlier failed load had disabled.
            foundAction.putValue("Name", filename);

            // Remove then add ID to change it's order
            EventNames.EVENT_CONFIG_LOAD_RECENT.remove(foundId);
            // The list order is the menu order, most recent first. The ids keep their actions;
            // only their position in the list changes.
            EventNames.EVENT_CONFIG_LOAD_RECENT.add(0, foundId);


        }
        else {
            //Failed to load file...

            //Disable its entry in the listing
            if (filename.equals(foundAction.getValue("Name").toString())) {
                // The name check is needed because the loop may have stopped on the last slot
                // without a match. Without it, a failed path that was never listed would disable
                // an unrelated entry.
                foundAction.setEnabled(false);
            }
        }

        // This runs after both branches, so the visible menu follows the new order and the new
        // enabled states.
        Menu.updateOpenRecentProjectMenu();
    }


    // *********************************************************
    // ***************Open Recent Project Menu File*************
    // *********************************************************

    /**
     * Saves the OpenRecentProjectMenu to a file
     *
     * The format is one entry per line like this:
     *     /project/path/filename <newline>
     *
     * @return true if successfully saved the menu file; false otherwise
     */
    private boolean saveOpenRecentProjectMenu() {
        // One path is written per line, in menu order, and the file is overwritten. Only enabled
        // slots are written, so blank slots and entries disabled after a failed load are dropped
        // from the next start's menu. handleExitEvent does not check the result.
        String fileName = arch.getRecentConfigListingFileName();
        boolean result = true;
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(fileName));

            Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
            while(iter.hasNext()) {
                Action action = uiManager.getEventAction(iter.next());
                if (action.isEnabled()) {
                    out.println(action.getValue("Name").toString());
                }
            }
        } catch (IOException e) {
            result = false;
        } finally {
            if (out != null) { //release resource
                out.close();
            }
        }
        return result;
    }

    /**
     * Loads Open Recent Project Menu from a file an updates the UI
     *
     * The format is one entry per line like this:
     *     /project/path/filename <newline>
     *
     * @return true if successfully loaded; false otherwise
     */
    private boolean loadOpenRecentProjectMenu() {
        String fileName = arch.getRecentConfigListingFileName();
        boolean result = true;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(fileName));

            String line;
            Iterator<Object> iter = EventNames.EVENT_CONFIG_LOAD_RECENT.iterator();
            // Slots are filled in file order. Blank lines are skipped without using a slot, and
            // lines beyond the last slot are ignored. For example, lines "a", "", "b", "c" with
            // two slots fill them with "a" and "b". A missing file ends in the IOException branch
            // and leaves every slot blank and disabled, as initEventActions set them.
            while( ((line = in.readLine()) != null) &&
                   iter.hasNext() )
            {
                line = line.trim(); // Remove surrounding whitespace
                if (line.length() > 0) {
                    Action action = uiManager.getEventAction(iter.next());
                    action.putValue("Name", line);
                    action.setEnabled(true);
                }
            }
        } catch (IOException e) {
            result = false;
        } finally {
            if (in != null) { //release resource
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }

    /**
     * Table of customizable public strings.
     */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG =
        new Object();
    /**
     * These ids are plain Objects matched by identity in the string table, so a string is found
     * only through these exact constants.
     */
    public static final Object
            STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT =
        new Object();
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE =
        new Object();
    public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END =
        new Object();
    public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE =
        new Object();
    public static final Object STR_PROG_COMPILE_ERRORS = new Object();
    public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();
    public static final Object STR_PROG_LOAD_ERRORS = new Object();
    public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();
    public static final Object STR_PROGRAM_BASE_NAME = new Object();
    public static final Object STR_ASK_BEFORE_OVERWRITE = new Object();
    public static final Object STR_ASK_BEFORE_OVERWRITE_TITLE = new Object();

    /**
     * Table of customizable public boolean properties.
     */
    public static final String PROPERTY_SHOW_DEBUG_WINDOW =
        "show_debug_window";

    /**
     * Property to specify a particular Altera Quartus II version.
     */
    public static final String PROPERTY_SPECIFIED_QUARTUS_II_VERSION =
        "quartus_II_version";

    // The current UI manager
    protected UIManager uiManager;

    // The main frame of the Altera Monitor Tool
    protected JFrame mainFrame;

    // The current opened configuration file
    protected String configFileName;

    // The configuration file chooser dialog
    protected FileChooser configFileChooser;

    // True if the system is currently being compiled or loaded
    protected boolean isCompilingLoading;

    // True if the startup process for a session is occurring
    protected boolean isStartingSession;

    // True if a single-step is in process
    protected boolean isSingleStep;

    // True if a continue is in process
    protected boolean isContinue;

    // The string table
    private Map<Object, String> stringMap;

    // The property table
    private Map<String, Object> properties;

    // The instruction display manager
    protected InstructionDisplayManager instructionDisplayManager;
}
