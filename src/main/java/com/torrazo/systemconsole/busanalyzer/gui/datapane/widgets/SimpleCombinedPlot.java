package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleInsets;

/**
 * A combined plot containing multiple, simple plots.
 */
public class SimpleCombinedPlot extends CombinedDomainXYPlotWithMarkers {

    public SimpleCombinedPlot(ValueAxis domainAxis) {
        super(domainAxis);
    }

    @Override
    public void add(XYPlot subplot) {

        // Every subplot's range axis must be a NumberAxis, or this cast throws.
        NumberAxis rangeAxis = (NumberAxis) subplot.getRangeAxis();

        // Show no y-axis ticks.
        NumberTickUnit zeroSizeTick = new NumberTickUnit(0);
        rangeAxis.setTickUnit(zeroSizeTick);

        // Rotate label 90-degrees.
        rangeAxis.setLabelAngle(Math.PI / 2);

        // Remove padding between top/bottom range-axis and domain axis.
        subplot.setInsets(new RectangleInsets(-1, -1, 0, 0));

        // Hide all gridlines.
        subplot.setDomainGridlinesVisible(false);
        subplot.setRangeGridlinesVisible(false);

        // Every subplot added this way gets the styling above before it joins the combined plot.
        super.add(subplot);
    }
}
