/*
 * Supplies a combo box with the consecutive integers firstIndex through lastIndex, optionally
 * preceded by one extra text entry at position 0. Elements are computed from the bounds instead of
 * being stored. The selection is held separately and may be any object.
 */
package com.torrazo.systemconsole.transceivers.internal;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class IndexComboBoxModel extends AbstractListModel implements ComboBoxModel
{
	final Object firstItem;
	final int firstIndex;
	final int lastIndex;

	/**
	 * Every constructor chains to the four-argument one, which replaces this initial value with
	 * the text entry or with firstIndex.
	 */
	Object selectedItem = 0;

	public IndexComboBoxModel(int lastIndex)
	{
		this(null, 0, lastIndex);
	}

	public IndexComboBoxModel(int firstIndex, int lastIndex)
	{
		this(null, firstIndex, lastIndex);
	}

	public IndexComboBoxModel(String firstItem, int lastIndex)
	{
		this(firstItem, 0, lastIndex);
	}

	public IndexComboBoxModel(String firstItem, int firstIndex, int lastIndex)
	{
		this.firstItem = firstItem;
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
		selectedItem = (firstItem == null) ? firstIndex : firstItem;
	}

	@Override
	public int getSize()
	{
		int count = lastIndex - firstIndex + 1;
		return (firstItem == null) ? count : (count + 1);
	}

	@Override
	public Object getElementAt(int index)
	{
		// Example: firstItem "All", firstIndex 1, lastIndex 3 gives size 4 and elements All, 1, 2,
		// 3; position 2 maps to 2 + 1 - 1 = 2.
		if (firstItem != null)
			return (index == 0) ? firstItem : (index + firstIndex - 1);
		else
			return (index + firstIndex);
	}

	@Override
	public void setSelectedItem(Object selectedItem)
	{
		this.selectedItem = selectedItem;
		// The -1, -1 range marks a selection change, not a change to the list.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem()
	{
		return selectedItem;
	}

}
