/*
 * Dockable window that shows the debugger terminal's output in a read-only monospaced area and
 * sends typed characters back to it. Its view registers with the global architecture for session
 * events. At start it takes the debugger's terminal and becomes its display. At end it detaches
 * and forgets it, so typing between sessions sends nothing.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;
import monitor.project.Architecture;
import monitor.ui.docking.DockableWindow;

/**
 * Window showing what the program's terminal sends; keys typed in it are sent to the terminal.
 */
@SuppressWarnings("serial")
public class TerminalWindow extends DockableWindow {

	public TerminalWindow(String id) {
		super(id, "Terminal", new View());
	}

	private static class View extends JPanel implements SessionListener, Terminal.Display {
		private final JTextArea text = new JTextArea();
		private Terminal terminal;

		View() {
			super(new BorderLayout());
			text.setEditable(false);
			text.setFont(new Font("Monospaced", Font.PLAIN, 12));
			text.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					// Only keys that produce a character are sent, one per key; carriage return
					// becomes "\n", so Enter sends a newline.
					if (terminal != null && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
						terminal.sendText(String.valueOf(e.getKeyChar() == '\r' ? '\n' : e.getKeyChar()));
				}
			});
			add(new JScrollPane(text), BorderLayout.CENTER);
			Globals.gArch.addSessionListener(this);
		}

		public void onTerminalText(final String received) {
			// Posted to the event thread because the terminal may call from another thread; moving
			// the caret to the end keeps the newest text in view.
			SwingUtilities.invokeLater(() -> {
				text.append(received);
				text.setCaretPosition(text.getDocument().getLength());
			});
		}

		public void onSessionStart(Architecture arch) {
			terminal = arch.getDebugger().getTerminal();
			if (terminal != null)
				terminal.setDisplay(this);
		}

		public void onSessionEnd(Architecture arch) {
			if (terminal != null)
				terminal.setDisplay(null);
			terminal = null;
		}
	}
}
