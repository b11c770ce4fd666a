package com.torrazo.systemconsole.trace.gui.basic;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.HView;
import com.torrazo.systemconsole.trace.database.hview.IHView;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeRoot;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;
import com.torrazo.systemconsole.trace.database.internal.TraceFilter;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceControlBar;
import com.torrazo.systemconsole.trace.gui.controlbar.TraceLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.table.TableStringConverter;

@SuppressWarnings("serial")
public class TraceTableViewPanel extends JPanel implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	private static final boolean SORT_EVENTS = true;
	private final Logger logger = Logger.getLogger("com.torrazo.debug.core");
	final JScrollPane tableScrollPane;
	final JPanel tablePane;
	final JTable table;
	final TraceTableModel model;
	final JButton exportButton;
	final JButton filterButton;
	final JTextField filterText;
	final JFileChooser fc;
	final JScrollPane eventInfoScrollPane;
	final JSplitPane topLevelSplitPane;
	final IHView hView;
	TraceTableSettingsDialog settingsDialog;
	private TableRowSorter<TraceTableModel> sorter;
	private boolean track = true;
	private boolean update = true;
	private boolean filterChanged = false;
	final int updateIntervalMs = 1000;
	private final Timer tmr;
	private final ITraceDatabase db;
	private MonitorFilterInfo monFilterInfo;
	// Worker sequence numbers, touched only on the Swing thread.
	private int workerSeq = 0;
	private int appliedSeq = 0;

	private ITraceEvent currentSelectedEvent = null;
	private int currentSelectedRow = -1;
	private ITraceEvent topViewEvent = null;
	private int topViewRow = -1;
	private ITraceEvent bottomViewEvent = null;
	private int bottomViewRow = -1;
	private IMutableTraceDisplayNode eventLostRoot; 

	/**
	 * Monitor filter shared with TraceTableSettingsDialog. The sets are concurrent because
	 * getFilteredInMonitors is also read from the SwingWorker background thread.
	 */
	static class MonitorFilterInfo {
		/**
		 * filteredOutMonitors stores the ids of monitors that are filtered out by TraceTableSettingsDialog.
		 */
		private final Set<Integer> filteredOutMonitors = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		private final Set<Integer>  filteredInMonitors = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		private final ITraceDatabase db;
		//View may be null.
		private final TraceTableViewPanel viewOnlyToBeAccessedInSwingThread;
		
		public MonitorFilterInfo(ITraceDatabase db, TraceTableViewPanel view){
			this.db = db;
			this.viewOnlyToBeAccessedInSwingThread = view;
		}
		
		/**
		 * Each filter change starts a fresh database read at once, rather than waiting for the
		 * timer.
		 */
		void filterOutMonitor (int id){
			filteredOutMonitors.add(id);
			callUpdateViewFromDatabase();
		}

		void filterInMonitor (int id){
			filteredOutMonitors.remove(id);
			callUpdateViewFromDatabase();
		}
		
		/**
		 * True when nothing is filtered out. The caller then uses the unfiltered snapshot.
		 */
		boolean allMonitors(){
			return getFilteredInMonitors().equals(db.getMonitorIds());
		}

		/**
		 * Rebuilt on every call: all current database monitor ids minus the filtered-out ones.
		 * With ids {1,2,3} and {2} filtered out, the result is {1,3}.
		 */
		Set<Integer> getFilteredInMonitors(){
			Set<Integer> result = new HashSet<Integer>(db.getMonitorIds());
			result.removeAll(filteredOutMonitors);
			return result;
		}
		
		private void callUpdateViewFromDatabase(){
			if (viewOnlyToBeAccessedInSwingThread != null){
				viewOnlyToBeAccessedInSwingThread.updateViewFromDatabase();		
			}
		}
		
		/**
		 * Does not refresh the view. The caller, updateViewFromDatabase(true), is already
		 * reloading.
		 */
		void clearFiltering() {
			filteredOutMonitors.clear();
		}

		Set<Integer> getFilteredOutMonitors() {
			return filteredOutMonitors;
		}
	}

	static class TraceRegExFilter extends RowFilter<TraceTableModel, Object> {
		private final RowFilter<TraceTableModel, Object> rf;

		public TraceRegExFilter(String regexStr) {
			// look for the regex in column 0 (Monitor Name),
			//                         column 1  (TimeStamp)
			//                         column 3    (Event Info)
			rf = RowFilter.regexFilter(regexStr, 0, 1, 3);
		}

		@Override
		public boolean include(
				javax.swing.RowFilter.Entry<? extends TraceTableModel, ? extends Object> entry) {
			// the row is never shown if its decoded level is 'invisible'
			ITraceEvent e = (ITraceEvent) entry.getValue(4); // 4 is the column number for the event object
			if (e != null && e.getDecodedData() != null
					&& e.getDecodedData().getLevel() == ITraceDecodedData.Level.INVISIBLE) {
				return false;
			}
			return rf.include(entry);
		}
	}

	private final class TraceScrollPane extends JScrollPane {

		private static final long serialVersionUID = 1L;

		protected class TraceScrollBar extends ScrollBar {

			private static final long serialVersionUID = 1L;
			/**
			 * The update flag in force when the button or bar was pressed. It is put back on
			 * release, so a drag pauses the timer refresh without losing the earlier setting.
			 */
			boolean restoreUpdateTo;

			/**
			 * Initialises the TraceScrollBar and adds a mouse listener to the
			 * scroll up and down buttons.  This is done because we need to know when mouse down
			 * and up events occur on these items, which are not seen by processMouseEvent
			 * of the scroll bar itself.
			 * 
			 * @param orientation
			 *      Orientation of scroll bar.
			 */
			public TraceScrollBar(int orientation) {

				super(orientation);

				// Add mouse listeners to scroll up and down buttons...
				for (Component c : this.getComponents()) {

					if (c instanceof JButton) {

						c.addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e) {
								procesMousePressed(e);
							}

							@Override
							public void mouseReleased(MouseEvent e) {
								procesMouseReleased(e);
							}
						});
					}
				}
			}

			@Override
			protected void processMouseEvent(MouseEvent e) {

				super.processMouseEvent(e);

				if (e.getID() == MouseEvent.MOUSE_PRESSED) {
					procesMousePressed(e);
				}

				if (e.getID() == MouseEvent.MOUSE_RELEASED) {
					procesMouseReleased(e);
				}
			}

			private void procesMousePressed(MouseEvent e) {
				restoreUpdateTo = update;
				// scroll bar selected - stop updates...
				setUpdate(false);
			}

			private void procesMouseReleased(MouseEvent e) {
				// Scroll bar released - adjust tracking...
				adjustTracking();

				setUpdate(restoreUpdateTo);
			}

			/**
			 * Adjust tracking state (on/off) to last row displayed in the
			 * table or not. E.g. if the last row is displayed then tracking is
			 * enabled otherwise it is disabled.
			 */
			private void adjustTracking() {

				BoundedRangeModel brm = getVerticalScrollBar().getModel();

				// value + extent equals maximum only when the thumb is at the very bottom. Only
				// then does tracking resume.
				if ((brm.getValue() + brm.getExtent()) != brm.getMaximum()) {
					// The scroll bar is in the no track position...
					setTrack(false);
					topViewRow = getTopViewRow(); // Keep record of top view row
					topViewEvent = getEvent(topViewRow);
					bottomViewRow = getBottomViewRow(); // Keep record of bottom view row
					bottomViewEvent = getEvent(bottomViewRow);

				} else {
					// The scroll bar is in the track to bottom position...
					setTrack(true);
				}
			}
		}

		public TraceScrollPane(Component view) {
			super(view);
		}

		@Override
		public JScrollBar createVerticalScrollBar() {
			return new TraceScrollBar(JScrollBar.VERTICAL);
		}

		/**
		 * Overridden in order to turn tracking off whenever the mouse wheel
		 * is rotated within the scroll pane, and to record the new top and
		 * bottom rows if the view has scrolled.
		 * 
		 * @param e
		 *            Mouse wheel event.
		 */
		@Override
		protected void processMouseWheelEvent(MouseWheelEvent e) {

			// Get existing top row...
			int topRowBefore = getTopViewRow();

			// Call default handler...
			super.processMouseWheelEvent(e);

			// Get updated top row...
			int topRowAfter = getTopViewRow();

			// Any wheel turn stops tracking, even when the view does not move.
			if (track) {
				// Mouse wheel rotated (in either direction) so turn tracking
				// off...
				setTrack(false);
			}

			boolean scrolled = (topRowBefore - topRowAfter) != 0;

			// If the view has been updated...
			if (scrolled){

				// record the current top and bottom rows and associated events for later
				// re adjustment should new events be added to the view...
				topViewRow = getTopViewRow(); // Keep record of top view row
				topViewEvent = getEvent(topViewRow);
				bottomViewRow = getBottomViewRow(); // Keep record of bottom view row
				bottomViewEvent = getEvent(bottomViewRow);
			}
		}
	}

	// Renders time stamps in the table
	private class TimeCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * Nine decimal places, so 1.5 seconds shows as 1.500000000.
		 */
		private final DecimalFormat df = new DecimalFormat("0.000000000");

		@Override
		public void setValue(Object value) {
			setText(value == null ? "" : df.format((Double) value));
		}
	}

	// Renders time deltas between events in the table
	private class DeltaCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		private DecimalFormat df = new DecimalFormat("###,###");

		public DeltaCellRenderer() {
			// Zero-pads to nine integer digits with grouping, so a delta of 1234.0 ns shows as
			// 000,001,234. Fractions of a nanosecond are rounded away.
			df.setMinimumIntegerDigits(9);
		}

		@Override
		public void setValue(Object value) {
			setText(value == null ? "" : df.format((Double) value));
		}
	}

	public final class TraceTable extends JTable {

		private static final long serialVersionUID = 1L;

		private final DecimalFormat localTsFormat = new DecimalFormat("###,###");

		/**
		 * Indexed by model column. The entries after column 3 are null, so those headers get no
		 * tool tip.
		 */
		String[] columnToolTips = { "Monitor name", "Time stamp in seconds",
		"Time stamp difference in nano seconds, between the current and the previous event",
		"Event information", null, null, null };// Remaining columns have no tool tip

		public TraceTable(TableModel mdl) {
			super(mdl);
		}

		/**
		 * Overriden in order to compute the delta column (model column 2)
		 * from the time stamps of the current and previous view rows.
		 * Other columns defer to the super class.
		 * 
		 * @param row
		 *      Row number (view).
		 *      
		 * @param column
		 *      Column number (view).
		 *      
		 * @return Returns the value of the cell.
		 */
		@Override
		public Object getValueAt(int row, int column) {
			// The delta comes from the view rows above and below, not from the model. So it
			// measures the gap to the previous visible row, and changes when rows are filtered
			// out. For example, stamps 1.000000000 and 1.000000002 give 2.0 ns.
			if (this.convertColumnIndexToModel(column) == 2) {
				// The first visible row has no predecessor, so it shows a zero delta.
				if (row == 0) {
					return 0.0;
				} else {
					// Column 1 is looked up through the view index in case the user has dragged
					// columns into a new order.
					final int timeViewColumnIndex = convertColumnIndexToView(1);
					Double timeCurr = (Double) getValueAt(row, timeViewColumnIndex);
					Double timePrev = (Double) getValueAt(row - 1,timeViewColumnIndex);
					if (timeCurr != null && timePrev != null) {
						return (timeCurr - timePrev) * 1e9;
					} else {
						return null;
					}
				}
			} else {
				return super.getValueAt(row, column);
			}
		}

		@Override
		public void tableChanged(TableModelEvent e) {

			super.tableChanged(e);

			if (this.getRowCount() == 0) {
				return;
			}
			// Runs after every model change or filter change. When tracking, it follows the newest
			// row. Otherwise it finds the remembered events again, because their row numbers shift
			// when rows are added or filtered.
			try {
				// In tracking mode the last row is selected and shown in the event information
				// pane, so the pane follows new data.
				if (track) {
					// go to end and record end row
					currentSelectedRow = this.getRowCount() - 1;
					currentSelectedEvent = (ITraceEvent) this.getModel().getValueAt(convertRowIndexToModel(currentSelectedRow), TraceTableModel.EVENT_COLUMN);
					Rectangle r = this.getCellRect(currentSelectedRow, 0, true);
					scrollRectToVisible(r);
					setRowSelectionInterval(currentSelectedRow, currentSelectedRow);
					outputSelection();
					// record the current top and bottom rows and associated events for later
					// re adjustment should new events be added to the view...
					topViewRow = getTopViewRow(); // Keep record of top view row
					topViewEvent = getEvent(topViewRow);
					bottomViewRow = getBottomViewRow(); // Keep record of bottom view row
					bottomViewEvent = getEvent(bottomViewRow);

					filterChanged = false;
				} else {
					boolean findSelected = ((currentSelectedRow >= 0) && (currentSelectedEvent != null));
					boolean findTop = ((topViewRow >= 0) && topViewEvent != null);
					boolean findBottom = ((bottomViewRow >= 0) && bottomViewEvent != null);

					// The remembered top and bottom events may be filtered out or far from the new
					// view, so only the selection is searched for.
					if (filterChanged) {
						// a change in filtering could move us out of view
						findTop = false;
						topViewRow = -1;
						topViewEvent = null;
						findBottom = false;
						bottomViewRow = -1;
						bottomViewEvent = null;
					}

					boolean foundSelected = false;
					int newIndex;

					// The bottom row is scrolled to before the top row. If both cannot fit, the
					// second, minimal scroll leaves the top row in view.
					newIndex = binarySearchForTableIndex(bottomViewEvent);
					if (newIndex != -1) {
						bottomViewRow = newIndex;
						Rectangle rowRect = getCellRect(bottomViewRow, 0, true);
						scrollRectToVisible(rowRect);
					}
					newIndex = binarySearchForTableIndex(topViewEvent);
					if (newIndex != -1) {
						topViewRow = newIndex;
						Rectangle rowRect = getCellRect(topViewRow, 0, true);
						scrollRectToVisible(rowRect);
					}
					newIndex = binarySearchForTableIndex(currentSelectedEvent);
					if (newIndex != -1) {
						currentSelectedRow = newIndex;
						setRowSelectionInterval(currentSelectedRow, currentSelectedRow);
						foundSelected = true;
					}
					// After a filter change the view may have moved, so the top and bottom records
					// are re-read from the viewport rather than kept.
					if (filterChanged) {
						if (foundSelected) {
							Rectangle rowRect = getCellRect(currentSelectedRow, 0, true);
							scrollRectToVisible(rowRect);
						}
						// re-read the top and bottom rows now that the view may have moved
						topViewRow = getTopViewRow();
						topViewEvent = getEvent(topViewRow);
						bottomViewRow = getBottomViewRow();
						bottomViewEvent = getEvent(bottomViewRow);

						filterChanged = false;

					}
					// A selected row that is cut off at the edge of the viewport is brought fully
					// into view. A row that is wholly out of view is left alone.
					if (foundSelected && isCellPartiallyVisible(this,currentSelectedRow, 0)) {
						Rectangle rowRect = getCellRect(currentSelectedRow, 0, true);
						scrollRectToVisible(rowRect);
					}
				}
			} catch (Throwable t) {
				TraceTableViewPanel.this.logger.throwing(getClass().getName(), "tableChanged", t);
			}

			// we have been chosen for update due to either a scroll or
			// an update. Either way, we might have new data values to repaint.
			table.repaint();
		}

		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,int condition, boolean pressed) {

			int selectionBefore = this.getSelectedRow();
			int topRowBefore = getTopViewRow();
			boolean result = super.processKeyBinding(ks, e, condition, pressed);
			int selectionAfter = this.getSelectedRow();
			int topRowAfter = getTopViewRow();

			if (track) {
				TraceTableViewPanel.this.logger.warning("Internal Error: TraceTable.processKeyBinding(): tracking should be off at this stage");
				TraceTableViewPanel.this.setTrack(false);
			}
			boolean newSelection = ((selectionAfter != -1) &&((selectionAfter - selectionBefore) != 0)); // Adjust selected view index
			if (newSelection){
				// update current selection
				currentSelectedRow = selectionAfter;
				currentSelectedEvent = getEvent(currentSelectedRow);
				outputSelection();
			}

			// Has top row changed...
			boolean scrolled = (topRowBefore - topRowAfter) != 0;
			if (scrolled){
				// record the current top and bottom rows and associated events for later
				// re adjustment should new events be added to the view...
				topViewRow = getTopViewRow(); // Keep record of top view row
				topViewEvent = getEvent(topViewRow);
				bottomViewRow = getBottomViewRow(); // Keep record of bottom view row
				bottomViewEvent = getEvent(bottomViewRow);
			}
			return result;
		}

		/**
		 * Used to set the text colour and the font for the table cells.
		 * 
		 * @return Component
		 */
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row,
				int column) {
			 
			Component c = super.prepareRenderer(renderer, row, column);

			// Set table text font...
			c.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

			// if  the row is selected: set the text to white
			if (this.isRowSelected(row)) {
				c.setForeground(Color.WHITE);
			} else {
				int realRowIndex = this.convertRowIndexToModel(row);
				ITraceEvent e = (ITraceEvent) this.getModel().getValueAt(realRowIndex, TraceTableModel.EVENT_COLUMN); // fetch the ITraceEvent from the model
				if (e != null) {
					ITraceDecodedData decodedData = e.getDecodedData();

					// Event-loss rows are blue whatever their decoded level. Selected rows are
					// always white.
					if (e.getKind() == ITraceEvent.Kind.EVENT_LOSS){
						c.setForeground(Color.BLUE);
					}
					else if (decodedData != null) {

						switch(decodedData.getLevel()){        		  
						case HIGHEST:
							c.setForeground(Color.RED);
							break;
						case HIGH:
							c.setForeground(Color.MAGENTA);
							break;
						default :
							c.setForeground(null);
						}
					} else {
						// trace table cell has no data... so shows in default colour
						c.setForeground(null);
					}
				}
			}

			return c;
		}


		@Override
		public String getToolTipText(MouseEvent e) {
			String tip = null;
			StringBuilder strBuilder = new StringBuilder();
			java.awt.Point p = e.getPoint();
			int rowIndex = rowAtPoint(p);
			int colIndex = columnAtPoint(p);
			if ((rowIndex >= 0) && (colIndex >=0)) {
				int realColumnIndex = convertColumnIndexToModel(colIndex);
				int realRowIndex = convertRowIndexToModel(rowIndex);

				if (realColumnIndex == 0) {
					// obtain an information string from the database and return that for the tool tip...
					TableModel model = this.getModel();
					ITraceEvent event = (ITraceEvent) model.getValueAt(realRowIndex, TraceTableModel.EVENT_COLUMN);
					// Throws if the model row holds no event. The column 0 tool tip assumes every
					// row has one.
					int id = event.getMonitorId();
					// now go investigate the db

					String infoValue;
					strBuilder.append("<html><font face=\"monospace\">");

					strBuilder.append("Type: ");
					infoValue = (String) db.getMonitorInfo(id).get(ITraceDatabase.MonitorInfoKey.TYPE);
					strBuilder.append((infoValue == null) ? "Not Available" : infoValue);
					strBuilder.append("<br>");

					strBuilder.append("Path: ");
					infoValue =  (String) db.getMonitorInfo(id).get(ITraceDatabase.MonitorInfoKey.FULL_HPATH);
					strBuilder.append((infoValue == null) ? "Not Available" : infoValue);

					strBuilder.append("</font></html>");

					tip = strBuilder.toString();

				} else if (realColumnIndex == 1 | realColumnIndex == 2) {
					TableModel model = this.getModel();
					ITraceEvent event = (ITraceEvent) model
							.getValueAt(realRowIndex, TraceTableModel.EVENT_COLUMN);
					strBuilder.append("<html><font face=\"monospace\">");
					if (realColumnIndex == 1) {
						strBuilder.append("Local Time Stamp: ");
						strBuilder.append(localTsFormat.format(event.getLocalTimeStamp()));
					} else {
						strBuilder.append("Time since previous event");
					}
					strBuilder.append("</font></html>");
					tip = strBuilder.toString();
				} else {
					tip = super.getToolTipText(e);
				}
			}
			return tip;
		}

		@Override
		protected JTableHeader createDefaultTableHeader() {
			return new JTableHeader(columnModel) {

				private static final long serialVersionUID = 1L;

				@Override
				public String getToolTipText(MouseEvent e) {
					java.awt.Point p = e.getPoint();
					int index = columnModel.getColumnIndexAtX(p.x);
					int realIndex = columnModel.getColumn(index)
							.getModelIndex();
					return columnToolTips[realIndex];
				}
			};
		}
	}


	private class ExtensionFilter extends FileFilter {

		private String[] extensions;
		private String description; // Optional.

		/**
		 * Creates the file filter with specified description, using the same
		 * extension for all files.
		 * 
		 * @param description
		 *            Description of the extension.
		 * @param extension
		 *            All files displayed in the open/save dialog using this
		 *            file filter need this extension.
		 */
		public ExtensionFilter(String description, String extension) {
			this(description, new String[] { extension });
		}

		/**
		 * Creates the file filter with specified description, accepting
		 * any of the given extensions.
		 * 
		 * @param description
		 *            Description of the extension.
		 * @param extensions
		 *            All files displayed in the open/save dialog using this
		 *            file filter need one of these extensions.
		 */
		public ExtensionFilter(String description, String[] extensions) {

			this.description = description;
			this.extensions = extensions.clone();
		}

		@Override
		public boolean accept(File file) {

			// Directories are always accepted so the user can browse into them.
			if (file.isDirectory()) {
				return true;
			}

			int count = this.extensions.length;
			String path = file.getAbsolutePath();
			for (int i = 0; i < count; i++) {
				String ext = this.extensions[i];
				if (path.endsWith(ext)
						&& (path.charAt(path.length() - ext.length()) == '.')) {
					return true;
				}

			}
			return false;
		}

		@Override
		public String getDescription() {

			return (this.description == null ? this.extensions[0]
			                                                   : this.description);
		}
	}

	public TraceTableViewPanel(ISystemConsole sys) {

		super(new BorderLayout());

		// create timer (but dont start it yet)
		tmr = new Timer(updateIntervalMs,this);
		// create control bar but initialize it later when all the components are created.
		// (control bar takes callbacks)
		final TraceControlBar controlbar = TraceControlBar.create(sys, new TraceControlBar.ITraceControlBarCallbacks() {

			@Override
			public void selectNodeForTrace(ISystemNode node) {
				updateViewFromDatabase(true);						
			}

			@Override
			public void traceStateChanged(final TraceState state) {
				if(state == TraceState.OTHER) {
					//Dont allow the export and the filter button to be pressed
					filterButton.setEnabled(false);
					exportButton.setEnabled(false);
					//disable the text field
					filterText.setEnabled(false);
					//Stop the view updater
					tmr.stop();
				} else {
					//enable the filter button
					filterButton.setEnabled(true);
					//enable the filter text field
					filterText.setEnabled(true);
					// if the state is were updating...
					if (state == TraceState.RUNNING) {
						// Dont allow the user to save the state
						exportButton.setEnabled(false);
						// Start the view updater
						tmr.start();
						
					} else {
						//enable the export button
						exportButton.setEnabled(true);
						// stop the view updater
						tmr.stop();
						
					}
				}				
			}
		});

		// create the special 'trace event lost' root node
		eventLostRoot = new TraceDisplayNodeRoot();
		// add a single child node to it
		eventLostRoot.addChild(new TraceDisplayNodeText("", "", "One or more events lost since previous event from this monitor"));
		
		db = controlbar.getDatabase();

		monFilterInfo = new MonitorFilterInfo(this.db, this);

		model = new TraceTableModel(this.db);
		table = new TraceTable(model);

		sorter = new TableRowSorter<TraceTableModel>(model);
		sorter.setStringConverter(new TableStringConverter() {
			// Column 1 is matched as the time renderer displays it.
			private final DecimalFormat tsFormat = new DecimalFormat("0.000000000");

			@Override
			public String toString(TableModel m, int row, int column) {
				Object value = m.getValueAt(row, column);
				if (value == null) {
					return "";
				}
				return (column == 1) ? tsFormat.format(value) : value.toString();
			}
		});

		sorter.setSortable(3, false);
		sorter.setSortable(2, false);
		sorter.setSortable(0, false);
		sorter.setSortable(1, false);

		table.setRowSorter(sorter);
		// Only one row can be selected
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 4 leaves the view but stays in the model, where the code reads the event object
		// from.
		table.removeColumn(table.getColumnModel().getColumn(4)); // Remove the event column from view
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);

		table.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e){
				int selectedRow = table.rowAtPoint(e.getPoint());

				if (selectedRow != -1){
					// turn off track ...
					
					if (track){
						setTrack(false);
					}
					// and record new selection that we have clicked on
					currentSelectedRow = selectedRow;
					currentSelectedEvent = getEvent(currentSelectedRow);
					outputSelection();

					topViewRow = getTopViewRow(); // Keep record of top view row
					topViewEvent = getEvent(topViewRow);
					bottomViewRow = getBottomViewRow(); // Keep record of bottom view row
					bottomViewEvent = getEvent(bottomViewRow);		
				}
			}
		});

		// These indexes are taken after column 4 is removed and before any user reordering, so 1
		// is the time column and 2 the delta column.
		table.getColumnModel().getColumn(1).setCellRenderer(new TimeCellRenderer()); // Format time column
		table.getColumnModel().getColumn(2).setCellRenderer(new DeltaCellRenderer()); // Format delta column
		Dimension dim = new Dimension(0, 0);
		table.setIntercellSpacing(new Dimension(dim));
		setUpColumnWidths();

		// Place the table within a trace scroll pane...
		tableScrollPane = new TraceScrollPane(table);
		tableScrollPane.setWheelScrollingEnabled(true);

		// Create the filter and export buttons
				
		filterButton = new JButton();
		filterButton.setEnabled(false);
		filterButton.setActionCommand("FILTER");
		filterButton.addActionListener(this);
		filterButton.setIcon(new FilterIcon(true));
		filterButton.setDisabledIcon(new FilterIcon(false));
		filterButton.setToolTipText("Filter Monitors");

		exportButton = new JButton();
		exportButton.setActionCommand("EXPORT");
		exportButton.addActionListener(this);
		exportButton.setIcon(new ExportIcon(true));
		exportButton.setDisabledIcon(new ExportIcon(false));
		exportButton.setToolTipText("Export Trace Table");
		exportButton.setEnabled(false);

		fc = new JFileChooser();
		fc.addChoosableFileFilter(new ExtensionFilter("CSV (Comma delimited) (*.csv)", ".csv"));
		fc.setAcceptAllFileFilterUsed(false);

		// Dialog used to filter monitors
		settingsDialog = new TraceTableSettingsDialog(null, this, db);
		
		//Add regex filter text field
		JLabel filterTextLabel = new JLabel("RegEx Filter:");
		filterText = new JTextField();
		filterText.setEnabled(false);
		filterText.setToolTipText("Filter table using regular expressions");
		filterTextLabel.setLabelFor(filterText);
		filterText.setColumns(20);
		filterText.getDocument().addDocumentListener(new DocumentListener(){

			@Override
			public void changedUpdate(DocumentEvent e) {
				newFilter();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				newFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				newFilter();
			}
		});
		
		//Finally group components
		List<Component> buttonPanel = new ArrayList<Component>();
		buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		buttonPanel.add(filterTextLabel);
		buttonPanel.add(filterText);
		buttonPanel.add(Box.createRigidArea(new Dimension(5,0)));
		buttonPanel.add(filterButton);
		buttonPanel.add(exportButton);
		JComponent controlPanel = controlbar.initialise(buttonPanel);
		
		// the event information pane...
		hView = HView.create();

		eventInfoScrollPane = new JScrollPane(hView.getComponent());

		// add in the scroll panes to split pane ...
		tablePane = new JPanel();
		tablePane.setLayout(new BorderLayout());
		tablePane.add(tableScrollPane, BorderLayout.CENTER);
		tablePane.add(controlPanel, BorderLayout.NORTH);

		topLevelSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePane, eventInfoScrollPane);

		topLevelSplitPane.setDividerLocation(400);

		Dimension minimumSize = new Dimension(0, 0);
		tablePane.setMinimumSize(minimumSize);
		eventInfoScrollPane.setMinimumSize(minimumSize);

		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setLayout(new TraceLayoutManager());

		layeredPane.add(topLevelSplitPane);

		add(layeredPane);

		// The first newFilter call installs the regex filter for the empty field and sets
		// filterChanged.
		controlbar.showSettingsDialog();
		//make sure filter works
		newFilter();

	}


	// Handles the filter and export buttons and the update timer.
	@Override
	public void actionPerformed(ActionEvent e) {
		// Search for specific command...
		if (e.getActionCommand() != null) {
			// Settings option selected...
			if (e.getSource() == filterButton) {
				settingsDialog.setSize(settingsDialog.getPreferredSize());
				settingsDialog.setLocationRelativeTo(null);
				settingsDialog.setVisible(true);
			}

			if (e.getSource() == exportButton) {
				int returnVal = fc.showDialog(TraceTableViewPanel.this, "Export");

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// check file name must end with an extension
					String path = file.getAbsolutePath();
					String extension = ".csv";
					// The chooser filter does not force an extension, so ".csv" is added to any
					// name that lacks it.
					if (!path.endsWith(extension)) {
						file = new File(path + extension);
					}
					PrintWriter out = null;
					try {
						out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
					} catch (IOException e1) {
						logger.warning("Problem creating file " + file + ". " + e1.getMessage());
						return;
					}
					// Export file...
					for (int c = 0; c < table.getColumnCount(); c++) {
						if (c != 0) {
							out.print(",");
						}
						out.print(table.getColumnModel().getColumn(c).getHeaderValue().toString());
					}
					out.println();
					for (int r = 0; r < table.getRowCount(); r++) {
						for (int c = 0; c < table.getColumnCount(); c++) {
							if (c != 0) {
								out.print(",");
							}
							out.print('"'); // To preserve commas in output
							Object value = table.getValueAt(r, c);
							out.print(value != null ? value.toString().replace("\"", "\"\"") : "");
							out.print('"');
						}
						out.println();
					}
					out.close();
				}
			}
		}
		// if we come here by any action and updates are enabled, update
		if (update) {
			updateViewFromDatabase();
		}
	}

	MonitorFilterInfo getMonitorFilterInfo(){
		return monFilterInfo;
	}

	private void updateViewFromDatabase() {

		updateViewFromDatabase(false);
	}

	/**
	 * @param dbChanged Only needs to be true if the selected trace node has just changed.
	 * False if this is called by one of the external events such as the settings dialog
	 * (to keep the filtering intact).
	 */
	void updateViewFromDatabase(boolean dbChanged) {
		// A new trace node empties the table at once, so old rows are not shown while the worker
		// runs, and the monitor filter starts again with every monitor.
		if (dbChanged){
			// only cleared when the database changes. This is usually a new
			// trace node selection
			model.setEvents(new ITraceEvent[]{});
			// reset the filter to select all monitors
			settingsDialog.updateMonitors(db.getMonitorIds());
			monFilterInfo.clearFiltering();
			appliedSeq = workerSeq;
		}

		// The snapshot is read and sorted off the Swing thread. The model is only replaced in
		// done(), which runs on the Swing thread.
		final int seq = ++workerSeq;
		SwingWorker<ITraceEvent[], Object> worker = new SwingWorker<ITraceEvent[], Object>() {
			private ITraceEvent[] helper = new ITraceEvent[0];
			@Override
			public ITraceEvent[] doInBackground() {

				List<ITraceEvent> events = null;
				if (monFilterInfo.allMonitors()){
					events = db.getSnapshot(TraceFilter.allInMemoryEvents()).getEvents();
				}else{
					events = db.getSnapshot(TraceFilter.allInMemoryEvents(monFilterInfo.getFilteredInMonitors())).getEvents();
				}

				ITraceEvent[] eventArray = events.toArray(helper);
				if (SORT_EVENTS) {
					// Arrays.sort on objects is stable, so events with equal local time stamps
					// keep their snapshot order. binarySearchForTableIndex depends on this
					// ordering.
					Arrays.sort(eventArray, new Comparator<ITraceEvent>() {

						@Override
						public int compare(ITraceEvent o1, ITraceEvent o2) {
							if (o1.getLocalTimeStamp() < o2.getLocalTimeStamp()) {
								return -1;
							}
							if (o1.getLocalTimeStamp() > o2.getLocalTimeStamp()) {
								return 1;
							}
							return 0;
						}
					});
				}
				return eventArray;
			}

			@Override
			protected void done() {
				try{
					if (seq <= appliedSeq) {
						return;
					}
					ITraceEvent[] events = get();
					appliedSeq = seq;
					model.setEvents(events);
				}catch (Exception ignore){
					TraceTableViewPanel.this.logger.throwing(getClass().getName(), "done()", ignore);
				}
			}
		};
		worker.execute();
	}

	private void setUpdate(boolean update) {
		this.update = update;
	}

	private void setTrack(boolean track) {
		this.track = track;
	}

	private int getTopViewRow() {
		int rowIndex = table.rowAtPoint(tableScrollPane.getViewport()
				.getViewPosition());
		return rowIndex;
	}

	private int getBottomViewRow() {

		Point viewPosition = tableScrollPane.getViewport().getViewPosition();
		Rectangle viewRect = tableScrollPane.getViewport().getViewRect();
		Point bottomLeftPoint = new Point((int) viewPosition.getX(),
				(int) (viewPosition.getY() + viewRect.getHeight()) - 1);
		int rowIndex = table.rowAtPoint(bottomLeftPoint);

		return rowIndex;
	}

	/**
	 * Returns null for a negative row and for any failed lookup, so callers may store -1 rows
	 * safely.
	 */
	private ITraceEvent getEvent(int tableRow) {
		if (tableRow < 0){
			return null;
		}else{
			ITraceEvent event = null;
			try{
				event  = (ITraceEvent) table.getModel().getValueAt(table.convertRowIndexToModel(tableRow), TraceTableModel.EVENT_COLUMN);
			}catch (Throwable t){
				logger.throwing(getClass().getName(), "getEvent()", t);
			}
			return event;
		}
	}


	/**
	 * Searches for the event in the table and returns the corresponding view (table) index, or -1.
	 */
	int binarySearchForTableIndex(ITraceEvent e) {
		
		if (e == null) {
			return -1;
		}

		int first = 0;
		int last = table.getRowCount() - 1;

		while (first <= last) {
			// first and last are view row counts, so their sum stays far below int overflow.
			int mid = (first + last) / 2;
			ITraceEvent midEvent = getEvent(mid);

			// Matching is by identity, not by equal fields, so a rebuilt event with the same
			// contents is not found.
			if (midEvent == e) {
				return mid;
			} else if (midEvent.getLocalTimeStamp() > e.getLocalTimeStamp()) {
				last = mid - 1;
			} else if (midEvent.getLocalTimeStamp() < e.getLocalTimeStamp()) {

				first = mid + 1;

			} else {
				// events must have same timestamp
				// check upwards and downwards
				int i = mid + 1;
				while (i < table.getRowCount()) {
					ITraceEvent iEvent = getEvent(i);
					if (iEvent == e) {
						return i;
					} else if (iEvent.getLocalTimeStamp() != e.getLocalTimeStamp()) {
						break;
					}
					i++;
				}

				i = mid - 1;
				while (i > -1) {
					ITraceEvent iEvent = getEvent(i);
					if (iEvent == e) {
						return i;
					} else if (iEvent.getLocalTimeStamp() != e.getLocalTimeStamp()) {
						break;
					}
					i--;
				}
				return -1;
			}
		}
		return -1;
	}
	private void newFilter() {

		// Call setRowFilter with our filter
		RowFilter<TraceTableModel, Object> rf = null;
		// If current expression doesn't parse, don't update.
		try {
			// On a bad pattern the previous row filter stays in place and filterChanged is not
			// set.
			rf = new TraceRegExFilter(filterText.getText());
		} catch (java.util.regex.PatternSyntaxException e) {
			return;
		}
		sorter.setRowFilter(rf);

		// Tells tableChanged to drop the remembered top and bottom rows on its next pass.
		filterChanged = true;

	}

	private void setUpColumnWidths() {

		TableColumn column = null;
		for (int i = 0; i < table.getColumnCount(); i++) {
			column = table.getColumnModel().getColumn(i);
			switch (i) {
			case 0:
				column.setPreferredWidth(250);
				break;
			case 1:
				column.setPreferredWidth(120);
				break;
			case 2:
				column.setPreferredWidth(120);
				break;
			case 3:
				column.setPreferredWidth(800);
				break;
			}
		}
	}

	private void outputSelection() {
		{
			int selectedRow = table.getSelectionModel().getLeadSelectionIndex();

			if (selectedRow < 0) {
				return; // no selection nothing to do
			}

			int selectedMdlRow = table.convertRowIndexToModel(selectedRow);
			ITraceEvent event = (ITraceEvent) model.getValueAt(selectedMdlRow, TraceTableModel.EVENT_COLUMN);

			if (event == null) {
				return;
			}
			
			// Event-loss markers show the fixed one-line node built in the constructor instead of
			// decoded fields.
			if (event.getKind() == ITraceEvent.Kind.EVENT_LOSS){
				// show the node representing an event loss
				hView.changeRootNode(eventLostRoot);
				return;
			}

			ITraceDecodedData decodedData = event.getDecodedData();

			// Show high level representation
			if (decodedData == null) {
				hView.changeRootNode(null);
				return;
			}
			Map<Object, Object> fields = decodedData.getFields();
			if (fields == null) {
				hView.changeRootNode(null);
				return;
			}

			ITraceDisplayNode root = (ITraceDisplayNode)
					fields.get(ITraceDecodedData.Field.HIERARCHICAL_INFO);
			hView.changeRootNode(root);
		}

	}


	// Determines if given table cell is fully visible within scroll pane view port...
	private boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
		// A table not placed directly in a viewport is treated as not visible.
		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}
		JViewport viewport = (JViewport) table.getParent();
		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();
		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		// Check if view contains complete cell...
		return new Rectangle(viewport.getExtentSize()).contains(rect);
	}

	// Determines if given table cell is only partially visible within scroll pane view port...
	private boolean isCellPartiallyVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}
		JViewport viewport = (JViewport) table.getParent();
		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();
		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		Rectangle viewRect = new Rectangle(viewport.getExtentSize());
		// Check if view overlaps the cell without containing all of it...
		return (!viewRect.contains(rect)) && viewRect.intersects(rect);
	}
}
