/*
 * Shows the checked nodes as a tree table with a Name column followed by one column per enabled
 * metric, each metric cell drawn by the sparkline renderer from the node's value for that metric.
 * NodeManager events drive the rows: "checked" swaps in a new tree root and "data" only repaints.
 * MetricManager's "metrics" event rebuilds the columns, and the popup menu edits a sorted copy of
 * the metrics that is committed only on OK. Selecting rows marks those nodes as viewed and fires
 * "viewed", which NodeManager receives through this panel's own property support.
 */
package com.torrazo.systemconsole.busanalyzer.gui.monitorpane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;

public class MonitorPanel extends JPanel {

    /**
     * Carries only the "viewed" event; NodeManager is registered on it in the constructor.
     */
    private final SwingPropertyChangeSupport propertySupport = new SwingPropertyChangeSupport(this);

    private final MetricManager metricManager = MetricManager.getMetricManager();
    private final NodeManager nodeManager = NodeManager.getNodeManager();
    private final Outline table = new Outline();
    /**
     * Built once, so later tree changes replace its root rather than the model.
     */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(nodeManager.getCheckedNodesTreeRoot());

    public MonitorPanel () {

        super(new MigLayout("insets 0"));

        // Register it
        propertySupport.addPropertyChangeListener(nodeManager);

        // Metric columns map to enabled metrics by position in MetricManager's list. With A
        // enabled, B disabled and C enabled, the column count is 2 and column 1 resolves to C.
        final RowModel rowModel = new RowModel() {

            @Override
            public Class<?> getColumnClass (int columnIndex) {
                // Every metric column reports String, so the String renderer set below draws all
                // of them.
                return String.class;
            }

            @Override
            public int getColumnCount () {
                return metricManager.getEnableMetricCount();
            }

            @Override
            public String getColumnName (int columnIndex) {
                return metricManager.getEnabledMetric(columnIndex);
            }

            @Override
            public Object getValueFor (Object node, int column) {
                // Requires every node under the checked-nodes root to be a DefaultMutableTreeNode
                // holding a CheckableNode; any other node throws ClassCastException.
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                CheckableNode checkableNode = (CheckableNode) treeNode.getUserObject();
                String metric = metricManager.getEnabledMetric(column);
                return checkableNode.getMetric(metric);
            }

            @Override
            public boolean isCellEditable (Object node, int column) {
                return false;
            }

            @Override
            public void setValueFor (Object node, int column, Object value) {

            }
        };



        // The tree column labelled Name comes first, so RowModel column i appears as table column
        // i + 1.
        OutlineModel outlineModel = DefaultOutlineModel.createOutlineModel(treeModel, rowModel, true, new String("Name"));
        table.setModel(outlineModel);
        // The root itself is hidden; only its descendants show as rows.
        table.setRootVisible(false);
        table.setDefaultRenderer(String.class, new SparklineTableCellRenderer());
        // The null returns keep the table's default colours and name text.
        table.setRenderDataProvider(new RenderDataProvider() {

            @Override
            public Color getBackground (Object object) {
                return null;
            }

            @Override
            public String getDisplayName (Object object) {
                return null;
            }

            @Override
            public Color getForeground (Object object) {
                return null;
            }

            @Override
            public Icon getIcon (Object object) {
                return new ImageIcon("");
            }

            @Override
            public String getTooltipText (Object object) {
                // The tooltip is the node object's own text.
                return object.toString();
            }

            @Override
            public boolean isHtmlDisplayName (Object object) {
                return false;
            }
        });

        // add popup menu
        table.setComponentPopupMenu(new JPopupMenu() {
            {
                add(new JMenuItem("Select Metrics...") {
                    {
                        addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed (ActionEvent e) {
                                // The check boxes write into this copy, so Cancel leaves
                                // MetricManager's list untouched.
                                final List<Metric> metrics = metricManager.getSortedCopyOfMetrics();
                                JPanel panel = new JPanel(new MigLayout()) {
                                    {
                                        for (Metric metric : metrics) {
                                            add(metric.getCheckBox(), "wrap");
                                        }
                                    }
                                };

                                if (JOptionPane.showConfirmDialog(MonitorPanel.this, panel, "Select Metrics",
                                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                                    // The copy is in name order, so after OK the enabled metric
                                    // columns appear alphabetically.
                                    metricManager.setMetrics(metrics);
                                    // Recalculate the columns
                                    table.createDefaultColumnsFromModel();

                                }
                            }
                        });
                    }

                });
            }
        });

        final JScrollPane scrollPane = new JScrollPane(table);
        // "push, grow" lets the scroll pane fill the whole panel.
        add(scrollPane, "push, grow");

        // A change in which nodes are checked rebuilds the rows, while new data needs only a
        // repaint.
        nodeManager.addPropertyChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange (PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("checked")) {
                            updateTable();
                        } else if (evt.getPropertyName().equals("data")) {
                            updateData();
                        }
                    }
                }
        );

        metricManager.addPropertyChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange (PropertyChangeEvent evt) {
                        if (evt.getPropertyName().equals("metrics")) {
                            // The root is reset first, then the columns are rebuilt from
                            // getColumnCount, so the columns match the enabled metrics again.
                            updateTable();
                            table.createDefaultColumnsFromModel();
                        }
                    }
                });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged (ListSelectionEvent e) {

                // Every node's viewed flag is cleared before the selected ones are set, so nodes
                // that are no longer selected lose the flag.
                CheckableNode root = nodeManager.getRoot();
                root.unviewAll();

                for (int i : table.getSelectedRows()) {
                    // Column 0 is the tree column, whose value is the row's tree node.
                    javax.swing.tree.DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) table.getValueAt(i, 0);
                    CheckableNode checkableNode = (CheckableNode) treeNode.getUserObject();
                    checkableNode.setViewed();
                }

                // Old and new values differ, so the event is always delivered; firePropertyChange
                // drops events whose two values are equal.
                propertySupport.firePropertyChange("viewed", true, false);
            }
        });

    }


    /**
     * Update the tree model when things change, only need to assign the new root
     */
    private void updateTable () {
        // DefaultTreeModel.setRoot notifies the Outline that the whole structure changed.
        treeModel.setRoot(nodeManager.getCheckedNodesTreeRoot());
    }

    /**
     * When data changes, just force it to redraw
     */
    private void updateData () {
        // Cell values are read on demand in getValueFor, so a repaint is enough to show new data.
        table.repaint();
    }

}
