/*
 * Draws hover read-outs on a combined chart whose subplots share one domain axis. Each mouse move
 * clears every marker and annotation, then draws either a cursor read-out for the pointer or, when
 * the pointer is outside the data area, the values at the right end of the visible domain. The
 * cursor read-out has a timestamp marker, each subplot's value nearest in x from the dataset at
 * AVERAGE_DATASET_INDEX, and a cross with a value label on the nearest point of the subplot under
 * the pointer. A 100 ms Swing timer runs while the pointer is inside and, once it finds the
 * pointer gone, switches to the end values and stops. Every pass also labels each subplot with its
 * range axis bounds.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class CombinedPlotMouseMotionListener implements MouseMotionListener {
  private final CombinedDomainXYPlot plot;
  /**
   * Polls while the pointer is over the data area, because no move event arrives once the pointer
   * leaves the panel; it is stopped on every move and restarted only when the pointer is inside.
   */
  private final Timer timer;
  private final ChartPanel chartPanel;

  private static final int ACTUAL_DATASET_INDEX = 0;
  private static final int AVERAGE_DATASET_INDEX = 1;
  /**
   * Formats seconds with three decimals and a trailing s, so 2.5 becomes 2.500s.
   */
  private static final DecimalFormat secondsDecimalFormat = new DecimalFormat("0.000s");
  /**
   * Size in pixels of the cross drawn on the nearest point, converted to data units on each axis
   * before drawing.
   */
  private static final double ELLIPSE_SIZE = 5.0;

  public CombinedPlotMouseMotionListener(ChartPanel chartPanel, CombinedDomainXYPlot plot) {
    this.plot = plot;
    this.chartPanel = chartPanel;

    timer = new Timer(100,
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Reads the live pointer position, so a pointer that has left the panel, giving a null
            // position, also counts as outside.
            if (!mouseInScreenDataArea()) {
              CombinedPlotMouseMotionListener.this.timer.stop();
              clearAllMarkers();
              addMarkersForEndValues();
            }
          }
        }
    );

  }

  private static boolean pointInArea(Point point, Rectangle2D rectangle) {
    // A null point, as returned when the pointer is outside the panel, is never inside.
    return point != null && rectangle.contains(point);
  }

  private boolean mouseInScreenDataArea() {
    Point point = chartPanel.getMousePosition();
    Rectangle2D dataArea = chartPanel.getScreenDataArea();
    return pointInArea(point, dataArea);
  }

  private void clearAllMarkers() {
    //clear domain markers
    plot.clearDomainMarkers();

    //clear annotations and domain markers from all subplots
    List subplots = plot.getSubplots();
    // Subplot markers and annotations hold the previous read-out, so they must go along with the
    // shared domain markers.
    for (Object subplot : subplots) {
      XYPlot xyPlot = (XYPlot) subplot;
      xyPlot.clearAnnotations();
      xyPlot.clearDomainMarkers();
    }
  }

  public void mouseDragged(MouseEvent e) {

  }

  public void mouseMoved(MouseEvent e) {
    // Every move rebuilds the read-out from scratch, so stale markers and labels never accumulate.
    timer.stop();
    clearAllMarkers();

    Point point = chartPanel.getMousePosition();
    Rectangle2D area = chartPanel.getScreenDataArea();

    if (pointInArea(point, area)) {
      addMarkersForMousePosition(point, area);
      timer.start();
    } else {
      addMarkersForEndValues();
    }
  }

  private void addMarkersForEndValues() {
    // The right end of the visible domain, so each subplot shows its last value inside the window.
    double x = getDomainMax(plot);

    //add marker and annotation to each sub-plot
    List subplots = plot.getSubplots();
    for (Object subplot : subplots) {
      XYPlot xyPlot = (XYPlot) subplot;

      // Null only when the series is empty, in which case the subplot still gets its min and max
      // labels.
      XYDataItem dataItem = getXYDataItemAtOrBefore(x, xyPlot);

      if (dataItem != null) {
        addMarkerAndAnnotation(dataItem, x, xyPlot);
      }

      addMinMaxAnnotations(xyPlot);
    }
  }

  private void addMinMaxAnnotations(XYPlot subplot) {
    //create/add annotation for min value
    String minLabel = " min";
    // Bounds are cast to int, so 99.9 shows as 99.
    minLabel += " = " + String.valueOf((int) subplot.getRangeAxis().getLowerBound());

    XYTextAnnotation minAnnotation = new XYTextAnnotation(
        minLabel,
        subplot.getDomainAxis().getLowerBound(),
        subplot.getRangeAxis().getLowerBound()
    );

    minAnnotation.setTextAnchor(TextAnchor.BOTTOM_LEFT);
    subplot.addAnnotation(minAnnotation);

    //create/add annotation for max value
    String maxLabel = " max";
    maxLabel += " = " + String.valueOf((int) subplot.getRangeAxis().getUpperBound());

    XYTextAnnotation maxAnnotation = new XYTextAnnotation(
        maxLabel,
        subplot.getDomainAxis().getLowerBound(),
        subplot.getRangeAxis().getUpperBound()
    );

    maxAnnotation.setTextAnchor(TextAnchor.TOP_LEFT);
    subplot.addAnnotation(maxAnnotation);
  }

  /**
   * The marker sits at the item's own x while the text sits at the x passed in, which both callers
   * set to the right end of the domain.
   */
  private static void addMarkerAndAnnotation(XYDataItem dataItem, double x, XYPlot plot) {
    plot.addDomainMarker(new ValueMarker(dataItem.getXValue()));
    addAnnotation(dataItem.getYValue(), x, plot);
  }

  private static void addAnnotation(double value, double x, XYPlot plot) {
    String label = "avg";
    label += " = " + String.valueOf((int) value) + " ";

    //create/add annotation
    XYTextAnnotation annotation = new XYTextAnnotation(label, x, getVerticalCenter(plot));
    // TOP_RIGHT puts the text's top-right corner at the point, so the label extends left and down
    // and stays inside the plot at its right edge.
    annotation.setTextAnchor(TextAnchor.TOP_RIGHT);
    annotation.setFont(annotation.getFont().deriveFont(Font.BOLD));
    plot.addAnnotation(annotation);
  }

  private static double getVerticalCenter(XYPlot plot) {
    Range range = plot.getRangeAxis().getRange();
    return (range.getLowerBound() + range.getUpperBound()) / 2.0;
  }

  /**
   * Reads series 0 of the dataset at AVERAGE_DATASET_INDEX and walks it from the end, returning
   * the first item found with x at or below the given x, or the first item when none qualifies;
   * null only for an empty series. With items at x 1, 3, 5, x 4 gives 3 and x 0 gives 1.
   */
  private static XYDataItem getXYDataItemAtOrBefore(double x, XYPlot plot) {
    XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(AVERAGE_DATASET_INDEX);
    XYSeries series = dataset.getSeries(ACTUAL_DATASET_INDEX);

    XYDataItem dataItem = null;

    //Find the highest entry at/below x
    int seriesItemCount = series.getItemCount();
    for (int i = seriesItemCount - 1; i >= 0; i--) {
      dataItem = series.getDataItem(i);
      if (dataItem.getXValue() <= x || i == 0) {
        break;
      }
    }

    return dataItem;
  }

  private static double getDomainMax(XYPlot plot) {
    ValueAxis domainAxis = plot.getDomainAxis();
    Range range = domainAxis.getRange();

    return range.getUpperBound();
  }

  private void addMarkersForMousePosition(final Point point, Rectangle2D area) {
    // Without subplots there is no band to pick below for the pointer.
    if (plot.getSubplots().size() == 0) {
      return;
    }

    final RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
    final RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
    // Converts the pointer's pixel x with the full data area, since all subplots share this domain
    // axis.
    final double xValue = plot.getDomainAxis().java2DToValue(point.getX(), area, domainAxisEdge);

    //add/create marker and annotation
    plot.addDomainMarker(
        new ValueMarker(xValue) {
          {
            //get parent container of the chart panel
            Container parent = chartPanel.getParent();

            //get point relative to parent container
            Point convertedPoint = SwingUtilities.convertPoint(parent, new Point(), chartPanel);

            //get vertical position of the top of the plot area
            int timestampHeight = convertedPoint.y;

            //create marker which displays current timestamp at top of marker
            setLabel(secondsDecimalFormat.format(xValue / 1e12));
            setLabelAnchor(RectangleAnchor.TOP);
            setLabelTextAnchor(TextAnchor.TOP_CENTER);
            setStroke(new BasicStroke(0f));
            // The top inset is the parent's origin y in chart panel coordinates, zero or negative
            // when the panel sits lower in its parent, which lifts the timestamp toward the
            // parent's top.
            setLabelOffset(new RectangleInsets(timestampHeight, 0, 0, 0));
          }
        }
    );

    // Average labels are placed at the right end of the domain, not at the pointer.
    double x = getDomainMax(plot);

    //create/add annotation for each subplot
    List subplots = plot.getSubplots();
    for (Object subplot : subplots) {
      XYPlot xyPlot = (XYPlot) subplot;

      // Closest in x only, from the dataset at AVERAGE_DATASET_INDEX, so every subplot reports a
      // value for the pointer's time.
      XYDataItem dataItem = getXYDataItemHorizontallyClosestTo(xValue, xyPlot, AVERAGE_DATASET_INDEX);

      if (dataItem != null) {
        addMarkerAndAnnotation(dataItem, x, xyPlot);
      }

      addMinMaxAnnotations(xyPlot);
    }

    //compute sub-plot area
    final Rectangle2D subplotArea = area;
    final double gap = plot.getGap();
    int plotCount = plot.getSubplots().size();
    // For a data area 299 pixels high, a gap of 10 and 3 subplots, plotHeight is (300 + 10) / 3 -
    // 10 = 93.33, so each subplot and its gap span 103.33 pixels.
    double plotHeight = ((area.getHeight() + 1) + gap) / plotCount - gap;

    //get subplot index for mouse y position
    int subplotIndex = Math.min((int) ((point.y - area.getY()) / (plotHeight + gap)), plotCount - 1);

    //get subplot for mouse y position and set subplot area range
    XYPlot subplot = (XYPlot) plot.getSubplots().get(subplotIndex);
    // With the numbers above and the data area at y 0, mouse y 150 gives index 150 / 103.33 = 1, a
    // band from 103.33 to 206.67. Both are measured from the data area's top.
    double top = area.getY() + subplotIndex * (plotHeight + gap);
    // The bottom includes the gap after the subplot, so the bands cover the data area without
    // holes.
    double bottom = area.getY() + (subplotIndex + 1) * (plotHeight + gap);
    // subplotArea is the same rectangle as area, so this narrows area too while keeping its x and
    // width, which the domain conversions below use.
    subplotArea.setRect(subplotArea.getX(), top, subplotArea.getWidth(),
        bottom - top);

    //get closest data item from actual dataset
    XYDataItem dataItem = getXYDataItemClosestDistanceTo(
        point, area, subplotArea, subplot, ACTUAL_DATASET_INDEX, plot.getDomainAxis(), domainAxisEdge, subplot.getRangeAxis(), rangeAxisEdge
    );
    // Null only when the subplot's series at ACTUAL_DATASET_INDEX is empty, leaving just the
    // labels drawn above.
    if (dataItem == null) {
      return;
    }

    //get dimensions of the mark to be drawn around data point
    double ellipseXInJava2D = plot.getDomainAxis().valueToJava2D(0, area, domainAxisEdge);
    // The value ELLIPSE_SIZE pixels right of where 0 maps, which is ELLIPSE_SIZE pixels expressed
    // in domain units.
    double ellipseWidth =
        plot.getDomainAxis().java2DToValue(ellipseXInJava2D + ELLIPSE_SIZE, area, domainAxisEdge);

    double ellipseYInJava2D = subplot.getRangeAxis().valueToJava2D(0, subplotArea, rangeAxisEdge);
    // Java2D y grows downward, so moving ELLIPSE_SIZE pixels down gives a negative value, and
    // negating it yields a positive height.
    double ellipseHeight =
        -subplot.getRangeAxis().java2DToValue(ellipseYInJava2D + ELLIPSE_SIZE, subplotArea, rangeAxisEdge);

    //create/add cross annotation at data point
    XYLineAnnotation lineAnnotation = new XYLineAnnotation(
        dataItem.getXValue() - ellipseWidth / 2,
        dataItem.getYValue(),
        dataItem.getXValue() + ellipseWidth / 2,
        dataItem.getYValue()
    );
    // Horizontal bar of the cross through the data point.
    subplot.addAnnotation(lineAnnotation);

    XYLineAnnotation lineAnnotation2 = new XYLineAnnotation(
        dataItem.getXValue(),
        dataItem.getYValue() + ellipseHeight / 2,
        dataItem.getXValue(),
        dataItem.getYValue() - ellipseHeight / 2
    );
    // Vertical bar of the cross through the data point.
    subplot.addAnnotation(lineAnnotation2);

    double yValue = dataItem.getYValue();
    double y = subplot.getRangeAxis().valueToJava2D(yValue, subplotArea, rangeAxisEdge);
    // Pixel y of zero, the bottom of the subplot band, while max is the pixel y of the axis's
    // upper bound, its top.
    double min = subplot.getRangeAxis().valueToJava2D(0, subplotArea, rangeAxisEdge);
    double max = subplot.getRangeAxis().valueToJava2D(subplot.getRangeAxis().getUpperBound(), subplotArea, rangeAxisEdge);

    // A point within 10 pixels of the top moves its label 10 pixels down, and one within 10 pixels
    // of zero moves it 10 pixels up, keeping the text inside the band.
    if (y < max + 10) {
      y = y + 10;
    } else if (y > min - 10) {
      y = y - 10;
    }

    // Back to a data value, since annotations are placed in data coordinates.
    yValue = subplot.getRangeAxis().java2DToValue(y, subplotArea, rangeAxisEdge);

    //create/add annotation with value of closest data item dataItem
    String label = " val";
    // The label shows the unshifted value, cast to int.
    label += " = " + String.valueOf((int) dataItem.getYValue()) + " ";
    XYTextAnnotation textAnnotation = new XYTextAnnotation(
        label, dataItem.getXValue() + ellipseWidth / 2, yValue
    );
    // CENTER_LEFT starts the text just right of the cross.
    textAnnotation.setTextAnchor(TextAnchor.CENTER_LEFT);
    subplot.addAnnotation(textAnnotation);
  }

  /**
   * Walks back to the last item with x strictly below xValue and pairs it with the item after it,
   * or with itself at the end; ties go to the later item. With items at 1, 3, 5 and xValue 3.5,
   * the pair is 3 and 5 and 3 wins by 0.5 to 1.5; an empty series gives null.
   */
  private static XYDataItem getXYDataItemHorizontallyClosestTo(double xValue, XYPlot plot, int datasetIndex) {
    XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(datasetIndex);
    XYSeries series = dataset.getSeries(ACTUAL_DATASET_INDEX);

    XYDataItem previousDataItem = null;
    XYDataItem nextDataItem = null;

    int seriesItemCount = series.getItemCount();

    //Find the two dataItems that x lies between
    for (int i = seriesItemCount - 1; i >= 0; i--) {
      previousDataItem = series.getDataItem(i);
      if (previousDataItem.getXValue() < xValue || i == 0) {
        nextDataItem = (i == seriesItemCount - 1) ? previousDataItem : series.getDataItem(i + 1);
        break;
      }
    }

    XYDataItem closestDataItem;

    //Find the closest of the two items that x lies between
    if (previousDataItem != null
        && xValue - previousDataItem.getXValue() < nextDataItem.getXValue() - xValue
        ) {
      closestDataItem = previousDataItem;
    } else {
      closestDataItem = nextDataItem;
    }

    return closestDataItem;
  }

  /**
   * Measures straight-line pixel distance from the pointer to each item, placing x in the full
   * data area and y in the subplot's band; ties keep the earlier item and an empty series gives
   * null.
   */
  private static XYDataItem getXYDataItemClosestDistanceTo(Point point, Rectangle2D area,
                                                           Rectangle2D subplotArea,
                                                           XYPlot plot, int datasetIndex,
                                                           ValueAxis domainAxis,
                                                           RectangleEdge domainAxisEdge,
                                                           ValueAxis rangeAxis,
                                                           RectangleEdge rangeAxisEdge) {
    final double originXValue = point.x;
    final double originYValue = point.y;

    XYSeriesCollection dataset = (XYSeriesCollection) plot.getDataset(datasetIndex);
    XYSeries series = dataset.getSeries(ACTUAL_DATASET_INDEX);

    XYDataItem closestDataItem = null;
    double closestDistance = Double.MAX_VALUE;

    int seriesItemCount = series.getItemCount();

    //Find the closest data item
    for (int i = 0; i < seriesItemCount; i++) {
      XYDataItem dataItem = series.getDataItem(i);

      //find the xy values of dataItem relative to area and subplotArea
      double xValue = domainAxis.valueToJava2D(dataItem.getXValue(), area, domainAxisEdge);
      double yValue = rangeAxis.valueToJava2D(dataItem.getYValue(), subplotArea, rangeAxisEdge);

      //calculate distance to point
      double distance = Point.distance(originXValue, originYValue, xValue, yValue);
      if (distance < closestDistance) {
        closestDistance = distance;
        closestDataItem = dataItem;
      }
    }

    return closestDataItem;
  }
}
