/*
 * Value axis that either auto-ranges from the data with an upper bound of at least 100, or, when a
 * decode key gives a finite maximum, fixes the range at 0 to that maximum.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

public class AutoRangeNumberAxis extends NumberAxis {

  private final ITraceDecoder.ITraceDecodeKey decodeKey;

  public AutoRangeNumberAxis(String label, ITraceDecoder.ITraceDecodeKey decodeKey) {
    super(label);

    this.decodeKey = decodeKey;

    setAutoRange(true);
  }

  public AutoRangeNumberAxis(String label) {
    this(label, null);
  }

  public AutoRangeNumberAxis() {
    this(null, null);
  }

  protected void autoAdjustRange() {

    if (decodeKey == null || decodeKey.getMaxValue().equals(Long.MAX_VALUE)) {
      super.autoAdjustRange();

      // A small auto range such as 0 to 42 is replaced whole by 0 to 100, lower bound included.
      if (getRange().getUpperBound() < 100) {
        setRange(new Range(0.0, 100.0), false, false);
      }
    } else {
      double max = decodeKey.getMaxValue().doubleValue();
      setRange(new Range(0.0, max), false, false);
    }
  }
}
