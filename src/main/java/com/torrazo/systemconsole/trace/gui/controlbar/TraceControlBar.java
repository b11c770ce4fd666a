/*
 * Toolbar for controlling trace capture on a selected hardware node. It has settings, start, stop,
 * pause and save buttons, plus an optional hardware combo backed by SelectBoxModel. Choosing a
 * node replaces an immutable TraceSelection, which holds the node, its trace channel and its
 * database, and points a database wrapper at the new database. A 250 ms Swing timer polls the
 * channel status and database size. It enables or disables the buttons and reports each state
 * change to the callbacks, and it stops polling once there is no channel status. Start, stop and
 * pause run through SwingWorkers, and their done handlers refresh the toolbar on the event thread.
 * Save runs as a system task.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannel;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TraceControlBar {

	/**
	 * Receives the newly traced node whenever the selection changes, and receives a state only
	 * when it differs from the last state reported.
	 */
	public interface ITraceControlBarCallbacks {
		public enum TraceState {
			IDLE { public String toString() { return IDLE_STRING; } },
			RUNNING { public String toString() { return RUNNING_STRING; } },
			PAUSED { public String toString() { return PAUSED_STRING; } },
			OTHER { public String toString() { return OTHER_STRING; } };
		}
		void selectNodeForTrace(ISystemNode traceNode);
		void traceStateChanged(final TraceState state);
	}

	static final String START = "Start";
	static final String STOP = "Stop";
	static final String PAUSE = "Pause";
	static final String RESUME = "Resume";
	static final String SAVE = "Save";
	static final String SAVE_DATABASE = "Save database";
	static final String CAPTURE_SETTINGS = "Capture Settings";
	static final String CANCEL = "CANCEL";

	static final String IDLE_STRING = "Idle";
	static final String RUNNING_STRING = "Running";
	static final String PAUSED_STRING = "Paused";
	static final String OTHER_STRING = "Other";

	private final ISystemConsole sys;
	private final ITraceControlBarCallbacks callbacks;
	private final TraceDatabaseWrapper wrappedDatabase;
	private JToolBar controls;
	private final SelectBoxModel selectBoxModel;
	private final Timer timer;
	/**
	 * Starts as null, so the first updateSelection always reports a state.
	 */
	private ITraceControlBarCallbacks.TraceState lastReportedState;

	private JButton settings;
	private JButton start;
	private JButton stop;
	private JToggleButton pauseResume;
	private JButton save;
	private JLabel capStatus;
	private JComboBox selectBox;

	/**
	 * Volatile because background workers and system tasks read it off the event thread. Each
	 * reader copies it once so all its fields come from one selection.
	 */
	private volatile TraceSelection traceSelection = new TraceSelection(null);

	private boolean settingsVisible;
	private boolean paused;

	/**
	 * Listener registration happens after construction, so the model cannot fire into a half-built
	 * toolbar.
	 */
	public static TraceControlBar create(ISystemConsole sys, ITraceControlBarCallbacks cb) {
		TraceControlBar tcb = new TraceControlBar(sys, cb);
		tcb.selectBoxModel.attachListener();
		return tcb;
	}

	private TraceControlBar(ISystemConsole sys, ITraceControlBarCallbacks cb) {
		this.sys = sys;
		callbacks = cb;
		wrappedDatabase = new TraceDatabaseWrapper();
		selectBoxModel = new SelectBoxModel(sys, ITraceDatabase.class);
		// The timer has no action until initialise adds updateSelection to it. With an initial
		// delay of 0, the first poll comes as soon as setTracedNode starts it.
		timer = new Timer(250, null);
		timer.setInitialDelay(0);
	}

	/**
	 * Unregisters from the node tree when the toolbar is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		selectBoxModel.removeListener();
	}

	public ITraceDatabase getDatabase() {
		return wrappedDatabase;
	}

	public JComponent initialise(List<Component> extraControls) {
		return initialise(extraControls, false);
	}

	/**
	 * Must be called on the event thread before any poll, because updateSelection and the workers'
	 * done handlers use the buttons and the combo created here. The combo is always created but
	 * only shown and wired when showHardwareCombo is true.
	 */
	public JComponent initialise(List<Component> extraControls, boolean showHardwareCombo) {

		controls = new JToolBar ();
		controls.setRollover(true);

		settings = new JButton(new ImageIcon(getClass().getResource("settings-icon.png")));
		settings.setEnabled(showHardwareCombo);
		settings.setToolTipText(CAPTURE_SETTINGS);
		controls.add(settings);
		settings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showSettingsDialog();
			}
		});

		controls.add(new JToolBar.Separator());

		start = new JButton(new ImageIcon(getClass().getResource("start-icon.png")));
		start.setToolTipText(START);
		start.setEnabled(false);
		controls.add (start);
		start.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed (ActionEvent e) {
				doStart();
			}
		});

		stop = new JButton (new ImageIcon(getClass().getResource("stop-icon.png")));
		stop.setToolTipText(STOP);
		stop.setEnabled(false);
		controls.add (stop);
		stop.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed (ActionEvent e) {
				doStop();
			}
		});

		pauseResume = new JToggleButton(new ImageIcon(getClass().getResource("pause-icon.png")));
		pauseResume.setToolTipText(PAUSE);
		pauseResume.setEnabled(false);
		controls.add(pauseResume);
		pauseResume.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doPause();
			}
		});

		save = new JButton(new ImageIcon(getClass().getResource("save-icon.png")));
		save.setToolTipText(SAVE_DATABASE);
		save.setEnabled(false);
		controls.add(save);
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});

		selectBox = new AutoSizingComboBox(selectBoxModel);
		if (showHardwareCombo) {
			controls.add(selectBox);
			selectBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ISystemNode selectedNode = selectBoxModel.getSelectedNode();
					setTracedNode(selectedNode);
				}
			});
			// A size of 2 means the sentinel plus exactly one hardware entry. If the sentinel is
			// still selected, that one entry is chosen automatically, which fires the combo's
			// action listener and so setTracedNode.
			selectBoxModel.addListDataListener(new ListDataListener() {
				@Override
				public void intervalRemoved(ListDataEvent e) { } // Don't care
				@Override
				public void intervalAdded(ListDataEvent e) {
					// If a hardware item was added to an empty list, select it immediately
					if (selectBoxModel.getSize() == 2 && selectBoxModel.getSelectedItem() == SelectBoxModel.stopItem)
						selectBoxModel.setSelectedItem(selectBoxModel.getElementAt(1));
				}
				@Override
				public void contentsChanged(ListDataEvent e) { } // Don't care
			});
		}

		capStatus = new JLabel(" ");
		controls.add(capStatus);

		timer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateSelection();
			}
		});

		if (extraControls != null && ! extraControls.isEmpty()) {
			controls.add(new JToolBar.Separator());
			for (Component extraControl : extraControls)
				controls.add(extraControl);

		}

		return controls;
	}

	SelectBoxModel getSelectBoxModel() {
		return selectBoxModel;
	}

	/**
	 * Nodes are compared by identity. Reselecting the same node keeps its open channel, while a
	 * different node closes the old channel before a new selection opens one.
	 */
	void setTracedNode(final ISystemNode selectedNode) {

		TraceSelection oldSelection = traceSelection;
		ISystemNode currentNode = oldSelection.tracedNode;
		if (selectedNode != currentNode) {
			oldSelection.close();
			traceSelection = new TraceSelection(selectedNode);
		}

		ITraceDatabase db = null;
		if (selectedNode != null) {
			try {
				// Blocks the caller until the VIEW task returns the database. Any failure is
				// swallowed and leaves db null, so the wrapper is then cleared.
				db = sys.addTask(TaskPriority.VIEW, new Callable<ITraceDatabase>() {
					@Override
					public ITraceDatabase call() throws Exception {
						return selectedNode.getInterface(ITraceDatabase.class);
					}
				}).get();

			} catch (Exception e) { /*ignore */ }
		}
		// Restarts polling, because updateSelection stops the timer whenever there is no channel
		// status.
		timer.start();
		wrappedDatabase.setDatabase(db);
		callbacks.selectNodeForTrace(selectedNode);
	}

	/**
	 * Returns null for a null node, for a node with no channel factory, and for any exception
	 * while creating the channel.
	 */
	private static ITraceManagerChannel openChannel(ISystemNode node) {
		if (node == null)
			return null;
		try {
			ITraceManagerChannelFactory factory = node.getInterface(ITraceManagerChannelFactory.class, IInterfaceContext.Route.THIS);
			return factory != null ? factory.create(null) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The panel is placed in the modal layer above the toolbar. The controls only reflect
	 * settingsVisible on the next updateSelection, from the timer or a worker.
	 */
	public void showSettingsDialog() {
		TraceSelection sel = traceSelection;
		TraceSettingsDialog dialog = new TraceSettingsDialog(this, sys, sel.tracedNode);
		settingsVisible = true;
		JPanel settingsPanel = dialog.getPane();
		JLayeredPane lp = JLayeredPane.getLayeredPaneAbove(controls);
		lp.add(settingsPanel, JLayeredPane.MODAL_LAYER);
		lp.revalidate();
	}

	/**
	 * The refresh is deferred to the event thread so the toolbar re-enables after the panel has
	 * been dismissed.
	 */
	void settingsClosed() {
		settingsVisible = false;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateSelection();
			}
		});
	}

	/**
	 * Any exception from the channel or database leaves status null and size 0, which is handled
	 * the same as having no channel.
	 */
	void updateSelection() {
		ITraceManagerChannel.Status status = null;
		long dbSize = 0;
		try {
			TraceSelection sel = traceSelection;
			ITraceManagerChannel chan = sel.channel;
			if (chan != null)
				status = chan.getStatusAll();
			if (sel.db != null)
				dbSize = sel.db.getSize();
		} catch (Exception e) { }

		// A null status (no channel) counts as static. Settings, the combo and save can stay
		// usable with such a selection, but start needs a real IDLE status.
		boolean idleOrStatic = status == null || status == ITraceManagerChannel.Status.IDLE;
		boolean idle = status == ITraceManagerChannel.Status.IDLE;
		boolean running = status == ITraceManagerChannel.Status.RUNNING;

		settings.setEnabled(idleOrStatic && ! settingsVisible);
		selectBox.setEnabled(idleOrStatic && ! settingsVisible);
		start.setEnabled(idle && ! settingsVisible);
		stop.setEnabled(running);
		pauseResume.setEnabled(running);
		boolean pauseActive = running && paused;
		pauseResume.setSelected(pauseActive);
		pauseResume.setToolTipText(pauseActive ? RESUME : PAUSE);
		save.setEnabled(idleOrStatic && dbSize > 0);

		ITraceControlBarCallbacks.TraceState traceState;
		// With no channel, a non-empty database is reported as IDLE and an empty one as OTHER. For
		// example, a selection with no channel and a 10-entry database enables save and reports
		// IDLE.
		if (status == null)
			traceState = dbSize > 0 ? ITraceControlBarCallbacks.TraceState.IDLE : ITraceControlBarCallbacks.TraceState.OTHER;
		else if (idle)
			traceState = ITraceControlBarCallbacks.TraceState.IDLE;
		else if (running)
			traceState = paused ? ITraceControlBarCallbacks.TraceState.PAUSED : ITraceControlBarCallbacks.TraceState.RUNNING;
		else
			traceState = ITraceControlBarCallbacks.TraceState.OTHER;

		if (lastReportedState != traceState) {
			lastReportedState = traceState;
			callbacks.traceStateChanged(traceState);
		}

		// No point polling for updates if there is nothing to look for
		if (status == null)
			timer.stop();
	}

	/**
	 * The channel is read when the background task runs, not when the button was pressed. The done
	 * handler runs on the event thread, shows any failure, and moves focus to stop.
	 */
	void doStart() {
		paused = false;
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void> () {
			@Override
			protected Void doInBackground() throws Exception {
				ITraceManagerChannel chan = traceSelection.channel;
				if (chan != null)
					chan.startAll(ITraceManagerChannel.CaptureMode.FIFO);
				return null;
			}
			@Override
			protected void done () {
				try {
					get();
				} catch (Exception e) {
					showError("Could not start capture", e);
				}
				updateSelection();
				stop.requestFocusInWindow();
			}
		};
		worker.execute();
	}

	void doStop() {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void> () {
			@Override
			protected Void doInBackground() throws Exception {
				ITraceManagerChannel chan = traceSelection.channel;
				if (chan != null)
					chan.stopAll ();
				return null;
			}
			@Override
			protected void done () {
				try {
					get();
				} catch (Exception e) {
					showError("Could not stop capture", e);
				}
				updateSelection();
				start.requestFocusInWindow();
			}
		};
		worker.execute();
	}

	/**
	 * Pausing only flips the local flag; the channel is not called. The empty worker just
	 * schedules updateSelection through done, which shows the paused state only while the status
	 * is RUNNING.
	 */
	void doPause() {
		paused = ! paused;
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void> () {
			@Override
			protected Void doInBackground() throws Exception {
				return null;
			}
			@Override
			protected void done () {
				updateSelection();
			}
		};
		worker.execute();
	}

	void doSave() {
		JFileChooser chooser = new JFileChooser();

		chooser.setApproveButtonText (SAVE);
		chooser.setFileFilter (new FileNameExtensionFilter ("Trace Database Files (*.tdb)", "TDB"));
		chooser.setDialogTitle ("Save Database");
		chooser.setVisible(true);
		// The open-style dialog is used with its approve button relabelled as Save.
		int status = chooser.showOpenDialog (controls);
		if (status == JFileChooser.APPROVE_OPTION) {
			final File selectedFile = chooser.getSelectedFile ();
			// The save runs as a MUTATOR system task and reads traceSelection when it runs, not
			// when the file was chosen; an IOException is printed and shown in an error dialog.
			sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
				@Override
				public void run() {
					try {
						String path = ensureExtension(selectedFile.getAbsolutePath(), "tdb");
						traceSelection.db.saveDatabase(path);
					} catch (final IOException e) {
						e.printStackTrace();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								showError("Could not save database", e);
							}
						});
					}
				}
			});
		}
	}

	private void showError(String message, Throwable t) {
		// Failures coming from SwingWorker.get are wrapped in ExecutionException, so the message
		// shows the underlying cause when there is one.
		Throwable cause = (t instanceof ExecutionException && t.getCause() != null) ? t.getCause() : t;
		JOptionPane.showMessageDialog(controls, message + ": " + cause, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Scans backwards and stops at the first dot or path separator. A dot before any separator
	 * means the name already has an extension. For example, "/tmp.d/run" reaches '/' first and
	 * becomes "/tmp.d/run.tdb", while "/tmp/run.x" is returned unchanged.
	 */
	static String ensureExtension(String path, String ext) {
		for (int i = path.length() - 1; i >= 0; i--) {
			char c = path.charAt(i);
			if (c == '.')
				return path;
			if (c == '/' || c == '\\')
				break;
		}
		return path + '.' + ext;
	}

	/**
	 * Immutable bundle created once per node change. It opens the channel in its constructor, so
	 * the constructor can block on channel setup. The database is looked up with route THIS,
	 * directly on the node.
	 */
	class TraceSelection {
		private final ISystemNode tracedNode;
		private final ITraceManagerChannel channel;
		private final ITraceDatabase db;
		TraceSelection(ISystemNode tracedNode) {
			this.tracedNode = tracedNode;
			this.channel = openChannel(tracedNode);
			this.db = tracedNode != null ?	tracedNode.getInterface(ITraceDatabase.class, IInterfaceContext.Route.THIS) : null;
		}
		/**
		 * Closes the channel only; the database reference is simply dropped.
		 */
		public void close() {
			if (channel != null)
				channel.close();
		}
	}
}
