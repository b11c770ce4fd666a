package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * <ul>
 * <li>Disables/enables {@code intervalComboBox} based on the state of min &
 * max, e.g., if only 1 option is available, {@code intervalComboBox} is
 * disabled.</li>
 * <li>If the current interval selection is larger than the largest interval
 * allowed by min/max, the selection is updated to that largest interval.</li>
 * <li>If {@code minComboBox}'s current selection is greater than or equal to
 * {@code maxComboBox}'s, {@code intervalComboBox} will display N/A.</li>
 * </ul>
 */
public class IntervalComboBoxUpdater implements PropertyChangeListener,
		ItemListener
{

	/**
	 * Single shared model shown whenever min is not below max.
	 */
	private static final ComboBoxModel NA_COMBO_BOX_MODEL = new DefaultComboBoxModel(
			new Object[] { TransceiverStrings.NA });
	private final JComboBox minComboBox;
	private final JComboBox maxComboBox;
	private final JComboBox intervalComboBox;
	private boolean isEnabledProperty = true;
	private boolean isEnabledState = true;

	IntervalComboBoxUpdater(JComboBox minComboBox, JComboBox maxComboBox,
			JComboBox intervalComboBox)
	{
		this.minComboBox = minComboBox;
		this.maxComboBox = maxComboBox;
		this.intervalComboBox = intervalComboBox;

		// Only min's "enabled" property is tracked, so the interval box follows min's enabled
		// state.
		this.minComboBox.addPropertyChangeListener(this);
		this.minComboBox.addItemListener(this);
		this.maxComboBox.addItemListener(this);
		// Computes the initial model and enabled state; the event argument is never read.
		itemStateChanged(null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("enabled"))
		{
			isEnabledProperty = (Boolean) evt.getNewValue();
			intervalComboBox.setEnabled(isEnabledProperty && isEnabledState);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		int minIndex, maxIndex;

		try
		{
			minIndex = Integer.valueOf(minComboBox.getSelectedItem().toString());
		}
		catch (NumberFormatException ex)
		{
			// A selection that is not a number counts as 0.
			minIndex = 0;
		}
		try
		{
			maxIndex = Integer.valueOf(maxComboBox.getSelectedItem().toString());
		}
		catch (NumberFormatException ex)
		{
			maxIndex = 0;
		}

		if (minIndex >= maxIndex)
		{
			intervalComboBox.setModel(NA_COMBO_BOX_MODEL);
		}
		else if (minIndex + 1 == maxIndex)
		{
			intervalComboBox.setModel(new IndexComboBoxModel(1));
			intervalComboBox.setSelectedItem(1);
		}
		else
		{
			// Read before setModel, since the new model starts on its own first index.
			Object selectedItem = intervalComboBox.getSelectedItem();
			// E.g. min 0 and max 5 give (5 + 2) / 2 = 3, so choices are 1..3.
			int intervalMax = (maxIndex - minIndex + 2) / 2;
			intervalComboBox.setModel(new IndexComboBoxModel(1, intervalMax));
			if (selectedItem instanceof Integer)
			{
				int oldInterval = (Integer) selectedItem;
				if (oldInterval > intervalMax)
				{
					intervalComboBox.setSelectedItem(intervalMax);
				}
				else
				{
					intervalComboBox.setSelectedItem(oldInterval);
				}
			}
		}

		// Enabled only when more than one interval is possible, and also only when min is enabled.
		isEnabledState = maxIndex > minIndex + 1;
		intervalComboBox.setEnabled(isEnabledProperty && isEnabledState);
	}
}
