/*
 * Shows the node manager's tree as an Outline table with a checkbox on every row and a read-only
 * Status column, and keeps the table and the node manager in step both ways. Ticking a box updates
 * the node's checked flag and fires "checked", and a change in row selection re-marks the selected
 * nodes and fires "selection". Both events go to the node manager through this panel's property
 * support. In the other direction, the panel listens to the node manager: it resets and re-expands
 * the tree on "tree" and repaints on "state".
 */
package com.torrazo.systemconsole.busanalyzer.gui.systempane;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.netbeans.swing.outline.CheckRenderDataProvider;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RowModel;

public class SystemPanel extends JPanel
{
    /**
     * Fetched once at construction. The panel both sends events to this node manager and listens
     * to it, and its root becomes the tree model's root.
     */
    private final NodeManager nodeManager = NodeManager.getNodeManager();
    private final SwingPropertyChangeSupport propertySupport = new SwingPropertyChangeSupport(this);
    private final Outline outline = new Outline();
    /**
     * Kept so that a "tree" event can hand the same root node back to the model.
     */
    private final CheckableNode root;
    private final DefaultTreeModel treeModel;

    public SystemPanel()
    {
        super(new MigLayout("insets 0"));
        final JScrollPane scrollPane = new JScrollPane(outline);
        // "push, grow" lets the scroll pane take all the panel's space, and "insets 0" in the
        // layout removes the panel's margins.
        add(scrollPane, "push, grow");

        root = nodeManager.getRoot();
        treeModel = new DefaultTreeModel(root);

        // A single read-only Status column beside the tree column; setValueFor can stay empty
        // because no cell is editable.
        RowModel rowModel = new RowModel()
        {
            @Override
            public Class<?> getColumnClass(int column)
            {
                return String.class;
            }

            @Override
            public int getColumnCount()
            {
                return 1;
            }

            @Override
            public String getColumnName(int column)
            {
                return new String("Status");
            }

            @Override
            public Object getValueFor(Object rowObject, int column)
            {
                // Every row object is cast to CheckableNode, so the tree must hold only
                // CheckableNode instances.
                CheckableNode node = (CheckableNode) rowObject;
                return node.getStatus();
            }

            @Override
            public boolean isCellEditable(Object rowObject, int column)
            {
                return false;
            }

            @Override
            public void setValueFor(Object rowObject, int column, Object value)
            {
            }
        };
        // "Name" labels the tree column. The row model adds the Status column after it.
        OutlineModel outlineModel = DefaultOutlineModel.createOutlineModel(
            treeModel, rowModel, true, new String("Name"));
        outline.setModel(outlineModel);

        outline.setShowHorizontalLines(false);
        // With the root hidden, the root's children appear as the top-level rows.
        outline.setRootVisible(false);
        // Status values are Strings, so this plain renderer draws every Status cell.
        outline.setDefaultRenderer(String.class, new DefaultTableCellRenderer());

        outline.setRenderDataProvider(new CheckRenderDataProvider()
        {
            @Override
            public boolean isHtmlDisplayName(Object node)
            {
                return false;
            }

            @Override
            public String getTooltipText(Object node)
            {
                // The tooltip and the display name both come from the node's toString, so they
                // always match.
                return node.toString();
            }

            @Override
            public Icon getIcon(Object node)
            {
                return new ImageIcon("");
            }

            @Override
            public Color getForeground(Object node)
            {
                // This reads the node's checked flag through isSelected below.
                Boolean isSelected = isSelected(node);
                // A null state is shown as unchecked.
                if (isSelected != null && isSelected)
                    return Color.black;

                return Color.gray;
            }

            @Override
            public String getDisplayName(Object node)
            {
                return node.toString();
            }

            @Override
            public Color getBackground(Object node)
            {
                return null;
            }

            @Override
            public void setSelected(Object node, Boolean selected)
            {
                ((CheckableNode) node).setChecked(selected);
                // Repaints so the row's foreground switches between black for checked and gray for
                // unchecked.
                outline.repaint();
                // Old and new values differ so the event is always delivered; the values carry no
                // meaning.
                propertySupport.firePropertyChange("checked", true, false);
            }

            @Override
            public Boolean isSelected(Object node)
            {
                // The checkbox state is the node's checked flag. It is separate from row
                // selection, which the list selection listener tracks.
                return ((CheckableNode) node).isChecked();
            }

            @Override
            public boolean isCheckable(Object node)
            {
                // Every row, including inner nodes, shows a checkbox.
                return true;
            }

            @Override
            public boolean isCheckEnabled(Object node)
            {
                // Every checkbox is enabled, so any row can be ticked.
                return true;
            }
        });

        // The node manager receives this panel's "checked" and "selection" events.
        propertySupport.addPropertyChangeListener(nodeManager);

        outline.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Selection is rebuilt from scratch: it is cleared through the node in row 0,
                // when there is at least one row, and then each selected row's node is marked.
                if (outline.getRowCount() > 0)
                {
                    CheckableNode rootNode = (CheckableNode) outline.getValueAt(0, 0);
                    rootNode.unselectAll();
                }

                // getSelectedRows and getValueAt both use view row indices, so each selected row
                // maps to the node shown there.
                for (int i : outline.getSelectedRows())
                {
                    CheckableNode node = (CheckableNode) outline.getValueAt(i, 0);
                    node.setSelected(true);
                }

                // Fired once per selection change, after all the nodes are marked.
                propertySupport.firePropertyChange("selection", true, false);
            }
        });

        nodeManager.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getPropertyName().equals("tree"))
                {
                    // Setting the root again makes the model report a structure change, which
                    // collapses the tree, so every inner node is expanded again.
                    treeModel.setRoot(root);

                    Enumeration<?> en = root.preorderEnumeration();
                    while (en.hasMoreElements())
                    {
                        CheckableNode node = (CheckableNode) en.nextElement();
                        if (!node.isLeaf())
                            outline.expandPath(new TreePath(node.getPath()));
                    }
                }
                else if (evt.getPropertyName().equals("state"))
                {
                    // The repaint refreshes the Status column and the row colours after the trace
                    // state changes.
                    outline.repaint();
                }
            }
        });

        // Preorder visits a parent before its children, so each path is expanded top down.
        Enumeration<?> en = root.preorderEnumeration();
        while (en.hasMoreElements())
        {
            CheckableNode node = (CheckableNode) en.nextElement();
            if (!node.isLeaf())
                outline.expandPath(new TreePath(node.getPath()));
        }
    }
}
