/*
 * Base class that forwards a text field's value to call both when Enter is pressed and when the
 * field loses focus, ignoring both events while the IGuiUpdater reports a GUI update in progress.
 * Pressing Enter and then leaving the field calls call twice with the same text, so
 * implementations must accept a repeated value. Exceptions from call are printed and not passed
 * on.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

abstract class TextFieldCallback {

	TextFieldCallback(final JTextField textField, final IGuiUpdater guiUpdater) {
		// callback for when the user presses Enter
		textField.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (guiUpdater.isUpdatingGui()) {
					return;
				}

				try {
					call(textField.getText());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}		
		});

		// callback for when the text field loses focus
		textField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				if (guiUpdater.isUpdatingGui()) {
					return;
				}

				try {
					call(textField.getText());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}		
		});
	}
	
	abstract void call(String newValue) throws Exception;

}
