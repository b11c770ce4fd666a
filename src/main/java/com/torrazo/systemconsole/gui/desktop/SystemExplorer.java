/*
 * Shows the system node tree in a Swing tree and keeps it current. initialize builds the tree
 * around the root item and queues a model task that calls watch on the root. watch registers this
 * explorer as a listener and passes the node's current children through childrenAdded, which
 * recurses into the whole subtree. Node events may arrive on any thread, so listener registration
 * happens on the caller's thread while every change to the tree items and model is posted to the
 * event dispatch thread. Selection, popups and clicks are read from the tree and handed to the
 * desktop selection manager or to the node's own interfaces.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of the system nodes, docked west. Selected nodes become the desktop selection; a node's own
 * popup menu and mouse listener (its JPopupMenu and MouseListener interfaces) get the tree's mouse
 * events, and its badges show as stacked icons and tool tips. A byte stream node without a popup
 * of its own offers to open a Bytestream console.
 */
public class SystemExplorer extends AbstractSystemConsoleTool implements ISystemNode.INodeListener {

    private final ISystemNode root;
    /** Nodes listened to; node changes may come from any thread. */
    private final Set<ISystemNode> watched = ConcurrentHashMap.newKeySet();
    /** Tree items of the nodes; used on the event dispatch thread. */
    private final Map<ISystemNode, DefaultMutableTreeNode> items = new HashMap<ISystemNode, DefaultMutableTreeNode>();
    private DefaultTreeModel treeModel;
    private JTree tree;
    private JScrollPane view;

    public SystemExplorer(ISystemNode root) {
        super("System Explorer");
        this.root = root;
        setPreferredArea(IDesktopEditor.DockArea.WEST);
    }

