/*
 * Creates the common JFreeChart theme used by the chart widgets: a transparent chart background, a
 * white plot with gray gridlines, a fixed palette for series colors and, when the look and feel
 * provides one, its panel font. Each call builds a new theme, which callers apply to their chart
 * once.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.chart.ChartColor;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.DefaultDrawingSupplier;

public class ChartThremeFactory {

  static StandardChartTheme createTheme() {
    StandardChartTheme theme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
    // Alpha 0 makes the chart background fully transparent, so the surrounding panel shows
    // through.
    theme.setChartBackgroundPaint(new Color(0, 0, 0, 0));
    theme.setPlotBackgroundPaint(Color.WHITE);
    theme.setRangeGridlinePaint(Color.GRAY);
    theme.setDomainGridlinePaint(Color.GRAY);
    theme.setLegendItemPaint(Color.BLACK);
    // Arguments in order are series paints, outline paint, series stroke, outline stroke and
    // shapes; series take colors from the palette in order and start over at its first entry once
    // all are used.
    DefaultDrawingSupplier drawingSupplier = new DefaultDrawingSupplier(
        createDefaultPaintArray(),
        new Paint[] { new Color(0, 0, 200) },
        new Stroke[] { new BasicStroke(1.0f) },
        new Stroke[] { new BasicStroke(1.0f) },
        DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE
    );
    theme.setDrawingSupplier(drawingSupplier);

    // Only the regular, large and extra-large fonts are replaced; the small font keeps the
    // JFreeChart default, and a null look-and-feel font leaves all of them unchanged.
    Font systemFont = Dial.getSystemFont();
    if (systemFont != null) {
      theme.setRegularFont(systemFont);
      theme.setExtraLargeFont(systemFont);
      theme.setLargeFont(systemFont);
    }
    return theme;
  }

  /**
   * Palette of 34 paints, running from dark through mid and very dark to light and very light
   * shades, so neighbouring series get clearly different colors.
   */
  static Paint[] createDefaultPaintArray() {
    return new Paint[] {
        ChartColor.DARK_BLUE,
        ChartColor.DARK_RED,
        ChartColor.DARK_GREEN,
        ChartColor.DARK_MAGENTA,
        ChartColor.DARK_CYAN,
        ChartColor.DARK_YELLOW,
        Color.gray,
        new Color(85, 85, 255), // BLUE
        new Color(255, 85, 85), // RED
        new Color(85, 255, 85), // GREEN
        new Color(255, 255, 85), // YELLOW
        new Color(255, 85, 255), // MAGENTA
        new Color(85, 255, 255), // CYAN
        Color.pink,
        Color.darkGray,
        ChartColor.VERY_DARK_BLUE,
        ChartColor.VERY_DARK_RED,
        ChartColor.VERY_DARK_GREEN,
        ChartColor.VERY_DARK_YELLOW,
        ChartColor.VERY_DARK_MAGENTA,
        ChartColor.VERY_DARK_CYAN,
        Color.lightGray,
        ChartColor.LIGHT_BLUE,
        ChartColor.LIGHT_RED,
        ChartColor.LIGHT_GREEN,
        ChartColor.LIGHT_YELLOW,
        ChartColor.LIGHT_MAGENTA, ChartColor.LIGHT_CYAN,
        ChartColor.VERY_LIGHT_BLUE,
        ChartColor.VERY_LIGHT_RED,
        ChartColor.VERY_LIGHT_GREEN,
        ChartColor.VERY_LIGHT_YELLOW,
        ChartColor.VERY_LIGHT_MAGENTA,
        ChartColor.VERY_LIGHT_CYAN,
    };
  }

}
