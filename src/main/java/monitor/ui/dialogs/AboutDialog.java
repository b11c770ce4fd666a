/*
 * Builds the About dialog: a label naming the program and the architecture it debugs, and an OK
 * button that disposes the dialog. Both strings are read from the global architecture, so it must
 * be set before the dialog is made.
 */
package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import monitor.Globals;
import monitor.ui.UserInterface;

/**
 * Shows the program's name and the architecture it debugs.
 */
@SuppressWarnings("serial")
public class AboutDialog extends JDialog {

	public AboutDialog(Frame parent, boolean modal) {
		super(parent, "About", modal);
		// HTML markup makes the program name bold and starts the second sentence on a new line.
		JLabel label = new JLabel("<html><b>" + Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME)
				+ "</b><br>Debugger for " + Globals.gArch.getName() + " systems.</html>");
		label.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		getContentPane().add(label, BorderLayout.CENTER);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}
}
