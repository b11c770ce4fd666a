package com.torrazo.systemconsole.busanalyzer.gui.monitorpane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.SystemManager;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

import net.miginfocom.swing.MigLayout;

/**
 * Lazily created singleton holding every metric and its enabled flag. List order decides the order
 * of the enabled columns.
 */
public class MetricManager {

    private SystemManager systemManager = SystemManager.getSystemManager();

    private static MetricManager metricManager = null;
    private final List<Metric> metrics = new ArrayList<Metric>();
    private final SwingPropertyChangeSupport propertySupport = new SwingPropertyChangeSupport(this);

    private MetricManager () {
        NodeManager.getNodeManager().addPropertyChangeListener(
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange (PropertyChangeEvent evt) {
                        // The rebuild runs later on the Swing event thread. Its "metrics" event
                        // therefore reaches listeners there too, since this support object fires
                        // on the calling thread.
                        if (evt.getPropertyName().equals("tree")) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run () {
                                    updateMetrics();
                                }
                            });
                        }
                    }
                }
        );
        // Runs before anyone can register, so this first "metrics" event has no listeners.
        updateMetrics();
    }

    /**
     * Adds support for {@link PropertyChangeEvent}
     *
     * @param listener {@link PropertyChangeListener}
     */
    public void addPropertyChangeListener (PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }


    /**
     * Updates the metrics displayed
     */
    private void updateMetrics () {
        // Every rebuild recreates all metrics as enabled, so earlier checkbox choices are lost.
        metrics.clear();
        for (String category : systemManager.getMetricCategories()) {
            for (String metric : systemManager.getMetricsForCategory(category)) {
                metrics.add(new Metric(metric, true));
            }
        }
        // Old and new values differ so the event is never dropped as a no-change.
        propertySupport.firePropertyChange("metrics", true, false);
    }

    /**
     * Return a copy of the metrics in sorted order
     *
     * @return {@link List}<{@link Metric}> main metric list
     */
    public List<Metric> getSortedCopyOfMetrics () {
        // Make a copy of the metrics
        List<Metric> copy = new ArrayList<Metric>();
        for (Metric metric : metrics) {
            // New objects, so checkboxes bound to the copy never change the live list.
            copy.add(new Metric(metric.getName(), metric.isEnabled()));
        }

        // Sort it by name
        Collections.sort(copy,
                new Comparator<Metric>() {
                    @Override
                    public int compare (Metric m1, Metric m2) {
                        // Plain String order is case-sensitive, e.g. "Zeta" sorts before "alpha".
                        return m1.getName().compareTo(m2.getName());
                    }
                }
        );
        return copy;
    }

    /**
     * Returns the column names including the first column
     *
     * @return one dimensional array of names
     */
    public Object[] getColumnNames () {
        Vector<String> columnNames = new Vector<String>();
        // Index 0 is the tree column, so enabled metric i lands at index i + 1.
        columnNames.add("Avalon MM");
        for (Metric metric : metrics) {
            if (metric.isEnabled()) {
                columnNames.add(metric.getName());
            }
        }

        return columnNames.toArray();
    }

    /**
     * Returns the count
     *
     * @return number of metrics enabled
     */
    public int getEnableMetricCount () {
        int count = 0;
        for (Metric metric : metrics) {
            if (metric.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the metric name at a position
     *
     * @param index position index
     * @return metric
     */
    String getEnabledMetric (int index) {
        // The index counts enabled metrics only, in list order. With flags [on, off, on], index 1
        // gives the third metric. Null is returned when no enabled metric has that position.
        int count = 0;
        for (Metric metric : metrics) {
            if (metric.isEnabled()) {
                if (count == index) {
                    return metric.getName();
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Returns the names of all enabled metrics
     *
     * @return list of enabled metric names
     */
    public List<String> getEnabledMetrics () {
        List<String> enabledMetrics = new ArrayList<String>();
        for (Metric metric : metrics) {
            if (metric.isEnabled()) {
                enabledMetrics.add(metric.getName());
            }
        }
        return enabledMetrics;
    }


    public static MetricManager getMetricManager () {
        if (metricManager == null) {
            metricManager = new MetricManager();
        }
        return metricManager;
    }

    /**
     * Set the metric list, replaces current list
     *
     * @param metricList new metrics
     */
    void setMetrics (java.util.List<Metric> metricList) {
        // Stores the caller's Metric objects themselves, not copies.
        this.metrics.clear();
        for (Metric metric : metricList) {
            this.metrics.add(metric);
        }
        propertySupport.firePropertyChange("metrics", true, false);
    }

    /**
     * Validates the selection
     *
     * @param metricList metrics to check
     * @return true if at least one metric is enabled
     */
    private static boolean isValid (List<Metric> metricList) {
        for (Metric metric : metricList) {
            if (metric.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show the modal dialog box, user picks metrics
     *
     * @param parent owner of dialog
     */
    public static void showMetricSelectionDialog (Component parent) {
        // Requires getMetricManager to have run first; before that metricManager is null.
        List<Metric> metricList = metricManager.getSortedCopyOfMetrics();
        JPanel panel = new JPanel(new MigLayout());
        for (Metric metric : metricList) {
            panel.add(metric.getCheckBox(), "wrap");
        }

        boolean done = false;
        // The same panel is shown again after an invalid OK, so ticks made so far are kept. Only a
        // valid OK or a cancel ends the loop.
        while (!done) {
            if (JOptionPane.showConfirmDialog(parent, panel, "Select Metrics", JOptionPane.OK_CANCEL_OPTION)
                    == JOptionPane.OK_OPTION) {
                // An empty list is rejected too, so OK can never close with no metrics.
                if (isValid(metricList)) {
                    // set the metric
                    metricManager.setMetrics(metricList);
                    done = true;
                } else {
                    JOptionPane.showMessageDialog(parent, "Please select at least one metric", "Select Metrics", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // user hit cancel
                done = true;
            }
        }
    }
}
