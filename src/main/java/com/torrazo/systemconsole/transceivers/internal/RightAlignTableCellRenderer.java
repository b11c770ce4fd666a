/*
 * Table cell renderer that right-aligns its text by default and shows rows the table model reports
 * as not removable in italics.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RightAlignTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Set to true to right align the cell text
     */
    public void setRightAligned(boolean isRightAligned) { this.isRightAligned = isRightAligned;  }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int vColIndex) {
        // need to override this routine to not just change foreground, but also font
        Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, vColIndex);
        // The table's model must implement ITableTooltipProvider; any other model fails this cast
        // when a cell is rendered.
        ITableTooltipProvider itablemodel = (ITableTooltipProvider)table.getModel();
        if(!itablemodel.isRemovable(row)) {
            ret.setFont(getFont().deriveFont(Font.ITALIC));
        }
        return ret;
    } // getTableCellRendererComponent

    @Override
    public String getText() {
        // Alignment is applied in getText through the shared helper, so after
        // setRightAligned(false) the plain text is returned instead.
        if(isRightAligned) {
            return Utility.getRightAlignText(this, super.getText());
        } else {
            return super.getText();
        }
    } // getText

    private boolean isRightAligned = true;
}
