/*
 * Dockable tool, docked south, that shows a GraphicalConsole for the ScriptEngine published on the
 * desktop node. initialize builds the console, publishes it on the desktop, and schedules a VIEW
 * task that attaches a listener to the contributions/scripting node. When children are added to or
 * removed from that node, the listener refreshes syntax highlighting, going through the node's
 * executor and then the Swing event thread. closeConsole removes the tool from the desktop editor.
 */
package com.torrazo.systemconsole.scripting.ui;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.gui.desktop.AbstractSystemConsoleTool;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.tcl.ui.GraphicalConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class TCLConsoleTool extends AbstractSystemConsoleTool {

    private GraphicalConsole component;
    private ISystemNode desktop;

    protected TCLConsoleTool(ISystemNode desktopNode) {
        super("Tcl Console");
        desktop = desktopNode;
    }

    @Override
    public IDesktopEditor.DockArea getPreferredDockArea() {
        return IDesktopEditor.DockArea.SOUTH;
    }

    @Override
    public JComponent getComponent() {
        // Null until initialize has built the console, and stays null if that failed.
        return component; // return the TCL console
    }

    private static class HighlightUpdater implements ISystemNode.INodeListener {

        private GraphicalConsole console;

        public HighlightUpdater(GraphicalConsole graphicalConsole, ISystemConsole model) {
            this.console = graphicalConsole;
        }

        /**
         * Each update takes two hops, an executor task and then the Swing event thread, since
         * Swing components must be changed on that thread; a node without an executor throws
         * IllegalStateException.
         */
        private void updateInTheFuture(ISystemNode node) {
            ISystemExecutor executor = node.getInterface(ISystemExecutor.class);
            if (executor == null) {
                throw new IllegalStateException("can't find an executor");
            }
            executor.addTask(new SystemTask(TaskPriority.VIEW) {

                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            console.updateSyntaxHighlighting();
                        }
                    });

                }
            });
        }

        /**
         * Adding or removing scripting contributions can change the set of known commands, so
         * highlighting is refreshed either way.
         */
        public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
            updateInTheFuture(node);
        }

        public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
            updateInTheFuture(node);
        }
    }

    @Override
    public void initialize(IEditor<ISystemConsole> app) {
        super.initialize(app);
        try {

            component = new GraphicalConsole(desktop.getInterface(ScriptEngine.class));
            // Publishing the component lets other code on the desktop node find the console.
            desktop.putInterface(GraphicalConsole.class, component);

            final ISystemConsole model = app.getModel();
            if (null != model) {

                // The scripting node is looked up inside a task on the model rather than directly
                // during initialize.
                model.addTask(new SystemTask(TaskPriority.VIEW) {
                    public void run() {
                        ISystemNode scriptingNode = model.getVirtualFilesystem()
                                .getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions)
                                .getChildByName("scripting");
                        AbstractNodeListener.attach(scriptingNode, new HighlightUpdater(component, model));
                    }
                });
            }

        } catch (Exception e) {
            // Any failure is logged rather than thrown, leaving component possibly null.
            logException(e);
        }
    }

    protected void closeConsole()
    {
        getDesktopEditor().removeTool(this);
    }
}
