/*
 * Mirrors the user's scripts directory on disk as a tree of virtual filesystem nodes, refreshed by
 * a daemon timer, and lets the user run Tcl scripts from that tree or from a desktop tool.
 * addInitialNodes creates the "scripts" node under the root with a tooltip badge. install then
 * looks that node up by name, starts the periodic refresh, attaches a popup for opening the folder
 * and puts an "execute script" tool on the desktop. Each .tcl node gets a double-click listener
 * and a popup, both backed by a ScriptRunner that finds a script engine among the system nodes and
 * runs the file on a new thread. uninstall cancels the timer and detaches both nodes.
 */
package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.ISystemTask;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;
import com.torrazo.ui.components.ActionWithShortcuts;
import com.torrazo.ui.util.weblauncher.WebBrowserLauncher;
import com.torrazo.utilities.AltFile;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UserScriptSupport extends SystemPluginProvider implements ISystemNodeProvider {

 /**
  * Set true at the end of install and false in uninstall; only isInstalled reads it.
  */
 private boolean installed;
 /**
  * Created with the daemon flag, so a refresh still pending does not keep the JVM alive; it is
  * cancelled in uninstall.
  */
 private Timer scavenger;
 /**
  * Root of the mirrored tree: assigned in addInitialNodes, fetched again by name in install, and
  * passed to every refresh.
  */
 private ISystemNode scriptsNode;
 private ISystemNode executeScriptNode;
 /**
  * Assigned in install and passed to each ScriptRunner, whether it comes from the refresh or from
  * the execute-script tool.
  */
 private ISystemConsole system;
 public static final String SCRIPTS_DIRECTORY = "scripts";
 public static final String EXECUTE_SCRIPT_NODE_NAME = "execute script";
    /** When we refresh the contents of the scripts/ directory, how often do
     * we want to do it (in ms)?
     */
 static final int DELAY = 2500;
    
 /**
  * The badge is built once, and the factory returns the same one-element list for whatever node it
  * is asked about.
  */
 public void addInitialNodes(final ISystemNode filesystemRoot) {
        scriptsNode = new SystemNode(SCRIPTS_DIRECTORY);
        String text = MessageFormat.format(
                ShellStrings.USER_SCRIPTS_TOOLTIP.toString(),
                getScriptsDirectoryPath());
        final SystemNodeBadger.ISystemNodeBadge badge = new SystemNodeBadge(
                Level.INFO, text);
        SystemNodeBadger.addBadgeFactory(scriptsNode,
                new SystemNodeBadger.IBadgeFactory() {
                    public List<SystemNodeBadger.ISystemNodeBadge> getBadges(
                            ISystemNode node) {
                        return Collections.singletonList(badge);
                    }
                });
        filesystemRoot.addChild(scriptsNode);
    }
    
 public void install(ISystemConsole sys) throws Exception {
        system = sys;
        scriptsNode = sys.getVirtualFilesystem().getRoot().getChildByName(SCRIPTS_DIRECTORY);
        scavenger = new Timer(true);
        final File userScriptsDirectory = new File(getScriptsDirectoryPath());
        // First refresh runs at once, then every DELAY ms on the timer's own thread, so
        // synchronizeTrees changes the node tree off the Swing thread.
        scavenger.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                synchronizeTrees(userScriptsDirectory, scriptsNode);
            }
        }, 0, DELAY);
        scriptsNode.putInterface(JPopupMenu.class, createPopup());
        installed = true;
        executeScriptNode = new SystemNode(EXECUTE_SCRIPT_NODE_NAME); 
        executeScriptNode.putInterface(IDesktopEditorTool.class, 
        new AbstractDesktopEditorTool<ISystemConsole>(EXECUTE_SCRIPT_NODE_NAME) {

            // Remembers the chooser's last directory between uses of the menu action; initialize
            // resets it to null.
            private File scriptDirectory;

            @Override
            public void initialize(IEditor<ISystemConsole> editor) {
                super.initialize(editor);
               
                scriptDirectory = null;
                
                JMenu fileMenu = new JMenu("File");
                JMenuItem persistenceTclWriter = new JMenuItem();                                 
                persistenceTclWriter.setAction(new ActionWithShortcuts(
                    ShellStrings.EXECUTE_SCRIPT_MENU_NAME.toString(),
                    ShellStrings.EXECUTE_SCRIPT_MENU_MNEMONIC.toString(), 
                    ShellStrings.EXECUTE_SCRIPT_MENU_ACCELERATOR.toString()) {
                    public void actionPerformed(ActionEvent event) {
                        // On first use this offers to create the user scripts directory; if the
                        // user skips or creation fails, the chooser opens in the working directory
                        // ".".
                        if (scriptDirectory == null) {
                            scriptDirectory = guiEnsureUserScriptDirExistsAndPromptForCreation();
                            if (scriptDirectory == null) {
                                scriptDirectory = new File(".");
                            }
                        }
                        
                        final JFileChooser jFileChooser = new JFileChooser();
                        jFileChooser.setCurrentDirectory(scriptDirectory);
                        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Tcl Files (*.tcl)", "TCL"));
                        jFileChooser.setDialogTitle(ShellStrings.EXECUTE_SCRIPT_DIALOG_NAME.toString()); 
                        jFileChooser.setVisible(true);
                        // Blocks until the dialog closes; with a null parent it is not tied to any
                        // window.
                        int status = jFileChooser.showOpenDialog(null);
                        if (status == JFileChooser.APPROVE_OPTION)
                        {
                            // Saved so the next invocation reopens the chooser where the user last
                            // was.
                            scriptDirectory = jFileChooser.getCurrentDirectory();
                            File pathFile = jFileChooser.getSelectedFile();
                            String name = pathFile.getName();
                            // A name without any dot gets ".tcl" added in the same folder, e.g.
                            // "build" becomes "build.tcl"; "build.txt" is kept as typed.
                            if (name.indexOf('.') == -1) {
                                name = name + ".tcl";
                                pathFile = new File(pathFile.getParentFile(), name);                            
                            }
                            // A fresh runner per invocation, so each run looks up the script
                            // engine again rather than reusing a cached one.
                            ScriptRunner runner = new ScriptRunner(pathFile, system);
                            runner.runOnANewThread();
                        }
                    }
                });
                fileMenu.add(persistenceTclWriter);
                
                addMenu(fileMenu);
            }
        });
 
        ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
        desktopNode.addChild(executeScriptNode);
    }
    
 private JPopupMenu createPopup() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction(ShellStrings.USER_SCRIPTS_OPEN_FOLDER.toString()) {
            
 public void actionPerformed(ActionEvent e) {
                // Returns null when the directory is missing and not created, in which case
                // nothing is opened.
                File f = guiEnsureUserScriptDirExistsAndPromptForCreation();
                if (f != null) {
                    SystemConsole.logFine("opening " + f.getPath());
                    WebBrowserLauncher.openUrl(f.getPath());
                }
            }
        });
        return menu;
    }
    
    /** Check if script directory exists. If not, prompt the user to create it. 
     *  
     *  @return a File instance if the dir exists, otherwise null.  
     *  The file needn't be a directory; just something with this name. 
     */ 
    public static File guiEnsureUserScriptDirExistsAndPromptForCreation() {
        File f = new File(scriptsDirectoryPath());
        if (! f.exists()) {
            
            Object[] options = { 
               ShellStrings.USER_SCRIPTS_CREATE_BUTTON.toString(),
               ShellStrings.USER_SCRIPTS_SKIP_BUTTON.toString()
               };
            // The result is the index of the chosen button, so "create" (index 0) matches
            // YES_OPTION; closing the dialog yields CLOSED_OPTION and takes the else branch.
            int answer = JOptionPane.showOptionDialog(null, 
                    MessageFormat.format(ShellStrings.USER_SCRIPTS_OFFER.toString(), f.getAbsolutePath()),
                    ShellStrings.USER_SCRIPTS_OFFER_TITLE.toString(),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, 
                    options,
                    options[0]);
            if (answer == JOptionPane.YES_OPTION) {
                // The path is passed with a trailing separator; if creation fails, a severe
                // message is logged and null is returned.
                if (!AltFile.ensureDirectory(f.getAbsolutePath() + File.separator)) {
                    SystemConsole.logSevere("Couldn't create " + f.getAbsolutePath(), null);
                    return null;
                }
            } else {
                SystemConsole.logInfo(f.getAbsolutePath() + " is missing.");
                return null;
            }
        }
        // Checks existence again after creation; as the doc says, a plain file with this name is
        // returned too.
        return f.exists() ? f : null;
    }

 public boolean isInstalled() {
        return installed;
    }

 public void uninstall(ISystemConsole sys) throws Exception {
        // Stops further refreshes before the nodes are detached.
        scavenger.cancel();
        sys.getVirtualFilesystem().getRoot().removeChildren(
                Collections.singletonList(scriptsNode));
        sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop)
                .removeChildren(Collections.singletonList(executeScriptNode));
        installed = false;
    }

 /**
  * Recursive reconcile: snapshot the node's children, match each file by name (creating a node if
  * none exists), drop matched nodes from the snapshot, then remove whatever is left. Example:
  * children a.tcl and b.tcl, directory holds a.tcl and c.tcl, so c.tcl is added and b.tcl removed.
  * Existing nodes are kept along with their runners. If listFiles returns null, because the path
  * is missing or not a directory, every child is removed.
  */
 void synchronizeTrees(File directory, ISystemNode node) {
        ArrayList<ISystemNode> originalChildren = new ArrayList<ISystemNode>(node.getChildren());
        File[] files = directory.listFiles();
        if (files != null)
        for (File file:files) {
            ISystemNode n = node.getChildByName(file.getName());
            if (n == null) {
                n = new SystemNode(file.getName());
                // Only names ending in ".tcl", ignoring case, get a runner, a double-click
                // listener and a popup; all others stay plain nodes.
                if (n.getName().toLowerCase().endsWith(".tcl")) {
                    ScriptRunner runner = new ScriptRunner(file, system);
                    n.putInterface(MouseListener.class, new Listener(runner));
                    n.putInterface(JPopupMenu.class, createPopupMenu(runner));
                }
                node.addChild(n);                
            }
            // Subdirectories recurse into the node with the same name, so nested folders are
            // mirrored to any depth.
            if (file.isDirectory())
                synchronizeTrees(file, n);
            originalChildren.remove(n);
        }
        
        node.removeChildren(originalChildren);
    }

    /** Returns the path of the GUI user script directory.
     */ 
    protected String getScriptsDirectoryPath() {
        return scriptsDirectoryPath();
    }

 private static String scriptsDirectoryPath() 
    {
        // The user directory, then the platform separator, then "scripts".
        return SystemConsole.getUserDirectory() 
            + File.separator + SCRIPTS_DIRECTORY;
    }

    /**
     * One instance per script node or per execute-tool run; it holds the target file and caches
     * the engine it finds.
     */
    static class ScriptRunner {

        private final File file;
        final ISystemConsole system;

        /** Script engine, looked up on the first run and cached.
         */ 
        private final AtomicReference<ScriptEngine> engine = new AtomicReference<ScriptEngine>();

        public ScriptRunner(File file, ISystemConsole sys) 
        {
            this.file = file;
            system = sys;
        }

        /**
         * Returns the thread already started, so each call begins a separate, possibly overlapping
         * run.
         */
        Thread runOnANewThread()
        {
            Thread thread = new Thread(new Runnable() 
            {
                public void run() {
                    runThread();
                }
            });
            thread.start();
            return thread;
        }

        final void runThread() {
            // If the lookup returns null, null is stored, so the next run tries the lookup again.
            ScriptEngine se = engine.get();
            if (se == null)
            {
                se = getScriptEngine();
                engine.set(se);
            }
            // Without an engine the run ends silently, with nothing logged.
            if (se == null || file == null) {
                return;
            }
            // A missing file or a directory fails isFile, so nothing is logged or run.
            if (file.isFile()) {
                String scriptContents = AltFile.readFile(file);
                SystemConsole.logInfo("Executing " + file.getAbsolutePath());

                if (scriptContents != null) {
                    Future<String> result = se.executeScript(scriptContents);
                    try {
                        // Waits for the script to finish so a failure can be logged; on
                        // interruption it returns quietly.
                        result.get();
                    } catch (InterruptedException e) {
                        return;
                    } catch (ExecutionException e) {
                        SystemConsole.logSevere(e.getMessage(), null);
                    } 
                }
            }
        }

        /** Retrieves script engine from system nodes.
         *  
         */ 
        private ScriptEngine getScriptEngine()
        {
            // Hands the lookup to SystemExecutor as a VIEW-priority task and blocks on a
            // SimpleFuture until that task sets a value. The result is the first node found
            // carrying a ScriptEngine, asked with Route.THIS. It is null when no such node exists
            // or the wait fails.
            final SimpleFuture<ScriptEngine> result = new SimpleFuture<ScriptEngine>();

            ISystemTask task = new SystemTask(TaskPriority.VIEW) {
                @Override
                public void run() {
                    Collection<ISystemNode> engines = system.getVirtualFilesystem()
                        .findDescendantsByType(null, ScriptEngine.class);
                    if (!engines.isEmpty()) {
                        result.set(engines.iterator().
                        next().getInterface(ScriptEngine.class, 
                        IInterfaceContext.Route.THIS));
                    } else {
                        result.set(null);
                    }
                }
            };
            SystemExecutor.addTaskIfNecessary(system, task);
            try {
                return result.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                return null;
            }
            
        }
    }

    /**
     * Starts a run on each double-click; single clicks do nothing.
     */
    static class Listener extends MouseAdapter {
        private final ScriptRunner runner;
        public Listener(ScriptRunner runner) {
            this.runner = runner;
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() ==2)
            {
                runner.runOnANewThread();
            }
        }
        
    }

    /** Return a popup menu which has menu items such as "run script"
     * 
     * @param runner issues run command in our own script engine
     */ 
    JPopupMenu createPopupMenu(final ScriptRunner runner) {
        // A one-item menu whose action starts the runner on a new thread each time it is chosen.
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction(ShellStrings.USER_SCRIPTS_RUN.toString()) {
            public void actionPerformed(ActionEvent e) {
                runner.runOnANewThread();
            }
        });
        return menu;
    }

}
