/*
 * Shared base for charts backed by a DefaultCategoryDataset: subclasses must assign chart in their
 * constructors, after which the title, axis-label and range accessors read and write that chart's
 * CategoryPlot. Values come in as string lists, are parsed to doubles and are stored by row and
 * column key, and can be read back per key. Malformed specs throw a RuntimeException with a
 * localized message.
 */
package com.torrazo.ui.dashboard.widgets;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.Range;
import org.jfree.data.category.DefaultCategoryDataset;

public abstract class CategoryDatasetBasedChartWidget extends Widget {

  /**
   * Row key used when a spec names only a column, so simple charts keep every value in a single
   * series.
   */
  static private final String ROW_KEY_DEFAULT = "";

  protected DefaultCategoryDataset dataset = new DefaultCategoryDataset();
  protected JFreeChart chart;
  /**
   * Last spec passed to setItemValue, returned unchanged by getItemValue(); it is stored before
   * the size check, so a rejected spec is still kept.
   */
  private List<String> valueSpec;

  /**
   * chart stays null here; every accessor below dereferences it, so they only work after a
   * subclass constructor has built it.
   */
  CategoryDatasetBasedChartWidget() {
  }

  public void setTitle(String title) {
    chart.setTitle(title);
  }

  public String getTitle() {
    return chart.getTitle().getText();
  }

  public void setLabelX(String label) {
    ((CategoryPlot) chart.getPlot()).getDomainAxis().setLabel(label);
  }

  public String getLabelX() {
    return ((CategoryPlot) chart.getPlot()).getDomainAxis().getLabel();
  }

  public void setLabelY(String label) {
    ((CategoryPlot) chart.getPlot()).getRangeAxis().setLabel(label);
  }

  public String getLabelY() {
    return ((CategoryPlot) chart.getPlot()).getRangeAxis().getLabel();
  }

  public void setRange(List<String> range) {
    genericSetRange(chart.getCategoryPlot().getRangeAxis(), range);
  }

  /**
   * An empty list turns on auto range; two strings give a fixed range, swapped if reversed, so
   * ["10", "2"] becomes 2..10; any other size throws. Non-numeric entries throw
   * NumberFormatException from parseDouble.
   */
  static void genericSetRange(ValueAxis valueAxis, List<String> range) {
    if (range.size() == 0) {
      valueAxis.setAutoRange(true);
    } else if (range.size() == 2) {
      valueAxis.setAutoRange(false);
      double low = Double.parseDouble(range.get(0));
      double high = Double.parseDouble(range.get(1));
      if (low > high) {
        double tmp = low;
        low = high;
        high = tmp;
      }
      valueAxis.setRange(new Range(low, high));
    } else {
      throw new RuntimeException(Messages.getString("CategoryDatasetBasedChartWidget.INVALID_ITEM_VALUE")); //$NON-NLS-1$
    }
  }

  public List<String> getRange() {
    return genericGetRange(chart.getCategoryPlot().getRangeAxis());
  }

  /**
   * Reports the axis's current bounds, including bounds that auto range has computed, so the list
   * always has two entries even after an empty setRange.
   */
  static List<String> genericGetRange(ValueAxis valueAxis) {
    List<String> ret = new ArrayList<String>();

    Range range = valueAxis.getRange();
    ret.add(Double.toString(range.getLowerBound()));
    ret.add(Double.toString(range.getUpperBound()));
    return ret;
  }

  /**
   * Accepts [column, value] or [column, row, value]; for example ["Jan", "5"] stores 5.0 at row ""
   * and column "Jan", and setting the same keys again replaces the value.
   */
  public void setItemValue(List<String> valueSpec) {
    this.valueSpec = valueSpec;
    if (valueSpec.size() == 2) {
      String columnKey = valueSpec.get(0);
      String rowKey = ROW_KEY_DEFAULT;
      double value = Double.parseDouble(valueSpec.get(1));
      dataset.setValue(value, rowKey, columnKey);
    } else if (valueSpec.size() == 3) {
      String columnKey = valueSpec.get(0);
      String rowKey = valueSpec.get(1);
      double value = Double.parseDouble(valueSpec.get(2));
      dataset.setValue(value, rowKey, columnKey);
    } else {
      throw new RuntimeException(Messages.getString("CategoryDatasetBasedChartWidget.INVALID_ITEM_VALUE")); //$NON-NLS-1$
    }
  }

  public List<String> getItemValue() {
    return valueSpec;
  }

  /**
   * The lookup spec is the value spec without its value: [column] or [column, row]. The result is
   * the stored number as a string, or null when the dataset holds null there.
   */
  String getItemValue(List<String> valueSpec) {
    Number value;
    if (valueSpec.size() == 1) {
      String columnKey = valueSpec.get(0);
      String rowKey = ROW_KEY_DEFAULT;
      value = dataset.getValue(rowKey, columnKey);
    } else if (valueSpec.size() == 2) {
      String columnKey = valueSpec.get(0);
      String rowKey = valueSpec.get(1);
      value = dataset.getValue(rowKey, columnKey);
    } else {
      throw new RuntimeException(Messages.getString("CategoryDatasetBasedChartWidget.INVALID_ITEM_VALUE")); //$NON-NLS-1$
    }
    return value == null ? null : value.toString();
  }

}
