package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollBar;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

/**
 * Adds scrolling via middle mouse dragging.
 *
 * When beginning the drag, the listener stores the relevant mouse location
 * and the profiler view location (not the scroll bar location).  Then, when the drag
 * occurs the delta between the beginning drag location (anchorXValue) and the current drag location is added to the
 * the anchor scrollBarValue.  This new value is then translated back into the coordinate system of the actual
 * scrollBarValue.  After that, it is set back on the scrollbar.
 *
 *  Features:
 *  - Pressing the middle mouse button anchors the location.
 *  - Dragging the middle mouse button removes the anchor location and adds the originally stored scrollbar offset (not
 *    the current, adjusted offset)
 *  - Releasing the middle mouse button removes the anchored location.
 */
public class ScrollingMouseListener implements MouseListener, MouseMotionListener {
    private final ChartPanel chartPanel;
    private final JScrollBar scrollBar;

    private boolean isPanning = false;
    private long anchorXValue;
    private int anchorScrollBarValue;

    private Rectangle2D anchorArea;
    private ValueAxis anchorAxis;
    private RectangleEdge anchorDomainAxisEdge;

    /**
     * Listens on the chart panel itself, so a middle-button drag anywhere on the panel scrolls.
     */
    public ScrollingMouseListener(ChartPanel chartPanel, JScrollBar scrollBar) {
        this.chartPanel = chartPanel;
        this.scrollBar = scrollBar;

        this.chartPanel.addMouseListener(this);
        this.chartPanel.addMouseMotionListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON2) {
            return;
        }

        XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();

        // The data area, axis edge and a cloned axis are captured at press time. Later changes to
        // the plot's live axis therefore don't move the anchor while the drag runs.
        anchorArea = chartPanel.getScreenDataArea();
        anchorDomainAxisEdge = plot.getDomainAxisEdge();

        try {
            anchorAxis = (ValueAxis) plot.getDomainAxis().clone();
        } catch (CloneNotSupportedException e1) {
            // If cloning fails, anchorAxis keeps its previous value, which is null on the first
            // press.
            e1.printStackTrace();
        }

        anchorXValue = getXValue(e.getPoint());
        anchorScrollBarValue = scrollBar.getValue();

        // Marks the drag as a run of adjustments that the scroll bar's listeners can see through
        // getValueIsAdjusting; release clears it.
        scrollBar.setValueIsAdjusting(true);
        isPanning = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Releasing any button ends panning.
        scrollBar.setValueIsAdjusting(false);
        isPanning = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!isPanning) {
            return;
        }

        long viewportXValue = getXValue(e.getPoint());
        // Dragging right gives a negative offset: an anchor of 5 ms and a current value of 7 ms
        // gives -2. The scroll bar value is treated as milliseconds.
        int scrollValueOffset = NodeManager.convertPicosecondsToMilliseconds(anchorXValue - viewportXValue);

        // The offset is always applied to the press-time value, so rounding does not build up
        // across drag events.
        scrollBar.setValue(anchorScrollBarValue + scrollValueOffset);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Convert a point into a chart value in the chart panel
     *
     * @param point the point
     */
    private long getXValue(Point point) {
        // Uses the press-time snapshot, so it is only meaningful after mousePressed has stored it.
        return (long) anchorAxis.java2DToValue(point.getX(), anchorArea, anchorDomainAxisEdge);
    }
}
