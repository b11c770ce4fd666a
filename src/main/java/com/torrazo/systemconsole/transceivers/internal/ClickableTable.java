/*
 * Table that stretches to its viewport's height when its preferred height is smaller.
 */
package com.torrazo.systemconsole.transceivers.internal;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class ClickableTable extends JTable {
	ClickableTable(TableModel m) {
		super(m);
	}
	
	@Override
    public boolean getScrollableTracksViewportHeight() {
        return getPreferredSize().height < getParent().getHeight();
    }
}
