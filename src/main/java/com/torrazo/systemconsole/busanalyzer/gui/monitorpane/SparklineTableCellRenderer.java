/*
 * Renders a table cell with its usual text and then draws a small line of a metric's history over
 * it. getTableCellRendererComponent chooses the series from the tree node in column 0 and stores
 * it in history, and paintComponent then scales that series to the cell. The two methods share the
 * history field, so painting uses whichever series was chosen last.
 */
package com.torrazo.systemconsole.busanalyzer.gui.monitorpane;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.CheckableNode;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.ESeriesType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.data.xy.XYSeries;

/**
 * Shows a metric's latest value over a small line of its history (the node's actual series of
 * that metric).
 */
class SparklineTableCellRenderer extends DefaultTableCellRenderer {

    private XYSeries history;

    @Override
    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // This renderer object is reused for every cell. Clearing history stops a row without a
        // CheckableNode from showing the previous cell's line.
        history = null;
        Object treeNode = table.getValueAt(row, 0);
        if (treeNode instanceof DefaultMutableTreeNode
                && ((DefaultMutableTreeNode) treeNode).getUserObject() instanceof CheckableNode) {
            CheckableNode node = (CheckableNode) ((DefaultMutableTreeNode) treeNode).getUserObject();
            // The series key joins the column name with ESeriesType.ACTUAL. The node's own name is
            // passed as the second argument.
            history = node.getHistory(table.getColumnName(column) + ESeriesType.ACTUAL, node.getName());
        }
        return this;
    }

    @Override
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);
        XYSeries series = history;
        // At least two points are needed to draw a segment, so a series with zero or one item
        // shows only the text.
        if (series == null || series.getItemCount() < 2) {
            return;
        }
        double minX = series.getMinX(), maxX = series.getMaxX();
        double minY = series.getMinY(), maxY = series.getMaxY();
        // The sizes are reduced so that the largest values still fall inside the cell. The y
        // values are later subtracted from h, so larger values are drawn higher.
        int w = getWidth() - 1, h = getHeight() - 2;
        g.setColor(Color.BLUE);
        for (int i = 1; i < series.getItemCount(); i++) {
            g.drawLine(scale(series.getX(i - 1).doubleValue(), minX, maxX, w),
                    h - scale(series.getY(i - 1).doubleValue(), minY, maxY, h),
                    scale(series.getX(i).doubleValue(), minX, maxX, w),
                    h - scale(series.getY(i).doubleValue(), minY, maxY, h));
        }
    }

    private static int scale (double v, double min, double max, int size) {
        // Maps v linearly from [min, max] onto [0, size]: v = 5, min = 0, max = 10, size = 100
        // gives 50. When every value is equal, max equals min, and the result is size / 2, which
        // draws a flat line through the middle instead of dividing by zero.
        return max > min ? (int) ((v - min) / (max - min) * size) : size / 2;
    }
}
