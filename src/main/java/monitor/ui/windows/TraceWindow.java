/*
 * Dockable window that lists the debugger trace's entries in a monospaced list and scrolls to the
 * last one. Its view listens for session events from the global architecture. At start it takes
 * the debugger's trace, subscribes update to its changes and fills the list. When the session is
 * cleared it drops the trace and empties the list.
 */
package monitor.ui.windows;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.SessionListener;
import monitor.project.Architecture;
import monitor.ui.docking.DockableWindow;

/**
 * Window listing where the program stopped during the session, latest last.
 */
@SuppressWarnings("serial")
public class TraceWindow extends DockableWindow {

	public TraceWindow(String id) {
		super(id, "Trace", new View());
	}

	private static class View extends JPanel implements SessionListener {
		private final DefaultListModel<String> model = new DefaultListModel<String>();
		private final JList<String> list = new JList<String>(model);
		private Trace trace;

		View() {
			super(new BorderLayout());
			list.setFont(new Font("Monospaced", Font.PLAIN, 12));
			add(new JScrollPane(list), BorderLayout.CENTER);
			Globals.gArch.addSessionListener(this);
		}

		/**
		 * Rebuilds the model from scratch on the event thread, so each call shows the trace's full
		 * current entries; with no trace the list stays empty and nothing is scrolled.
		 */
		private void update() {
			SwingUtilities.invokeLater(() -> {
				model.clear();
				if (trace != null)
					for (String entry : trace.getEntries())
						model.addElement(entry);
				if (!model.isEmpty())
					list.ensureIndexIsVisible(model.size() - 1);
			});
		}

		public void onSessionStart(Architecture arch) {
			trace = arch.getDebugger().getTrace();
			if (trace != null)
				trace.addChangeListener(this::update);
			update();
		}

		public void onSessionClear(Architecture arch) {
			trace = null;
			update();
		}
	}
}
