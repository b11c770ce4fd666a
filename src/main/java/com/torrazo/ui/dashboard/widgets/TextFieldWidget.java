/*
 * Wraps a JTextField whose text and editability are exposed as properties, and runs an optional
 * callback on each caret update.
 */
package com.torrazo.ui.dashboard.widgets;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class TextFieldWidget extends Widget {
	public static String TYPENAME = "textField";
	
	private JTextField textField = new JTextField();
	private Runnable callback;
	
	TextFieldWidget() {
		textField.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				// Caret updates fire on typing and also on cursor moves that leave the text
				// unchanged, so the callback is not limited to edits; with no callback set nothing
				// runs.
				if(callback != null) {
					callback.run();
				}
			}
		});
		
		setComponent(textField);
	}
	
	public void setText(String text) {
		textField.setText(text);
	}
	
	public String getText() {
		return textField.getText();
	}
	
	public void setEditable(boolean editable) {
		textField.setEditable(editable);
	}
	
	public boolean getEditable() {
		return textField.isEditable();
	}
	
	public void setOnChange(Runnable cbk) {
		callback = cbk;
	}

	public Runnable getOnChange() {
		return callback;
	}
}
