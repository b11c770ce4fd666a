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
import monitor.project.Nios2;

/**
 * Asked when no programming cable is found: Retry looks for cables again and, once one is found,
 * makes it the system's cable. The dialog waits for the answer before the constructor returns.
 */
@SuppressWarnings("serial")
public class CableNotFoundDlg extends JDialog {

	public CableNotFoundDlg(Frame parent, boolean modal, final Nios2 nios2) {
		super(parent, "Programming cable not found", true);
		final JLabel label = new JLabel("<html>No programming cable was found.<br>Connect the cable to the board and "
				+ "the host computer, then click Retry.</html>");
		label.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		getContentPane().add(label, BorderLayout.CENTER);
		JButton retry = new JButton("Retry");
		retry.addActionListener(e -> {
			Globals.gHost.getCableStrings().clearCache();
			String[] cables = Globals.gHost.getCableStrings().getCableStrings();
			if (cables.length > 0) {
				nios2.getSystemConfig().setCable(cables[0]);
				dispose();
			} else {
				label.setText("<html>Still no programming cable was found.<br>Check the connection and click Retry.</html>");
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(retry);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}
}
