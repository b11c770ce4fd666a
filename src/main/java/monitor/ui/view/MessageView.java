/*
 * Keeps a scrollable, read-only, monospaced text pane where each message is one line in its own
 * colour. addMessage hands the insertion to the Swing event thread, so callers on other threads
 * can append. When the view was built with auto-scroll, each insertion is followed by moving the
 * caret to the end.
 */
package monitor.ui.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A read-only list of coloured message lines. With auto-scroll on, each new line is scrolled
 * into view.
 */
@SuppressWarnings("serial")
public class MessageView extends JPanel {

	private final JTextPane textPane = new JTextPane();
	private final boolean autoScroll;

	public MessageView(boolean autoScroll) {
		super(new BorderLayout());
		this.autoScroll = autoScroll;
		textPane.setEditable(false);
		textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(new JScrollPane(textPane), BorderLayout.CENTER);
	}

	/** Appends the message as a line; may be called from any thread. */
	public void addMessage(final String msg, final Color cl) {
		// Because insertion is deferred, getText called right after addMessage may not yet contain
		// that message.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				// A null colour falls back to black.
				StyleConstants.setForeground(attrs, cl != null ? cl : Color.BLACK);
				StyledDocument doc = textPane.getStyledDocument();
				try {
					doc.insertString(doc.getLength(), msg + "\n", attrs);
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				}
				if (autoScroll)
					scrollToBottom();
			}
		});
	}

	public String getText() {
		return textPane.getText();
	}

	public void clear() {
		textPane.setText("");
	}

	/**
	 * The caret is placed at the end of the document so that the last line is brought into view.
	 */
	public void scrollToBottom() {
		textPane.setCaretPosition(textPane.getDocument().getLength());
	}
}
