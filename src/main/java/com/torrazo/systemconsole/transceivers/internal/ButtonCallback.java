/*
 * Attaches an action listener to the given button at construction, so that each click runs call;
 * any exception call throws is printed, not propagated.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

abstract class ButtonCallback {
	
	/**
	 * Callback executed when the button is clicked.
	 */
	abstract void call() throws Exception;
	
	ButtonCallback(AbstractButton button) {
		
		button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				try {
					call();
				} catch(Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}
}
