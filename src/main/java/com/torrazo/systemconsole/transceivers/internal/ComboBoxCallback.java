/*
 * Passes a combo box's newly selected item to call, skipping events while the GUI updater is
 * updating the GUI.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

abstract class ComboBoxCallback {
	ComboBoxCallback(final JComboBox comboBox, final IGuiUpdater guiUpdater) {
		comboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (!guiUpdater.isUpdatingGui())
					if (e.getStateChange() == ItemEvent.SELECTED)
						try {
							call(comboBox.getSelectedItem());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
			}
		});
	}

	abstract void call(Object s) throws Exception;
}
