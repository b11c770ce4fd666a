/*
 * Links the EyeQ sweep controls of an eye sweep panel to an eye monitor model and an auto-sweep
 * controller. The overridden setup hooks fetch components by ID, build the combo models, wire the
 * callbacks and trim the chart popup menu. Each "FINISHED" property change snapshots the model
 * into a DatasetObject and appends a table row that holds the snapshot in column 6. Selecting a
 * row pushes its snapshot back into the model and controller. The popup menu actions read column 6
 * to load settings, delete rows, build reports, export or save CSV, and isDeletingTableRows keeps
 * deletion from triggering the selection reload.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.gui.ExportFileFilter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;

@SuppressWarnings("serial")
public class EyeSweepPanelEyeQObserver extends EyeSweepPanelObserver {
	/**
	 * Snapshot of the model's result at one moment, stored in the status table's column 6. The
	 * constructor copies only the BER matrix and eye measurements. The initial test case and the
	 * results map stay null until setTestCase and setTestCaseResults are called.
	 */
	public class DatasetObject {
		private Double[][] berResult;
		private String eyeWidthString;
		private Integer eyeWidth;
		private Integer eyeHeight;
		private String eyeOpeningReportString;
		private String[] eyeOpeningExportStrings;
		private ITransceiverTestCase initialTestCase;
		Map<ITransceiverTestCase, TestRunResults> testCaseResults;

		public DatasetObject(EyeMonitorModel model) {
			berResult = model.getBerResult();
			eyeWidthString = model.getEyeWidthString();
			eyeWidth = model.getEyeWidth();
			eyeHeight = model.getEyeHeight();
			// The report and export strings are derived from the width read on the line above, so
			// they always match the stored eyeWidth.
			eyeOpeningReportString = model.getEyeOpeningReportString(eyeWidth);
			eyeOpeningExportStrings = model.getEyeOpeningStrings(eyeWidth);
		}

		public Double[][] getBerResult() {
			return berResult;
		}

		/**
		 * JTable's default renderer displays an Object cell through toString, so the column-6 cell
		 * shows the model's own width string.
		 */
		public String toString() {
			return eyeWidthString;
		}

		public void setTestCase(ITransceiverTestCase initialTestCase) {
			// Holds a new TransceiverTestCase built from the argument rather than the caller's
			// object.
			this.initialTestCase = new TransceiverTestCase(initialTestCase);
		}

		public ITransceiverTestCase getInitialTestCase() {
			return initialTestCase;
		}

		public void setTestCaseResults(Map<ITransceiverTestCase, TestRunResults> testCaseResults) {
			this.testCaseResults = cloneTestCaseResults(testCaseResults);
		}

		public Map<ITransceiverTestCase, TestRunResults> getTestCaseResults() {
			return testCaseResults;
		}

		public String getEyeWidthString() {
			// Unlike toString, this formats the numeric width and falls back to the NA text when
			// the model had no width.
			return eyeWidth == null ? TransceiverStrings.NA.toString() : eyeWidth.toString();
		}

		public String getEyeHeightString() {
			return eyeHeight == null ? TransceiverStrings.NA.toString() : eyeHeight.toString();
		}

		public String getEyeOpeningReportString() {
			return eyeOpeningReportString;
		}

		public String getEyeOpeningPicosecondsString() {
			// Assumes the array from getEyeOpeningStrings has at least two entries: element 0
			// backs this getter and element 1 backs the UI getter.
			return eyeOpeningExportStrings[0];
		}

		public String getEyeOpeningUiString() {
			return eyeOpeningExportStrings[1];
		}
	}

	/**
	 * Shallow copy into a new HashMap. Adding or removing entries in the source later does not
	 * change the copy, but both maps share the same key and value objects. A null map fails at
	 * entrySet.
	 */
	public static Map<ITransceiverTestCase, TestRunResults> cloneTestCaseResults(
			Map<ITransceiverTestCase, TestRunResults> testCaseResults) {
		Map<ITransceiverTestCase, TestRunResults> testCaseResultsClone = new HashMap<ITransceiverTestCase, TestRunResults>();
		Set<Map.Entry<ITransceiverTestCase, TestRunResults>> set = testCaseResults.entrySet();
		for (Map.Entry<ITransceiverTestCase, TestRunResults> e : set) {
			testCaseResultsClone.put(e.getKey(), e.getValue());
		}
		return testCaseResultsClone;
	}

	private static final String DELETE_MENU_NAME = "Delete";
	private static final String CREATE_REPORT_MENU_NAME = "Create Report";
	private static final String LOAD_SETTINGS_MENU_NAME = "Apply Settings to Device";
	private static final String EXPORT_MENU_NAME = "Export...";
	private static final String IMPORT_MENU_NAME = "Import...";
	private static final String SAVE_RESULTS_MENU_NAME = "Save Table Results...";
	private static final String SAVE_RESULTS_DIALOG_NAME = "Save";

	private AutoSweepControllerEyeMonitor asc = null;

	/**
	 * Raised only while the Delete action removes rows, so the selection listener ignores the
	 * selection events that row removal fires.
	 */
	private boolean isDeletingTableRows = false;

	private JComboBox testModeComboBox;
	private EyeMonitorModel model;

	private JCheckBoxMenuItem centerEyeMenuItem;
	/**
	 * Starts true and is passed to setBerResult and to imported entries, so loaded results are
	 * centered unless the user turned Center Eye off.
	 */
	private boolean isCenterEyeMenuItemSelected = true;

	private JComboBox acquisitionModeCombo;
	private JComboBox horizontalPhaseStepIntervalCombo;
	private JLabel targetBitErrorRateLabel;
	private JRadioButton targetVerticalPhaseStepRadioButton;
	private JComboBox targetBitErrorRateCombo;
	private JRadioButton oneDEyeQModeRadioButton;
	private JComboBox verticalPhaseStepIntervalCombo;
	private ChartPanel3D bitErrorRateChartPanel;
	private JTable statusTable;
	private JButton buttonStart;
	private JButton buttonStop;
	private JButton buttonReset;
	private JButton buttonCreateReport;

	/**
	 * Two models take turns in targetBitErrorRateCombo: BER targets for the non-2D mode, and
	 * vertical phase steps for 2D mode.
	 */
	private ComboBoxModel targetBitErrorRateModel;
	private ComboBoxModel targetVerticalPhaseStepModel;

	public EyeSweepPanelEyeQObserver(EyeSweepPanel eyeSweepPanel, AutoSweepControllerEyeMonitor controller) {
		super(eyeSweepPanel);
		asc = controller;
		initialize();
	}

	@Override
	void preInitialization() {
		asc.addObserver(this);
		model = asc.getModel();
		model.addPropertyChangeListener(this);
		// Defaults to 3D only when the receiver supports an EyeQ vertical step. postInitialization
		// forces 2D otherwise.
		model.setChartMode(eyeSweepPanel.receiverDevice.hasEyeQVerticalStep() ? EChartMode.CHART_MODE_3D : EChartMode.CHART_MODE_2D);
	}

	@Override
	void initializeMemberVariables(Map<EComponentID, Component> componentMap) {
		testModeComboBox = (JComboBox) componentMap.get(EComponentID.ADVANCED_TEST_MODE_COMBO_BOX);
		acquisitionModeCombo = (JComboBox) componentMap.get(EComponentID.EYEQ_MODE_COMBO_BOX);
		horizontalPhaseStepIntervalCombo = (JComboBox) componentMap.get(EComponentID.EYEQ_HORIZONTAL_PHASE_STEP_INTERVAL_COMBO_BOX);
		targetBitErrorRateLabel = (JLabel) componentMap.get(EComponentID.EYEQ_TARGET_BIT_ERROR_RATE_LABEL);
		targetVerticalPhaseStepRadioButton = (JRadioButton) componentMap.get(EComponentID.EYEQ_TARGET_VERTICAL_PHASE_STEP_RADIO_BUTTON);
		targetBitErrorRateCombo = (JComboBox) componentMap.get(EComponentID.EYEQ_TARGET_BIT_ERROR_RATE_COMBO_BOX);
		oneDEyeQModeRadioButton = (JRadioButton) componentMap.get(EComponentID.EYEQ_ONE_D_EYEQ_MODE_RADIO_BUTTON);
		verticalPhaseStepIntervalCombo = (JComboBox) componentMap.get(EComponentID.EYEQ_VERTICAL_PHASE_STEP_INTERVAL_COMBO_BOX);
		bitErrorRateChartPanel = (ChartPanel3D) componentMap.get(EComponentID.EYEQ_CHART_PANEL);
		statusTable = (JTable) componentMap.get(EComponentID.EYEQ_STATUS_TABLE);
		buttonStart = (JButton) componentMap.get(EComponentID.ADVANCED_START_BUTTON);
		buttonStop = (JButton) componentMap.get(EComponentID.ADVANCED_STOP_BUTTON);
		buttonReset = (JButton) componentMap.get(EComponentID.ADVANCED_RESET_BUTTON);
		buttonCreateReport = (JButton) componentMap.get(EComponentID.ADVANCED_CREATE_REPORT_BUTTON);
		// Grouping the two radio buttons makes them mutually exclusive.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(targetVerticalPhaseStepRadioButton);
		buttonGroup.add(oneDEyeQModeRadioButton);
	}

	@Override
	void initializeCallbacks() {
		// In 2D mode the shared combo lists vertical phase steps and the radio buttons appear. The
		// step interval combo is enabled only when targeting a vertical step with "all" selected.
		// Any other mode restores the BER target list and label and hides the radio buttons.
		new ComboBoxCallback(acquisitionModeCombo, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				model.setChartMode((EChartMode) selectedItem);
				if (selectedItem.equals(EChartMode.CHART_MODE_2D)) {
					if (oneDEyeQModeRadioButton.isSelected()) {
						targetBitErrorRateCombo.setEnabled(false);
					}
					targetBitErrorRateCombo.setModel(targetVerticalPhaseStepModel);
					targetBitErrorRateLabel.setVisible(false);
					targetVerticalPhaseStepRadioButton.setVisible(true);
					oneDEyeQModeRadioButton.setVisible(true);
					if ((targetVerticalPhaseStepRadioButton.isSelected())
						&& (targetVerticalPhaseStepModel.getSelectedItem().equals("all"))) {
						verticalPhaseStepIntervalCombo.setEnabled(true);
					} else {
						verticalPhaseStepIntervalCombo.setEnabled(false);
					}
				} else {
					targetBitErrorRateCombo.setEnabled(true);
					targetBitErrorRateCombo.setModel(targetBitErrorRateModel);
					targetBitErrorRateLabel.setVisible(true);
					targetVerticalPhaseStepRadioButton.setVisible(false);
					oneDEyeQModeRadioButton.setVisible(false);
					verticalPhaseStepIntervalCombo.setEnabled(true);
				}
			}
		};

		new ComboBoxCallback(horizontalPhaseStepIntervalCombo, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				model.setHorizontalPhaseStepInterval((Integer) selectedItem);
			}
		};

		new ComboBoxCallback(verticalPhaseStepIntervalCombo, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				model.setVerticalPhaseStepInterval((Integer) selectedItem);
			}
		};

		new ComboBoxCallback(targetBitErrorRateCombo, this) {
			@Override
			public void call(Object selectedItem) throws Exception {
				// The same combo means different things by mode. Its value is read as a vertical
				// phase step in 2D and as a bit error rate otherwise.
				if (
					acquisitionModeCombo.getSelectedItem().equals(
					EChartMode.CHART_MODE_2D)
				) {
					if (
						targetVerticalPhaseStepModel.getSelectedItem().equals(
						"all")
					) {
						// Choosing "all" passes Integer.MIN_VALUE to the model instead of a step
						// index, and the interval combo becomes usable.
						model.setVerticalPhaseStepToScan(Integer.MIN_VALUE);
						verticalPhaseStepIntervalCombo.setEnabled(true);
					} else {
						// Any item other than "all" from the index model is cast to Integer, for
						// example -5. A single step needs no interval, so that combo is disabled.
						model.setVerticalPhaseStepToScan((Integer) selectedItem);
						verticalPhaseStepIntervalCombo.setEnabled(false);
					}
				} else {
					model.setTargerBitErrorRate((EBitErrorRate) selectedItem);
				}
			}
		};

		new ButtonCallback(targetVerticalPhaseStepRadioButton) {
			@Override
			public void call() throws Exception {
				// Leaving 1D mode re-enables the step combo. The interval combo is re-enabled only
				// for "all" and is otherwise left as it was.
				model.setOneDEyeQMode(false);
				targetBitErrorRateCombo.setEnabled(true);
				if (targetVerticalPhaseStepModel.getSelectedItem().equals(
						"all")) {
					verticalPhaseStepIntervalCombo.setEnabled(true);
				}
			}
		};
		new ButtonCallback(oneDEyeQModeRadioButton) {
			@Override
			public void call() throws Exception {
				model.setOneDEyeQMode(true);
				targetBitErrorRateCombo.setEnabled(false);
				verticalPhaseStepIntervalCombo.setEnabled(false);
			}
		};

		// The start and stop buttons are shared with other test modes, so they act only while EYEQ
		// is selected.
		new ButtonCallback(buttonStart) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ)) {
					asc.startSweep();
				}
			}
		};
		new ButtonCallback(buttonStop) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ)) {
					asc.stopSweep();
				}
			}
		};

		new ButtonCallback(buttonReset) {
			@Override
			public void call() throws Exception {
				if (testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ)) {
					model.reset();
				}
				// The controller reset runs in every mode, but the model is cleared only in EYEQ
				// mode.
				asc.resetSweep();
			}
		};

		new ButtonCallback(buttonCreateReport) {
			@Override
			public void call() throws Exception {
				if ((testModeComboBox.getSelectedItem().equals(ETestMode.EYEQ))
						|| (testModeComboBox.getSelectedItem().equals(ETestMode.COMBINED))) {
					createReport();
				}
			}
		};
		statusTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skipped during deletion and while sweeping, so a running sweep's live data is
				// not replaced by a stored snapshot.
				if (!isDeletingTableRows && !asc.isSweeping()) {
					int row = statusTable.getSelectedRow();
					if (row != -1) {
						// Column 6 holds the DatasetObject. Its BER matrix is loaded with the
						// current centering choice, and its test case results go back to the
						// controller.
						DatasetObject datasetObject = (DatasetObject) statusTable.getValueAt(row, 6);
						model.setBerResult(datasetObject.getBerResult(), isCenterEyeMenuItemSelected);
						asc.setTestCaseResults(datasetObject.getInitialTestCase(), datasetObject.getTestCaseResults());
					}
				}
			}
		});

		// Each item overrides isEnabled, so its enabled state is worked out from the current
		// selection every time Swing queries it. Import has no override and stays enabled.
		statusTable.setComponentPopupMenu(new JPopupMenu() {
			{
				// Load Settings
				add(new JMenuItem(LOAD_SETTINGS_MENU_NAME) {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								int row = statusTable.getSelectedRow();
								if (row != -1) {
									DatasetObject datasetObject = (DatasetObject) statusTable.getValueAt(row, 6);
									ITransceiverTestCase testCase = datasetObject.getInitialTestCase();
									asc.loadSettings(testCase, eyeSweepPanel.transmitterDevice, eyeSweepPanel.receiverDevice);
								}
							}
						});
					}

					@Override
					public boolean isEnabled() {
						// Loading settings needs exactly one row, because only one test case can
						// be applied to the devices.
						return (statusTable.getSelectedRowCount() == 1);
					}
				});

				// Delete
				add(new JMenuItem(DELETE_MENU_NAME) {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// View indices are converted to model indices and sorted in
								// descending order. With rows 2 and 5 selected, removing 5 first
								// leaves index 2 valid. Ascending order would remove 2, and the
								// old row 5 would shift to index 4, so index 5 would hit the wrong
								// row.
								List<Integer> selectedRows = new Vector<Integer>();
								for (int i : statusTable.getSelectedRows()) {
									selectedRows.add(statusTable.convertRowIndexToModel(i));
								}
								Collections.sort(selectedRows, Collections
										.reverseOrder());
								// The finally block clears the flag even if removeRow throws, so
								// the selection listener is not left disabled.
								try {
									isDeletingTableRows = true;
									DefaultTableModel tableModel = (DefaultTableModel) statusTable.getModel();
									for (int i : selectedRows) {
										tableModel.removeRow(i);
									}
								} finally {
									isDeletingTableRows = false;
								}
							}
						});
					}

					@Override
					public boolean isEnabled() {
						return (statusTable.getSelectedRow() != -1);
					}
				});

				// Create Report
				add(new JMenuItem(CREATE_REPORT_MENU_NAME) {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								createReport();
							}
						});
					}

					@Override
					public boolean isEnabled() {
						return (statusTable.getSelectedRow() != -1);
					}
				});

				// Import
				add(new JMenuItem(IMPORT_MENU_NAME) {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Set 3D Mode
								if (eyeSweepPanel.receiverDevice.hasEyeQVerticalStep()) {
									acquisitionModeCombo.setSelectedItem(EChartMode.CHART_MODE_3D);
									isCenterEyeMenuItemSelected = true;
								}
								EyeQStatusEntryCollection entryCollection = new EyeQStatusEntryCollection(
										eyeSweepPanel);
								for (EyeQStatusEntry entry : entryCollection.getEntries()) {
									asc.setTestCaseResults(entry, isCenterEyeMenuItemSelected);
									// Calling onPropertyChange directly appends a table row for
									// each imported entry, as if a sweep had just finished.
									onPropertyChange("FINISHED");
								}
							}
						});
					}
				});
				// Export
				add(new JMenuItem(EXPORT_MENU_NAME) {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Builds the same table that createReport builds for the selected
								// rows, but writes it straight to CSV instead of opening the
								// editor.
								TableReportEditor resultTableEditor = asc
										.createTableReportEditor(getReportName());
								for (int row : statusTable.getSelectedRows()) {
									DatasetObject datasetObject = (DatasetObject) statusTable
											.getValueAt(row, 6);
									asc.insertResult(resultTableEditor
											.getTableModel(), datasetObject
											.getInitialTestCase(),
											datasetObject.getTestCaseResults());
								}
								resultTableEditor
										.getTable()
										.export_to_csv(
												eyeSweepPanel);
							}
						});
					}

					@Override
					public boolean isEnabled() {
						return (statusTable.getSelectedRow() != -1);
					}
				});

				add(new JMenuItem(SAVE_RESULTS_MENU_NAME) {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								JFileChooser fc = new JFileChooser();
								fc.setAcceptAllFileFilterUsed(false);
								fc.addChoosableFileFilter(new ExportFileFilter());
								// Both name formats contain colons, at least the one after
								// "Report", so they become dashes to give a usable default file
								// name.
								fc.setSelectedFile(new File(getReportName().replaceAll(":", "-") + ".csv"));
								int rc = fc.showDialog(
										eyeSweepPanel,
										SAVE_RESULTS_DIALOG_NAME);
								if (rc == JFileChooser.APPROVE_OPTION) {
									try {
										FileWriter out = new FileWriter(
												fc.getSelectedFile());
										// The transmitter and receiver headers are written once,
										// then each selected row is written by the transmitter and
										// then the receiver. The inner finally closes the writer
										// even if a write fails. A failure in opening or writing
										// shows the error dialog instead of the success one.
										try {
										eyeSweepPanel.transmitterDevice.writeReportHeader(out);
										eyeSweepPanel.receiverDevice.writeReportHeader(out);
										for (int row : statusTable
												.getSelectedRows()) {
											DatasetObject datasetObject = (DatasetObject) statusTable
													.getValueAt(row, 6);
											eyeSweepPanel.transmitterDevice.writeTestCaseToReport(
													out, datasetObject);
											eyeSweepPanel.receiverDevice.writeTestCaseToReport(
													out, datasetObject);
										}
										} finally {
											out.close();
										}
										JOptionPane
												.showMessageDialog(
														eyeSweepPanel,
														"Saved to "
																+ fc
																		.getSelectedFile()
																+ " successfully.");
									} catch (IOException e1) {
										JOptionPane
												.showMessageDialog(
														eyeSweepPanel,
														"Failed to save to "
																+ fc
																		.getSelectedFile()
																+ ".", "",
														JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						});
					}

					@Override
					public boolean isEnabled() {
						return (statusTable.getSelectedRow() != -1);
					}
				});
			}
		});

	}

	@Override
	void initializeComboBoxModels() {
		targetBitErrorRateModel = new DefaultComboBoxModel<EBitErrorRate>(EBitErrorRate.values());
		targetVerticalPhaseStepModel = new IndexComboBoxModel("all", -63, 63);
		targetBitErrorRateCombo.setModel(targetBitErrorRateModel);
		targetBitErrorRateLabel.setText("Target bit error rate:");
	}

	@Override
	void postInitialization() {
		// The cast reaches JFreeChart's built-in popup menu.
		JPopupMenu chartPanelPopupMenu = ((ChartPanel) bitErrorRateChartPanel).getPopupMenu();
		// Strip the default chart menu entries that do not apply here
		chartPanelPopupMenu.remove(10);
		// Entries are removed from the highest index down and index 0 last, so each index still
		// refers to the menu's original position. Removing index 0 first would shift every later
		// entry down by one.
		chartPanelPopupMenu.remove(9);
		chartPanelPopupMenu.remove(8);
		chartPanelPopupMenu.remove(7);
		chartPanelPopupMenu.remove(6);
		chartPanelPopupMenu.remove(5);
		chartPanelPopupMenu.remove(4);
		chartPanelPopupMenu.remove(0);
		// The Center Eye item overrides isEnabled and isSelected, so its check mark comes from the
		// model having an eye width and from the shared flag, not from the item's own stored
		// state.
		centerEyeMenuItem = new JCheckBoxMenuItem("Center Eye"){
			{
				addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// A click while no eye width exists is ignored, leaving the flag
						// unchanged.
						if (!isEnabled()) {
							return;
						}
						if (isCenterEyeMenuItemSelected) {
							isCenterEyeMenuItemSelected = false;
							EyeSweepPanelEyeQObserver.this.model.undoCenterEye();
						} else {
							isCenterEyeMenuItemSelected = true;
							EyeSweepPanelEyeQObserver.this.model.centerEye();
						}
					}
				});
			}
			
			public boolean isEnabled() {
				return EyeSweepPanelEyeQObserver.this.model.getEyeWidth() != null;
			}
			
			public boolean isSelected() {
				return isEnabled() && isCenterEyeMenuItemSelected;
			}
		};
		
		chartPanelPopupMenu.add(centerEyeMenuItem);
		// Receivers without a vertical step are forced into 2D. Otherwise
		// target-vertical-phase-step is preselected and both radio buttons are hidden, because the
		// 2D branch of the acquisition callback is what shows them.
		if (!eyeSweepPanel.receiverDevice.hasEyeQVerticalStep()) {
			acquisitionModeCombo.setSelectedItem(EChartMode.CHART_MODE_2D);
		} else {
			targetVerticalPhaseStepRadioButton.setSelected(true);
			targetVerticalPhaseStepRadioButton.setVisible(false);
			oneDEyeQModeRadioButton.setVisible(false);
		}

	}

	@Override
	void onPropertyChange(String property) {
		if (property != null) {
			if (property.equals("FINISHED")) {
				// Snapshots the model as it stands on "FINISHED", gets the row cells from the
				// controller, then selects the new last row. When no sweep is running and no
				// deletion is in progress, that selection lets the listener reload the snapshot.
				DefaultTableModel tableModel = (DefaultTableModel) statusTable.getModel();
				DatasetObject datasetObject = new DatasetObject(model);
				Object[] rowData = asc.getCurrentTestCaseRowData(eyeSweepPanel.transmitterDevice, eyeSweepPanel.receiverDevice,
						datasetObject);
				tableModel.addRow(rowData);
				int row = tableModel.getRowCount() - 1;
				statusTable.getSelectionModel().setSelectionInterval(row, row);
				// The scroll is deferred to a later event so it runs after the table has handled
				// the row it was just given.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						statusTable.scrollRectToVisible(statusTable.getCellRect(statusTable.getRowCount() - 1, 0, true));
					}
				});
			}
		}
	}

	@Override
	protected boolean isShowing() {
		ETestMode mode = getCurrentlySelectedTestMode();
		// This observer counts as showing in both EYEQ and COMBINED test modes.
		return mode == ETestMode.COMBINED || mode == ETestMode.EYEQ;
	}

	/**
	 * A single selected row with a dated test case is named after that date's toString. Anything
	 * else, including no selection or several rows, uses the current time formatted as yyyy-MM-dd
	 * HH:mm:ss.
	 */
	private String getReportName() {
		String name = null;
		if (statusTable.getSelectedRowCount() == 1) {
			int row = statusTable.getSelectedRow();
			DatasetObject datasetObject = (DatasetObject) statusTable.getValueAt(row, 6);
			Date date = datasetObject.getInitialTestCase().getDate();
			if (date != null) {
				name = "Report: " + datasetObject.getInitialTestCase().getDate().toString();
			}
		}
		if (name == null) {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			name = "Report: " + sdf.format(cal.getTime());
		}
		return name;

	}

	/**
	 * Inserts the results of every selected row, in view order, into a new report editor and then
	 * shows it. With no row selected, the editor opens without any inserted results.
	 */
	private void createReport() {
		TableReportEditor resultTableEditor = asc.createTableReportEditor(getReportName());
		for (int row : statusTable.getSelectedRows()) {
			DatasetObject datasetObject = (DatasetObject) statusTable.getValueAt(row, 6);
			asc.insertResult(resultTableEditor.getTableModel(), datasetObject.getInitialTestCase(), datasetObject
					.getTestCaseResults());
		}
		asc.showTableReportEditor(resultTableEditor);
	}
}
