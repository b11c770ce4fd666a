/*
 * Main System Console window. It builds the frame and menus, adds or removes desktop tools as
 * nodes appear under the desktop node, shows the selected node's path in the status bar, and sets
 * a busy indicator while tasks run. start registers this object as a node listener and then queues
 * a startup task on the console model. That task sets listenerStarted, replays the desktop node's
 * existing children, installs plugin popup menus and subscribes to an observable executor. Node
 * events before the flag is set are dropped, and listener callbacks hand each UI change to
 * SwingUtilities.invokeLater.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.systemconsole.core.IObservableExecutor;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.ISystemTask;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.app.base.BasicDesktopEditor;
import com.torrazo.ui.components.ActionWithShortcuts;
import com.torrazo.ui.quartus.QuartusHelpUtils;
import com.torrazo.ui.util.UiUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.noos.xing.mydoggy.ToolWindowManager;

public class Desktop extends BasicDesktopEditor<ISystemConsole>  implements IDesktopEditor<ISystemConsole>, ISystemNode.INodeListener, ChangeListener, IObservableExecutor.ISystemExecutorListener {
    private ISystemNode desktopNode;
    /**
     * When true, the filter from getMessageFilter accepts every log record, FINEST included; it is
     * changed only through setDebug.
     */
    private boolean debug = false;

    public Desktop(ISystemNode desktopNode) {
        // No model is passed to the base class here, yet start and the plugin tasks cast
        // getModel() to ISystemConsole, so the model has to be in place before start is called.
        super(null);
        this.desktopNode=desktopNode;
        selectionManager = new SystemNodeSelectionManager();
        // The selection manager is published on the desktop node, so other code can reach it
        // through getInterface(ISelectionManager.class); this class listens to it for status-bar
        // updates.
        desktopNode.putInterface(ISelectionManager.class, selectionManager);
        URL iconUrl = this.getClass().getResource("icons/gnome-terminal.png");
        // A missing icon resource leaves the default frame icon in place instead of failing.
        if (iconUrl != null)
            this.setIcon(Toolkit.getDefaultToolkit().getImage(iconUrl));
        selectionManager.addChangeListener(this);
        this.setRootTitle("System Console");
    }

    public JFrame createEditor() {
        JFrame frame = createFrame();
        return frame;
    }
    @Override
    public void start() {
        // The listener is registered before the startup task is queued, but childrenAdded ignores
        // events until that task sets listenerStarted; the task's replay of getChildren picks up
        // the children that already exist.
        desktopNode.addNodeListener(this);
        super.start();
        ((ISystemConsole)getModel()).addTask(new SystemTask(TaskPriority.STARTUP) {
            public void run() {
                // Set before the replay because childrenAdded returns early while the flag is
                // false, which would discard the replayed children.
                listenerStarted=true;

                childrenAdded(desktopNode, desktopNode.getChildren());

                installPluginPopupMenus();

                Collection<ISystemNode> nodes = ((ISystemConsole)getModel()).getVirtualFilesystem().findDescendantsByType(null, IObservableExecutor.class);
                IObservableExecutor observableExecutor = null;
                // When several nodes offer IObservableExecutor, the loop keeps the last one found,
                // so only that executor drives the busy indicator.
                for (ISystemNode n : nodes) {
                    observableExecutor=(IObservableExecutor) n.getInterface(IObservableExecutor.class);
                }
                // With no observable executor, startedExecution and finishedExecution are never
                // called, and the busy state never changes.
                if (observableExecutor!=null)
                    observableExecutor.addExecutorListener(Desktop.this);
            }});
    }

    /**
     * Volatile because the startup task writes it, while childrenAdded and the event-thread
     * runnable in childrenRemoved read it.
     */
    private volatile boolean listenerStarted;
    private SystemNodeSelectionManager selectionManager;

    @Override
    public void stateChanged(ChangeEvent e) {
        Collection<ISystemNode> selectedNodes = selectionManager.getSelected();
        // The status bar changes only when exactly one node is selected; an empty or multiple
        // selection leaves the previous message showing.
        if (selectedNodes.size()==1) {
            final ISystemNode node = selectedNodes.iterator().next();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setStatusMessage(node.getPath());
                }});
        }
    }
    @Override
    protected void createDefaultMenus(JMenuBar menuBar) {
        super.createDefaultMenus(menuBar);

        //Build the first menu.
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        JMenuItem exitMenuItem = new JMenuItem();
        exitMenuItem.setAction(new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent arg0) {
                close();
            }});
        exitMenuItem.setMnemonic('x');
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke("alt F4"));
        fileMenu.add(exitMenuItem);
        menuBar.add(fileMenu);

        JMenu toolsMenu = new JMenu("Tools");
        toolsMenu.setMnemonic('T');
        menuBar.add(toolsMenu);

        JMenu helpMenu=new JMenu(DesktopStrings.HELP.toString());
        helpMenu.setMnemonic('H');
        helpMenu.add(new JMenuItem(new HelpAction()));
        helpMenu.add(new JMenuItem(new AboutAction(this)));
        menuBar.add(helpMenu);
    }

    /**
     * Opens the System Console help page built from the QUARTUS_ROOTDIR environment variable; if
     * the variable is unset, getenv yields null and that value is passed on to getHelpUrl.
     */
    private static class HelpAction extends ActionWithShortcuts {
        public HelpAction() {
            super(DesktopStrings.HELP_SYSTEM_CONSOLE.toString());
            setAcceleratorKey(DesktopStrings.HELP_SYSTEM_CONSOLE_ACCELERATOR.toString());
            setMnemonic(DesktopStrings.HELP_SYSTEM_CONSOLE_MNEMONIC.toString());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String quartusRootdir = System.getenv("QUARTUS_ROOTDIR");
            String url = QuartusHelpUtils.getHelpUrl(quartusRootdir, "SystemConsole");
            UiUtils.openUrl(url);
        }
    }

    /**
     * Mirrors a plugin's enabled state onto a Swing action on the event thread. With invertLogic
     * true, the action is enabled while the plugin is disabled, as EnablePluginAction needs; with
     * false, it follows the plugin, as DisablePluginAction needs.
     */
    static class ActionEnabler implements ISystemPlugin.IPluginListener {
        AbstractAction action;
        boolean invertLogic;
        ActionEnabler(AbstractAction action, boolean invertLogic) {
            this.action=action;
            this.invertLogic=invertLogic;
        }
        public void pluginDisabled(ISystemPlugin plugin) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    action.setEnabled(invertLogic);
                }});
        }

        public void pluginEnabled(ISystemPlugin plugin) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    action.setEnabled(!invertLogic);
                }});
        }}

    /**
     * isEnabled is overridden to read the plugin state on each call, so the value stored by
     * setEnabled never decides it; the ActionEnabler calls still fire the property change that
     * makes menus repaint.
     */
    static class EnablePluginAction extends AbstractAction {
        ISystemPlugin plugin;
        private ISystemExecutor executor;
        public EnablePluginAction(ISystemPlugin plugin, ISystemExecutor executor) {
            super("Enable plugin");
            this.plugin = plugin;
            this.executor = executor;
            this.setEnabled(!plugin.getEnabled());
            plugin.addPluginListener(new ActionEnabler(this, true));
        }
        @Override
        public boolean isEnabled() {
            return !plugin.getEnabled();
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // The change runs as a MUTATOR task on the console executor, not on the event thread;
            // the action's state follows once the plugin notifies its listeners.
            executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
                public void run() {
                    plugin.setEnabled(true);
                }});
        }
    }

    @Override
    public void addTool(IDesktopEditorTool<ISystemConsole> tool) {
        // An IllegalArgumentException from the base class is logged as severe and swallowed, so a
        // rejected tool does not propagate out of the invokeLater runnable in childrenAdded.
        try {
            super.addTool(tool);
        }
        catch (IllegalArgumentException e) {
            SystemConsole.logSevere(e.getMessage(), e);
        }
    }

    /**
     * Unlike EnablePluginAction, its enabled state comes only from setEnabled: it is copied from
     * the plugin at construction and later updated by ActionEnabler.
     */
    static class DisablePluginAction extends AbstractAction {
        ISystemPlugin plugin;
        private ISystemExecutor executor;
        public DisablePluginAction(ISystemPlugin plugin, ISystemExecutor executor) {
            super("Disable plugin");
            this.plugin = plugin;
            this.executor = executor;
            this.setEnabled(plugin.getEnabled());
            plugin.addPluginListener(new ActionEnabler(this, false));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            executor.addTask(new SystemTask(TaskPriority.MUTATOR) {
                public void run() {
                    plugin.setEnabled(false);
                }});
        }
    }

    /**
     * Queued as another startup task from inside the first one. It attaches a listener to the
     * plugins connection point, and each added plugin node gets a popup menu with Enable and
     * Disable actions, stored on the node as its JPopupMenu interface. Removals do nothing.
     */
    private void installPluginPopupMenus() {
        ((ISystemConsole)getModel()).addTask(new SystemTask(TaskPriority.STARTUP) {
            @Override
            public void run() {
                ISystemNode pluginNode = ((ISystemConsole)getModel()).getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins);
                AbstractNodeListener.attach(pluginNode, new ISystemNode.INodeListener() {
                    public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
                        for (ISystemNode n : added) {
                            JPopupMenu menu = new JPopupMenu();
                            // getModel() doubles as the executor for both actions, so the console
                            // model must also implement ISystemExecutor.
                            menu.add(new EnablePluginAction((ISystemPlugin) n.getInterface(ISystemPlugin.class), (ISystemExecutor)getModel()));
                            menu.add(new DisablePluginAction((ISystemPlugin) n.getInterface(ISystemPlugin.class), (ISystemExecutor)getModel()));
                            n.putInterface(JPopupMenu.class, menu);
                        }
                    }
                    public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
                    }});
            }});
    }

    public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
        // Events that arrive before the startup task has run are dropped here; the replay in start
        // covers the children present at that time.
        if (!listenerStarted) return;

        for (ISystemNode n : added) {
            // Only nodes that expose an IDesktopEditorTool lead to a tool; any other child is
            // ignored.
            final IDesktopEditorTool<ISystemConsole> tool = (IDesktopEditorTool<ISystemConsole>) n.getInterface(IDesktopEditorTool.class);
            if (tool != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addTool(tool);
                    }});
            }
        }
    }

    public void childrenRemoved(ISystemNode node, final List<ISystemNode> removed) {
        // Unlike childrenAdded, the listenerStarted check happens inside the runnable on the event
        // thread, so the whole removal, check included, runs there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!listenerStarted) return;
                for (ISystemNode n : removed) {
                    IDesktopEditorTool<ISystemConsole> tool = (IDesktopEditorTool<ISystemConsole>) n.getInterface(IDesktopEditorTool.class);
                    if (tool!=null) {
                        removeTool(tool);
                    }
                }
            }});
    }

    @Override
    protected void setWindowManager(ToolWindowManager wm) {
        super.setWindowManager(wm);
    }

    /**
     * The busy indicator is a plain flag with no count, so when tasks overlap, the first one to
     * finish clears it.
     */
    public void finishedExecution(ISystemTask task) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setBusy(false);
            }});

    }

    public void startedExecution(ISystemTask task) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setBusy(true);
            }});
    }

    public void setDebug(boolean debug) {
        this.debug  = debug;
    }

    /**
     * Outside debug mode, only FINEST is dropped: FINER, with level value 400, passes because it
     * is above FINEST at 300.
     */
    protected Filter getMessageFilter() {
        return new Filter() {
            @Override
            public boolean isLoggable(LogRecord record) {
                if (debug) return true; // log everything in debug mode
                if (record.getLevel().intValue()>Level.FINEST.intValue()) // hide FINEST messages
                    return true;
                return false;
            }};
    }
}
