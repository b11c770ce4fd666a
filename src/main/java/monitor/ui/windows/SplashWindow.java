/*
 * Builds an undecorated window with one centered, bold 14-point label framed by a gray line and
 * 30/40-pixel padding, sized to the label and centered on screen; it does not show itself.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A borderless window showing a line of text while the program starts.
 */
@SuppressWarnings("serial")
public class SplashWindow extends JWindow {

	public SplashWindow(String id, String text) {
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY),
				BorderFactory.createEmptyBorder(30, 40, 30, 40)));
		getContentPane().add(label, BorderLayout.CENTER);
		// pack comes first because centering uses the window's current size.
		pack();
		setLocationRelativeTo(null);
	}
}
