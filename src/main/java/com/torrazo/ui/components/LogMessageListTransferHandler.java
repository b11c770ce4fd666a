/*
 * Supports copying from a log list only: createTransferable joins the selected entries into one
 * string, formatting LogRecords and using String.valueOf for other values.
 */
package com.torrazo.ui.components;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Copies the selected LogRecords of a list as text made by the formatter.
 */
public class LogMessageListTransferHandler extends TransferHandler {

    private final Formatter formatter;

    public LogMessageListTransferHandler(Formatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        StringBuilder text = new StringBuilder();
        // Entries are joined with no separator, so any line breaks come from the formatter's
        // output; an empty selection gives an empty string.
        for (Object o : ((JList) c).getSelectedValues()) {
            text.append(o instanceof LogRecord ? formatter.format((LogRecord) o) : String.valueOf(o));
        }
        return new StringSelection(text.toString());
    }
}
