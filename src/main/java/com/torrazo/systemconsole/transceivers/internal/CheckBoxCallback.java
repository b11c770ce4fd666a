/*
 * Passes a check box's new selected state to call on each action, unless the GUI updater reports
 * it is updating the GUI.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

abstract class CheckBoxCallback {
	CheckBoxCallback(final JCheckBox checkBox, final IGuiUpdater guiUpdater) {
		checkBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!guiUpdater.isUpdatingGui())
					try {
						// Exceptions from call are printed, so they never reach Swing's event
						// thread.
						call(checkBox.isSelected());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
		});
	}

	abstract void call(boolean b) throws Exception;
}
