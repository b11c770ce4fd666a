/*
 * Y axis whose label is rendered as HTML by one JTextPane shared by all instances, right-aligned
 * in the strip left of the data area and centred vertically on the plot. A static flag, flipped by
 * toggle, switches every instance at once between the full label and a collapsed form holding only
 * the text after its last '|'. Layout measures the label with the same pane, so the reserved space
 * matches what is drawn.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;

import org.jfree.chart.axis.AxisState;
import org.jfree.ui.RectangleEdge;

public class MultilineNumberAxis extends AutoRangeNumberAxis {

  // Share the text pane and attribute set between all instances of this class.
  private static final JTextPane textPaneRenderer = createTextPaneRenderer();
  private static final AttributeSet rightAlignAttributeSet = createRightAlignAttributeSet();

  private static boolean isCollapsed = true;
  /**
   * For a label of Bus|Node|Reads this is <html><b>Reads; a label without '|' is kept as is.
   */
  private final String collapsedLabel;

  public MultilineNumberAxis(String label, ITraceDecoder.ITraceDecodeKey decodeKey) {
    super(label, decodeKey);

    int found = label.lastIndexOf('|');
    if (found != -1) {
      collapsedLabel = "<html><b>" + label.substring(found + 1);
    } else {
      collapsedLabel = label;
    }
  }

  @Override
  protected Rectangle2D getLabelEnclosure(Graphics2D g2, RectangleEdge edge) {
    // The superclass result is discarded; the enclosure is the pane's minimum size for the shown
    // text, or empty for a blank label.
    super.getLabelEnclosure(g2, edge);

    Rectangle2D result = new Rectangle2D.Double();
    String label = getLabel();
    if (label != null && !label.equals("")) {
      // Because the pane is shared, its font and text are set again before every measure or paint.
      textPaneRenderer.setFont(getLabelFont());

      if (isCollapsed) {
        label = collapsedLabel;
      }
      textPaneRenderer.setText(label);

      Dimension d = textPaneRenderer.getMinimumSize();
      result = new Rectangle2D.Double(0.0, 0.0, d.width, d.height);
    }

    return result;
  }

  protected AxisState drawLabel(String label, Graphics2D g2,
                                Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge,
                                AxisState state) {
    if (state == null) {
      throw new IllegalArgumentException("Null 'state' argument.");
    }
    if ((label == null) || label.equals("")) {
      return state;
    }

    textPaneRenderer.setFont(getLabelFont());

    if (isCollapsed) {
      label = collapsedLabel;
    }
    textPaneRenderer.setText(label);
    textPaneRenderer.setParagraphAttributes(rightAlignAttributeSet, true);
    textPaneRenderer.setSize((int) dataArea.getX(), (int) plotArea.getHeight());

    int labelY = (int) plotArea.getY();
    // Centres the pane on the plot: with the plot at y 20, 200 high and a pane 40 high, the offset
    // is 20 + (200 - 40) / 2 = 100.
    int labelOffset = labelY + ((int) plotArea.getHeight() - ((int) textPaneRenderer.getPreferredSize().getHeight())) / 2;

    g2.setColor((Color) getLabelPaint());
    // The strip is filled with the label paint, which is cast to Color and also used as the pane's
    // background.
    g2.fillRect(0, (int) plotArea.getY(), (int) dataArea.getX(), (int) plotArea.getHeight());
    g2.translate(0, labelOffset);
    textPaneRenderer.setBackground((Color) getLabelPaint());
    textPaneRenderer.paint(g2);
    g2.translate(0, -labelOffset);

    return state;
  }

  private static JTextPane createTextPaneRenderer() {
    JTextPane textPane = new JTextPane();
    textPane.setEditorKit(new HTMLEditorKit());    //sets some attributes to view more like label.
    textPane.setEditable(false);
    return textPane;
  }

  private static AttributeSet createRightAlignAttributeSet() {
    SimpleAttributeSet a = new SimpleAttributeSet();
    StyleConstants.setAlignment(a, StyleConstants.ALIGN_RIGHT);
    return a;
  }

  public static void toggle() {
    isCollapsed = !isCollapsed;
  }

  public static boolean isExpanded() {
    return !isCollapsed;
  }

}
