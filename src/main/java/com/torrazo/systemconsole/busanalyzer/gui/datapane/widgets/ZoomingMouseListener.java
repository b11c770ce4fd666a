/*
 * Clicks inside the chart's data area step the sample-depth combo box: the left button selects a
 * smaller ESliceRange and the right button a larger one, when the current value allows it. A clone
 * of the domain axis is rescaled to approximate the new visible range. The data value under the
 * pointer before and after rescaling is compared, and NodeManager's slice offset is shifted by the
 * difference so the same data stays under the pointer. The chart's real axis is never changed
 * here; only the combo box selection and the NodeManager offset are.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import com.torrazo.systemconsole.busanalyzer.gui.datapane.ESliceRange;
import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComboBox;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

/**
 * Adds zooming via mouse buttons.
 *
 * <p>The left mouse button zooms in and the right mouse button zooms out.</p>
 *
 * <p>Features:
 * <ul>
 * <li>Zooming changes the profiler sample range.</li>
 * </ul>
 * </p>
 */
public class ZoomingMouseListener implements MouseListener {
    private final ChartPanel chartPanel;
    private final JComboBox sampleDepthComboBox;

    private Rectangle2D anchorArea;
    private ValueAxis anchorAxis;
    private RectangleEdge anchorDomainAxisEdge;

    public ZoomingMouseListener(ChartPanel chartPanel, JComboBox sampleDepthComboBox) {
        this.chartPanel = chartPanel;
        this.sampleDepthComboBox = sampleDepthComboBox;

        this.chartPanel.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Presses outside the plot's data area are ignored for every button.
        if (!chartPanel.getScreenDataArea().contains(e.getPoint())) {
            return;
        }

        ESliceRange value = (ESliceRange) sampleDepthComboBox.getModel().getSelectedItem();
        XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();

        anchorArea = chartPanel.getScreenDataArea();
        anchorDomainAxisEdge = plot.getDomainAxisEdge();

        try {
            // The axis is cloned so that setRange below changes only this private copy, which is
            // used purely for coordinate conversion.
            anchorAxis = (ValueAxis) plot.getDomainAxis().clone();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }

        // This is the value under the pointer on the unchanged axis.
        long oldXValue = getXValue(e.getPoint());
        Long newXValue = null;

        double eventRange = NodeManager.getNodeManager().getPicosecondsEventRange();
        double sliceRange = NodeManager.convertMillisecondsToPicoseconds(NodeManager.getNodeManager().getMillisecondsSliceRange());

        if (e.getButton() == MouseEvent.BUTTON1) {
            // Zoom in (left mouse button)
            if (value.canZoomIn()) {
                Range range = anchorAxis.getRange();

                // An offset of -1 means the view ends at the latest event, so the new range is
                // anchored there with half the slice width. Otherwise the lower bound is kept and
                // the length is halved; for example, 0 to 400 becomes 0 to 200.
                if (NodeManager.getNodeManager().getMillisecondsSliceOffset() == -1) {
                    anchorAxis.setRange(eventRange - sliceRange / 2, eventRange);
                } else {
                    anchorAxis.setRange(range.getLowerBound(), range.getUpperBound() - range.getLength() / 2);
                }

                sampleDepthComboBox.setSelectedItem(value.nextSmallerValue());
                newXValue = getXValue(e.getPoint());
            }
        } else if (e.getButton() == MouseEvent.BUTTON3) {
            // Zoom out (right mouse button)
            if (value.canZoomOut()) {
                Range range = anchorAxis.getRange();

                if (NodeManager.getNodeManager().getMillisecondsSliceOffset() == -1) {
                    // The length doubles the same way; for example, 0 to 400 becomes 0 to 800.
                    anchorAxis.setRange(eventRange - sliceRange * 2, eventRange);
                } else {
                    anchorAxis.setRange(range.getLowerBound(), range.getUpperBound() + range.getLength());
                }

                sampleDepthComboBox.setSelectedItem(value.nextLargerValue());
                newXValue = getXValue(e.getPoint());
            }
        }

        if (newXValue != null) {
            NodeManager nodeManager = NodeManager.getNodeManager();
            boolean isAtEnd = false;

            // Keep the mouse event over the same area of the chart.
            int offset = nodeManager.getMillisecondsSliceOffset();
            if (offset == -1) {
                // An offset of -1 is resolved to the start of the last full slice, so the pointer
                // shift can be added to a real number.
                offset = nodeManager.getMillisecondsEventRange() - nodeManager.getMillisecondsSliceRange();
                isAtEnd = true;
            }

            int maximum = nodeManager.getMillisecondsEventRange() - nodeManager.getMillisecondsSliceRange();
            // When the slice covers the whole event range, no offset fits, so the view returns to
            // end mode.
            if (maximum <= 0) {
                nodeManager.setMillisecondsSliceOffset(-1);
            } else {
                // For example, if the pointer value is 5000 ms before zooming in and 3000 ms
                // after, the offset grows by 2000 ms, moving that value back under the pointer.
                int newOffset = offset + NodeManager.convertPicosecondsToMilliseconds(oldXValue - newXValue);

                // Don't let the offset go below 1.
                if (newOffset > 0 && (!isAtEnd ||  newOffset < offset)) {
                    // In end mode the offset is set only when it moves earlier than the end
                    // position; otherwise the view stays pinned to the end.
                    nodeManager.setMillisecondsSliceOffset(newOffset);
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Convert a point into a chart value in the chart panel
     *
     * @param point the point
     */
    private long getXValue(Point point) {
        // This uses the data area and axis edge captured at the press, together with the possibly
        // rescaled cloned axis.
        return (long) anchorAxis.java2DToValue(point.getX(), anchorArea, anchorDomainAxisEdge);
    }
}
