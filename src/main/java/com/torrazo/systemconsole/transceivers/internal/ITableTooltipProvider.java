/*
 * Per-cell callbacks for a table: whether a row can be removed, a cell's tooltip text and its
 * colour.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Color;

public interface ITableTooltipProvider {
	public boolean isRemovable(int currentRowIndex);
	public String getTooltip(int currentRowIndex, int columnIndex);	
	/**
	 * Unlike the other two callbacks, the colour lookup may throw.
	 */
	public Color getCellColor(int currentRowIndex, int columnIndex) throws Exception;
}
