/*
 * Renders log list entries: the default renderer first sets colors, selection and plain text, then
 * each LogRecord gets its formatted text and the icon for its level.
 */
package com.torrazo.ui.components;

import com.torrazo.ui.app.base.BasicMessageIconProvider;

import java.awt.Component;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a LogRecord as its formatted text with the icon of its level.
 */
public class LogRecordListCellRenderer extends DefaultListCellRenderer {

    private final BasicMessageIconProvider icons;
    private final Formatter formatter;

    public LogRecordListCellRenderer(BasicMessageIconProvider icons, Formatter formatter) {
        this.icons = icons;
        this.formatter = formatter;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Runs first so selection colors and the focus border apply; values that are not
        // LogRecords keep whatever the default renderer set.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof LogRecord) {
            LogRecord record = (LogRecord) value;
            setText(formatter.format(record));
            setIcon(icons.getIcon(record.getLevel()));
        }
        return this;
    }
}
