/*
 * Combo box whose renderer shows each item right-aligned. When an item is wider than the box, the
 * renderer cuts characters from its start and prefixes "..." so the end of the text stays visible.
 * The tooltip shows the same right-aligned text.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class RightAlignComboBox extends ToolTipComboBox {

    public RightAlignComboBox() {
        super();

        setRenderer(new DefaultListCellRenderer() {
            public String getText() {
                return Utility.getRightAlignText(this, super.getText());
            }

            @Override
            public Component getListCellRendererComponent(JList list, Object value,int index, boolean isSelected, boolean cellHasFocus) {
                // The usable width is the box width less 2, and less the icon width plus 4 when
                // the label has an icon.
                int width = RightAlignComboBox.this.getWidth()-2;
                JLabel label=(JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Items are expected to be Strings; no item shows as empty text.
                String text = (value == null) ? "" : (String)value;

                if (label.getIcon()!=null) width -= label.getIcon().getIconWidth()+4;

                // Without a graphics context there are no font metrics, and the text is shown
                // uncut.
                Graphics graphics = label.getGraphics(); // create a graphics context in order to get the font metrics
                if(graphics != null) {
                    FontMetrics font_metrics = graphics.getFontMetrics();
                    if(font_metrics.stringWidth(text) > width) {
                        String truncated_text = "";
                        // Each pass drops one more leading character. For a text of length n, the
                        // last try keeps only the final character and is used even if it still
                        // does not fit. A one-character text that is too wide becomes empty,
                        // because the loop never runs.
                        for(int i = 1; i < text.length(); ++i) {
                            truncated_text = "..." + text.substring(i);
                            if(font_metrics.stringWidth(truncated_text) <= width) { // stop after the first truncated text that matches
                                break;
                            }
                        }
                        text = truncated_text;
                    }
                }
                label.setText(text);
                return label;
            }

            @Override
            public String getToolTipText(MouseEvent evt) {
                return this.getText();
            }

        });

    }
}
