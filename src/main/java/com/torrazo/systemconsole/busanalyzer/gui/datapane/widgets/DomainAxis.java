/*
 * Domain axis over a picosecond timeline whose visible window comes from the shared NodeManager
 * slice settings rather than from the data. It hides its tick marks and line, uses picosecond tick
 * units, and claims no plot space.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.Plot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

public class DomainAxis extends NumberAxis {

  private static final TickUnits tickUnits = PicosecondsTickUnit.makeTickUnits();

  public DomainAxis() {

    setAutoRangeIncludesZero(false);

    setAutoRange(true);
    setLowerMargin(0);
    setUpperMargin(0);
    setTickMarksVisible(false);
    setAxisLineVisible(false);

    setStandardTickUnits(tickUnits);
  }

  protected void autoAdjustRange() {
    NodeManager nodeManager = NodeManager.getNodeManager();
    int offset = nodeManager.getMillisecondsSliceOffset();
    long range = NodeManager.convertMillisecondsToPicoseconds(nodeManager.getMillisecondsSliceRange());

    long upper, lower;

    //If infinite offset selected, set range to last slice of data
    if (offset == -1) {

      // An offset of -1 follows the newest data: with an event range of 5,000 ps and a slice of
      // 2,000 ps the window is 3,000 to 5,000, and with an event range of 1,500 it becomes 0 to
      // 2,000.
      upper = nodeManager.getPicosecondsEventRange();
      lower = upper - range;

      if (lower < 0) {
        lower = 0;
        upper = range;
      }

    } else {
      lower = NodeManager.convertMillisecondsToPicoseconds(offset);
      upper = lower + range;
    }

    setRange(new Range(lower, upper), false, false);
  }

  /**
   * Reserves no space for this axis.
   */
  @Override
  public AxisSpace reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea, RectangleEdge edge, AxisSpace space) {
    return new AxisSpace();
  }

}
