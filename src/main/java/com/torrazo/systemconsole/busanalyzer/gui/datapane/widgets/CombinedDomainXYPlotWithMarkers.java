/*
 * Draws the plot through CombinedDomainXYPlot first, then paints its own foreground domain markers
 * on top with a private renderer. The markers span the data area held in the rendering info rather
 * than the area of each subplot.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.ui.Layer;

/**
 * A combined domain plot that also draws its own domain markers across the data area of all its
 * subplots.
 */
public class CombinedDomainXYPlotWithMarkers extends CombinedDomainXYPlot {

    /**
     * This renderer is used only for its drawDomainMarker method; no dataset is ever given to it.
     */
    private final XYLineAndShapeRenderer markerRenderer = new XYLineAndShapeRenderer();

    public CombinedDomainXYPlotWithMarkers(ValueAxis domainAxis) {
        super(domainAxis);
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
            PlotRenderingInfo info) {
        // super.draw runs first so that the markers are painted over the subplots instead of under
        // them.
        super.draw(g2, area, anchor, parentState, info);
        Collection<?> markers = getDomainMarkers(Layer.FOREGROUND);
        // Without rendering info there is no data area to draw into, so the markers are skipped.
        // Only FOREGROUND markers are drawn here.
        if (info == null || markers == null) {
            return;
        }
        for (Object marker : markers) {
            markerRenderer.drawDomainMarker(g2, this, getDomainAxis(), (Marker) marker, info.getDataArea());
        }
    }
}