    @Override
    public void initialize(IEditor<ISystemConsole> editor) {
        super.initialize(editor);
        // The root's item is mapped first so the root's children can find their parent item.
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(root);
        items.put(root, top);
        treeModel = new DefaultTreeModel(top);
        tree = new JTree(treeModel);
        // The root itself is hidden, and its children show as top-level rows with handles.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new BadgeRenderer());
        // The tree must be registered with the tool tip manager before the renderer's tool tip
        // texts can appear.
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                selectionChanged();
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                ISystemNode node = nodeAt(e);
                // Only a MouseListener carried by the node itself receives the click.
                MouseListener listener = node == null ? null : node.getInterface(MouseListener.class, IInterfaceContext.Route.THIS);
                if (listener != null) {
                    listener.mouseClicked(e);
                }
            }
        });
        view = new JScrollPane(tree);
        view.setPreferredSize(new Dimension(300, 400));
        // The first walk over the tree runs as a model task at view priority rather than inside
        // initialize.
        getModel().addTask(new SystemTask(TaskPriority.VIEW) {
            public void run() {
                watch(root);
            }
        });
    }

    @Override
    public JComponent getComponent() {
        return view;
    }

    /** Listens to the node and, through childrenAdded, to everything below it. */
    private void watch(ISystemNode node) {
        // add returns false for a node that is already watched, so each node gets one listener and
        // its subtree is walked once.
        if (watched.add(node)) {
            node.addNodeListener(this);
            childrenAdded(node, node.getChildren());
        }
    }

    public void childrenAdded(final ISystemNode parent, List<ISystemNode> children) {
        // The children are copied now because the caller's list may change before the posted
        // runnable runs.
        final List<ISystemNode> added = new ArrayList<ISystemNode>(children);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DefaultMutableTreeNode parentItem = items.get(parent);
                for (ISystemNode child : added) {
                    // A child is skipped when its parent has no item or the child is already
                    // shown, so a child reported twice gets one row.
                    if (parentItem != null && !items.containsKey(child)) {
                        DefaultMutableTreeNode item = new DefaultMutableTreeNode(child);
                        items.put(child, item);
                        treeModel.insertNodeInto(item, parentItem, parentItem.getChildCount());
                        // Only the top item has no parent. Expanding it keeps the first level
                        // visible under the hidden root.
                        if (parentItem.getParent() == null) {
                            tree.expandPath(new TreePath(parentItem.getPath()));
                        }
                    }
                }
            }
        });
        // Each child is watched after its parent's runnable is posted. The runnables for its own
        // children therefore queue later and find the child's item already in place.
        for (ISystemNode child : added) {
            watch(child);
        }
    }

    public void childrenRemoved(ISystemNode parent, List<ISystemNode> children) {
        final List<ISystemNode> removed = new ArrayList<ISystemNode>(children);
        // Listeners are dropped at once on this thread, before the tree rows go.
        for (ISystemNode child : removed) {
            unwatch(child);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (ISystemNode child : removed) {
                    DefaultMutableTreeNode item = items.remove(child);
                    if (item != null) {
                        // The enumeration covers the item and every item below it, so no map entry
                        // outlives its row.
                        Enumeration<?> below = item.depthFirstEnumeration();
                        while (below.hasMoreElements()) {
                            items.remove(((DefaultMutableTreeNode) below.nextElement()).getUserObject());
                        }
                    }
                    // A subtree that was already cut off along with its parent is not removed from
                    // the model again.
                    if (item != null && item.getParent() != null) {
                        treeModel.removeNodeFromParent(item);
                    }
                }
            }
        });
    }

    /** Stops listening to the node and everything below it. */
    private void unwatch(ISystemNode node) {
        // Mirrors watch: only nodes still watched are unwound, so a node removed twice is handled
        // once.
        if (watched.remove(node)) {
            node.removeNodeListener(this);
            for (ISystemNode child : node.getChildren()) {
                unwatch(child);
            }
        }
    }

    private ISystemNode nodeAt(MouseEvent e) {
        // Returns null when the point is not on a row.
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        return path == null ? null : (ISystemNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    @SuppressWarnings("unchecked")
    private void selectionChanged() {
        List<ISystemNode> nodes = new ArrayList<ISystemNode>();
        // getSelectionPaths returns null for an empty selection, and the manager then gets an
        // empty list.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                nodes.add((ISystemNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
            }
        }
        // The selection manager sits on the desktop connection point; without one, the tree
        // selection stays local. The raw class lookup is why the cast is unchecked.
        ISelectionManager<ISystemNode> selection = getModel().getVirtualFilesystem()
                .getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop).getInterface(ISelectionManager.class);
        if (selection != null) {
            selection.setSelected(nodes);
        }
    }

    private void showPopup(MouseEvent e) {
        final ISystemNode node = nodeAt(e);
        // This is called on both press and release because platforms differ in which event is the
        // popup trigger.
        if (!e.isPopupTrigger() || node == null) {
            return;
        }
        // Selects the row under the pointer, so the selection matches the node the menu acts on.
        tree.setSelectionPath(tree.getPathForLocation(e.getX(), e.getY()));
        JPopupMenu menu = node.getInterface(JPopupMenu.class, IInterfaceContext.Route.THIS);
        // The node's own menu takes precedence. The console entry is offered only when the GROUPS
        // route yields a byte stream channel factory.
        if (menu == null && node.getInterface(IByteStreamChannelFactory.class, IInterfaceContext.Route.GROUPS) != null) {
            menu = new JPopupMenu();
            menu.add(new AbstractAction("Open Bytestream Console") {
                public void actionPerformed(ActionEvent event) {
                    BytestreamViewer viewer = new BytestreamViewer(node);
                    // The viewer is added as a desktop tool and made active.
                    getDesktopEditor().addTool(viewer);
                    getDesktopEditor().requestActive(viewer);
                }
            });
        }
        if (menu != null) {
            menu.show(tree, e.getX(), e.getY());
        }
    }

    /** Shows the node's name, its badges over the usual icon, and the badge texts as tool tip. */
    private static class BadgeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the default icon, colours and focus for the row; the lines
            // below replace only the text, icon and tool tip.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            ISystemNode node = (ISystemNode) ((DefaultMutableTreeNode) value).getUserObject();
            setText(node.getName());
            List<Icon> icons = new ArrayList<Icon>();
            // The default icon comes first in the list, followed by one icon per badge.
            icons.add(getIcon());
            StringBuilder tip = new StringBuilder();
            for (SystemNodeBadger.ISystemNodeBadge badge : SystemNodeBadger.getBadges(node)) {
                icons.add(badge.getBadge());
                if (badge.getText() != null) {
                    // Badge texts are joined with "; ", so "halted" and "connected" give "halted;
                    // connected". Badges without text add only an icon.
                    tip.append(tip.length() > 0 ? "; " : "").append(badge.getText());
                }
            }
            // Without a default icon no stacked icon is built, so badges are not drawn either.
            if (getIcon() != null) {
                setIcon(StackedIcon.create(icons));
            }
            // A null value turns the tool tip off for rows without badge texts.
            setToolTipText(tip.length() > 0 ? tip.toString() : null);
            return this;
        }
    }
}
