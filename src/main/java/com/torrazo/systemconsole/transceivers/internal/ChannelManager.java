/*
 * Swing panel with three tabs for creating, deleting and opening transmitter channels, receiver
 * channels and transceiver links kept in the system console's virtual filesystem. Each tab pairs a
 * form (alias, path combos, numeric address fields) with a table whose model reads and writes the
 * filesystem; selecting a row copies it into the form, and the buttons act on the selected model
 * rows. Path combos are rebuilt from the children of named service nodes, both by refresh and by
 * node listeners registered in the constructor, so the lists follow services as they appear and
 * vanish. Control, EyeQ and auto-sweep buttons open one editor per node, cached on that node,
 * choosing per-kind editors or a shared eye-sweep GUI from a command-line switch. Each table's
 * right-click menu carries Start/Stop actions that dry-run themselves to decide whether they are
 * enabled.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemFilesystem.WellKnownLocation;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNode.INodeListener;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.TCLCommand.UserMsgLogException;
import com.torrazo.systemconsole.scripting.UserScriptSupport;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.ui.app.IDesktopEditor.DockArea;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;
import com.torrazo.utilities.AltArgs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class ChannelManager extends javax.swing.JPanel {

	/**
	 * Console whose virtual filesystem supplies the service nodes and, at its root, the
	 * command-line arguments read by isClassicPanelsEnabled.
	 */
	private ISystemConsole system = null;
	private ISystemFilesystem fileSystem = null;
	/**
	 * Host tool whose desktop editor receives every control, EyeQ and auto-sweep editor this panel
	 * opens.
	 */
	private AbstractDesktopEditorTool<ISystemConsole> editorTool = null;
	/**
	 * Set to false by the matching remove handler while its loop runs, so the service listener's
	 * childrenRemoved skips its refresh until the loop ends and the flag is restored to true.
	 */
	private boolean updateRemovedEnabledTX = true;
	private boolean updateRemovedEnabledRX = true;
	private boolean updateRemovedEnabledLink = true;
	/**
	 * Cached once at construction; chooses between per-kind editors and the eye-sweep GUI in most
	 * button handlers.
	 */
	private boolean isClassPanelsEnabled;
	
	/**
	 * Each service node named below must already exist, because addNodeListener is called directly
	 * on the lookup result. The steps run in a fixed order: listeners, the classic-panels switch
	 * (which needs system), component creation, then customisation and the first refresh.
	 */
	public ChannelManager(ISystemConsole sc, AbstractDesktopEditorTool<ISystemConsole> editor) {

		system = sc;
		fileSystem = system.getVirtualFilesystem();
		// Adding or removing children under these service nodes is what drives the combo and table
		// rebuilds after construction.
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_CHECKER).addNodeListener(new ServiceNodeListenerChecker());
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_GENERATOR).addNodeListener(new ServiceNodeListenerGenerator());
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_RECONFIG_ANALOG).addNodeListener(new ServiceNodeListenerReconfig());
		// The eye-viewer service shares the reconfig listener, so its changes also rebuild the
		// reconfig combos, even though those combos list only the reconfig-analog service.
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_RECONFIG_EYE_VIEWER).addNodeListener(new ServiceNodeListenerReconfig());
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_RX).addNodeListener(new ServiceNodeListenerRX());
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_TX).addNodeListener(new ServiceNodeListenerTX());
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_LINK).addNodeListener(new ServiceNodeListenerLink());
		fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_GXB_CUSTOM).addNodeListener(new ServiceNodeListenerTransceiver());
		
		// Read before the UI is built because the button handlers consult it from the first click.
		isClassPanelsEnabled = isClassicPanelsEnabled();
		editorTool = editor;
		// customizeComponents must follow initComponents: it attaches listeners to the components
		// created there and ends with a full refresh that replaces the placeholder combo items.
		initComponents();
		customizeComponents();
	}

	// GEN-BEGIN:initComponents
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {
		
		channelManagerPane = new javax.swing.JTabbedPane();
		txPanel = new javax.swing.JPanel();
		txTransmitterAliasLabel = new javax.swing.JLabel();
		txGeneratorPathLabel = new javax.swing.JLabel();
		txTransceiverPathLabel = new javax.swing.JLabel();
		txReconfigPathLabel = new javax.swing.JLabel();
		txTransmitterAliasTextField = new javax.swing.JTextField();
		txTransceiverPathComboBox = new RightAlignComboBox();
		txReconfigPathComboBox = new RightAlignComboBox();
		// Text field whose preferred height follows the current height of a sibling combo, so an
		// address box lines up with the path combo beside it; the width still comes from the
		// field's own preference. A null source is rejected at once because getPreferredSize
		// dereferences it on every layout pass.
		class PreferredSizeTextField extends javax.swing.JTextField {
			private final JComponent source;

			PreferredSizeTextField( JComponent source ) {
				this.source = source;
				if (source == null) {
					throw new RuntimeException("Source not found!");
				}
			}

			@Override
			public Dimension getPreferredSize() {
				return new java.awt.Dimension(super.getPreferredSize().width,
						source.getHeight());
			}
		}
		// Each address field is sized against the path combo placed to its left on the same layout
		// row.
		txTransceiverChannelAddressTextField = new PreferredSizeTextField(txTransceiverPathComboBox);
		txReconfigChannelAddressTextField = new PreferredSizeTextField(txReconfigPathComboBox);
		txGeneratorPathComboBox = new RightAlignComboBox();
		txAddButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_TRANSMITTER_ADD);
		txChannelTableScrollPane = new javax.swing.JScrollPane();
		txChannelTable = new JTableToolTipEnabled();
		txRemoveButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_TRANSMITTER_REMOVE);
		txControlButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_TRANSMITTER_CONTROL);
		rxPanel = new javax.swing.JPanel();
		rxChannelTableScrollPane = new javax.swing.JScrollPane();
		rxChannelTable = new JTableToolTipEnabled();
		rxCheckerPathLabel = new javax.swing.JLabel();
		rxReceiverAliasLabel = new javax.swing.JLabel();
		rxTransceiverPathLabel = new javax.swing.JLabel();
		rxReconfigPathLabel = new javax.swing.JLabel();
		rxReceiverAliasTextField = new javax.swing.JTextField();
		rxCheckerPathComboBox = new RightAlignComboBox();
		rxTransceiverPathComboBox = new RightAlignComboBox();
		rxReconfigPathComboBox = new RightAlignComboBox();
		rxTransceiverChannelAddressTextField = new PreferredSizeTextField(rxTransceiverPathComboBox);
		rxReconfigChannelAddressTextField = new PreferredSizeTextField(rxReconfigPathComboBox);
		rxAddButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECEIVER_ADD);
		rxRemoveButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECEIVER_REMOVE);
		rxControlButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECEIVER_CONTROL);
		rxAutoSweepButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECEIVER_AUTO_SWEEP);
		rxEyeQButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECEIVER_EYEQ);
		linkPanel = new javax.swing.JPanel();
		linkAliasLabel = new javax.swing.JLabel();
		linkAliasTextField = new javax.swing.JTextField();
		linkTxChannelLabel = new javax.swing.JLabel();
		linkTxChannelComboBox = new com.torrazo.systemconsole.transceivers.internal.ToolTipComboBox();
		linkRxChannelLabel = new javax.swing.JLabel();
		linkRxChannelComboBox = new com.torrazo.systemconsole.transceivers.internal.ToolTipComboBox();
		linkAddButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_LINK_ADD);
		linkTableScrollPane = new javax.swing.JScrollPane();
		// Model columns 0 and 1 are drawn right-aligned and every other column left-aligned;
		// converting the view column to a model index keeps that mapping when the user drags
		// columns. Every renderer reaching this method must be a RightAlignTableCellRenderer,
		// since it is cast without a check.
		linkTable = new JTableToolTipEnabled() {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				int realColumnIndex = convertColumnIndexToModel(column);
				((RightAlignTableCellRenderer)renderer).setRightAligned(realColumnIndex < 2 ? true : false);
				return super.prepareRenderer(renderer, row, column);
			}
		};
		linkRemoveButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_LINK_REMOVE);
		linkControlButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_LINK_CONTROL);
		linkAutoSweepButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_LINK_AUTO_SWEEP);
		linkEyeQButton = new com.torrazo.systemconsole.transceivers.internal.ToolTipButton(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_LINK_EYEQ);
		channelManagerPane.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				channelManagerPaneStateChanged(evt);
			}
		});
		txPanel.setPreferredSize(new java.awt.Dimension(428, 271));
		txPanel.setName(""); // NOI18N
		txTransmitterAliasLabel.setText("Transmitter alias:");
		txGeneratorPathLabel.setText("Generator path:");
		txTransceiverPathLabel.setText("Transceiver path:");
		txReconfigPathLabel.setText("Reconfig path:");
		txTransceiverChannelAddressTextField.setToolTipText(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_TRANSCEIVER_PATH_ADDRESS.toString());
		txReconfigChannelAddressTextField.setToolTipText(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECONFIG_PATH_ADDRESS.toString());
		// Placeholder items only; refresh replaces them with <None> and the service paths. They
		// also give updateGenericComboBox a non-null selection to read on its first run.
		txGeneratorPathComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4"}));
		txTransceiverPathComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// Selection changes here, including those made by code, run the handler that enables or
		// disables the matching address field.
		txTransceiverPathComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txTransceiverComboBoxActionPerformed(evt);
			}
		});
		txReconfigPathComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		txReconfigPathComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txReconfigComboBoxActionPerformed(evt);
			}
		});
		txAddButton.setText("Create Transmitter Channel");
		txAddButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txAddButtonActionPerformed(evt);
			}
		});
		// The model is built over the filesystem and reloaded later by refresh and by the
		// transmitter service listener.
		txChannelTable.setModel(new com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel(fileSystem));
		txChannelTableScrollPane.setViewportView(txChannelTable);
		txChannelTableScrollPane.setBorder(BorderFactory.createEmptyBorder());
		txRemoveButton.setText("Delete Transmitter Channel");
		txControlButton.setText("Control Transmitter Channel"); // NOI18N
		txControlButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txControlButtonActionPerformed(evt);
			}
		});
		// In MigLayout each label starts a split cell and joins a size group (sg) so all labels
		// are equally wide; the fields share a height group (sgy) so rows stay even.
		txPanel.setLayout(new MigLayout("fill"));
		txPanel.add(txTransmitterAliasLabel, "split, sg");
		txPanel.add(txTransmitterAliasTextField, "growx, sgy, wrap");
		txPanel.add(txGeneratorPathLabel, "split, sg");
		txPanel.add(txGeneratorPathComboBox, "wmin 0, growx, sgy, wrap");
		txPanel.add(txTransceiverPathLabel, "split, sg");
		txPanel.add(txTransceiverPathComboBox, "wmin 0, growx");
		// Address fields are fixed at a narrow width of 40 beside a path combo that grows; wmin 0
		// on the combo lets it shrink below its preferred width rather than push the field out.
		txPanel.add(txTransceiverChannelAddressTextField, "width 40, wmin 40, wrap");
		txPanel.add(txReconfigPathLabel, "split, sg");
		txPanel.add(txReconfigPathComboBox, "wmin 0, growx");
		txPanel.add(txReconfigChannelAddressTextField, "width 40, wmin 40, wrap");
		txPanel.add(txAddButton, "wrap");
		// height 0 together with grow and push lets the table take all spare space without its
		// preferred height forcing the panel to grow.
		txPanel.add(txChannelTableScrollPane, "height 0, grow, wrap, push");
		txPanel.add(txRemoveButton, "wmin 0,split");
		txPanel.add(txControlButton, "wmin 0");
		// Tabs are added in the order transmitters, receivers, links.
		channelManagerPane.addTab("Transmitter Channels", txPanel);
		rxPanel.setPreferredSize(new java.awt.Dimension(428, 271));
		rxChannelTable.setModel(new com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel(fileSystem));
		rxChannelTableScrollPane.setViewportView(rxChannelTable);
		rxChannelTableScrollPane.setBorder(BorderFactory.createEmptyBorder());
		rxTransceiverChannelAddressTextField.setToolTipText(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_TRANSCEIVER_PATH_ADDRESS.toString());
		rxReconfigChannelAddressTextField.setToolTipText(com.torrazo.systemconsole.transceivers.internal.TransceiverStrings.TOOLTIP_RECONFIG_PATH_ADDRESS.toString());
		rxCheckerPathLabel.setText("Checker path:");
		rxReceiverAliasLabel.setText("Receiver alias:");
		rxTransceiverPathLabel.setText("Transceiver path:");
		rxReconfigPathLabel.setText("Reconfig path:");
		rxCheckerPathComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		rxTransceiverPathComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		rxTransceiverPathComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxTransceiverPathComboBoxActionPerformed(evt);
			}
		});
		rxReconfigPathComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		rxReconfigPathComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxReconfigPathComboBoxActionPerformed(evt);
			}
		});
		rxAddButton.setText("Create Receiver Channel");
		rxRemoveButton.setText("Delete Receiver Channel");
		rxControlButton.setText("Control Receiver Channel");
		rxControlButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxControlButtonActionPerformed(evt);
			}
		});
		rxAutoSweepButton.setText("Receiver Auto Sweep");
		rxAutoSweepButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxAutoSweepButtonActionPerformed(evt);
			}
		});
		rxEyeQButton.setText("Receiver EyeQ");
		rxEyeQButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxEyeQButtonActionPerformed(evt);
			}
		});
		rxPanel.setLayout(new MigLayout("fill"));
		rxPanel.add(rxReceiverAliasLabel, "split, sg");
		rxPanel.add(rxReceiverAliasTextField, "growx, sgy, wrap");
		rxPanel.add(rxCheckerPathLabel, "split, sg");
		rxPanel.add(rxCheckerPathComboBox, "wmin 0, growx, sgy, wrap");
		rxPanel.add(rxTransceiverPathLabel, "split, sg");
		rxPanel.add(rxTransceiverPathComboBox, "wmin 0, growx");
		rxPanel.add(rxTransceiverChannelAddressTextField, "width 40, wmin 40, wrap");
		rxPanel.add(rxReconfigPathLabel, "split, sg");
		rxPanel.add(rxReconfigPathComboBox, "wmin 0, growx");
		rxPanel.add(rxReconfigChannelAddressTextField, "width 40, wmin 40, wrap");
		rxPanel.add(rxAddButton, "wrap");
		rxPanel.add(rxChannelTableScrollPane, "height 0, grow, wrap, push");
		rxPanel.add(rxRemoveButton, "wmin 0,split");
		rxPanel.add(rxControlButton, "wmin 0");
		rxPanel.add(rxAutoSweepButton, "wmin 0");
		rxPanel.add(rxEyeQButton, "wmin 0");
		channelManagerPane.addTab("Receiver Channels", rxPanel);
		linkPanel.setPreferredSize(new java.awt.Dimension(428, 271));
		linkAliasLabel.setText("Transceiver link alias:");
		linkTxChannelLabel.setText("Transmitter channel:");
		linkTxChannelComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		linkRxChannelLabel.setText("Receiver channel:");
		linkRxChannelComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		linkAddButton.setText("Create Transceiver Link"); // NOI18N
		linkTable.setModel(new com.torrazo.systemconsole.transceivers.internal.LinkTableModel(fileSystem));
		linkTableScrollPane.setViewportView(linkTable);
		linkTableScrollPane.setBorder(BorderFactory.createEmptyBorder());
		linkRemoveButton.setText("Delete Transceiver Link");
		linkRemoveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				linkRemoveButtonActionPerformed(evt);
			}
		});
		linkControlButton.setText("Control Transceiver Link"); // NOI18N
		linkControlButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				linkControlButtonActionPerformed(evt);
			}
		});
		linkAutoSweepButton.setText("Transceiver Auto Sweep");
		linkAutoSweepButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				linkAutoSweepButtonActionPerformed(evt);
			}
		});
		linkEyeQButton.setText("Transceiver EyeQ");
		linkEyeQButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				linkEyeQButtonActionPerformed(evt);
			}
		});
		linkPanel.setLayout(new MigLayout("fill"));
		linkPanel.add(linkAliasLabel, "split, sg");
		linkPanel.add(linkAliasTextField, "growx, sgy, wrap");
		linkPanel.add(linkTxChannelLabel, "split, sg");
		linkPanel.add(linkTxChannelComboBox, "wmin 0, growx, sgy, wrap");
		linkPanel.add(linkRxChannelLabel, "split, sg");
		linkPanel.add(linkRxChannelComboBox, "wmin 0, growx, sgy, wrap");
		linkPanel.add(linkAddButton, "wrap");
		linkPanel.add(linkTableScrollPane, "height 0, grow, wrap, push");
		linkPanel.add(linkRemoveButton, "wmin 0,split");
		linkPanel.add(linkControlButton, "wmin 0");
		linkPanel.add(linkAutoSweepButton, "wmin 0");
		linkPanel.add(linkEyeQButton, "wmin 0");
		channelManagerPane.addTab("Transceiver Links", linkPanel);
		// Accessible name given to the tabbed pane so tools that query accessibility information
		// can find it.
		channelManagerPane.getAccessibleContext().setAccessibleName("channelManager");
		setLayout(new net.miginfocom.swing.MigLayout("fill"));
		add(channelManagerPane, "grow");
	}// </editor-fold>
	// GEN-END:initComponents

	private void linkRemoveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Removes every selected link the model agrees to delete, logging per-row failures and
		// going on with the rest.
		com.torrazo.systemconsole.transceivers.internal.LinkTableModel table = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		int removedCount = 0;
		// Clearing the flag keeps the link listener from reloading the table between removals, so
		// the index arithmetic below only has to account for rows this loop removed.
		updateRemovedEnabledLink = false;
		// getSelectedRows returns view rows in ascending order, and each successful remove shifts
		// later model rows up by one, so the converted index is reduced by the count already
		// removed. Example: rows 2 and 5 selected, both removable: model row 2 goes first, then 5
		// - 1 = 4 addresses what was row 5.
		for (int i : linkTable.getSelectedRows()) {
			try {
				// remove returns false for a row it does not delete, and then the offset is left
				// unchanged.
				if (table.remove(linkTable.convertRowIndexToModel(i) - removedCount)) {
					removedCount++;
				}
			} catch (UserMsgLogException ex) {
				Utilities.logMsg(ex);
			} catch (Exception ex) {
				Utilities.logMsg(ex);
			}
		}
		// Restored after the batch so later removals made elsewhere refresh the link tab again.
		updateRemovedEnabledLink = true;
		linkTable.invalidate();
	}

	/**
	 * Same batch-removal scheme as the link handler, applied to the transmitter model and guarded
	 * by the transmitter listener's flag.
	 */
	private void txRemoveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel)txChannelTable.getModel();
		int removedCount = 0;
		updateRemovedEnabledTX = false;
		for (int i : txChannelTable.getSelectedRows()) {
			try {
				if (table.remove(txChannelTable.convertRowIndexToModel(i) - removedCount)) {
					removedCount++;
				}
			} catch (UserMsgLogException ex) {
				Utilities.logMsg(ex);
			} catch (Exception ex) {
				Utilities.logMsg(ex);
			}
		}
		updateRemovedEnabledTX = true;
		txChannelTable.invalidate();
	}

	/**
	 * Same batch-removal scheme as the link handler, applied to the receiver model and guarded by
	 * the receiver listener's flag.
	 */
	private void rxRemoveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel)rxChannelTable.getModel();
		int removedCount = 0;
		updateRemovedEnabledRX = false;
		for (int i : rxChannelTable.getSelectedRows()) {
			try {
				if (table.remove(rxChannelTable.convertRowIndexToModel(i) - removedCount)) {
					removedCount++;
				}
			} catch (UserMsgLogException ex) {
				Utilities.logMsg(ex);
			} catch (Exception ex) {
				Utilities.logMsg(ex);
			}
		}
		updateRemovedEnabledRX = true;
		rxChannelTable.invalidate();
	}

	private void channelManagerPaneStateChanged(javax.swing.event.ChangeEvent evt) {
	}

	/**
	 * Reads the whole transmitter form and asks the model to create a channel. Combo values are
	 * passed as displayed, so an unset path arrives as the <None> text and a disabled address as
	 * empty text. UserMsgPromptException is shown to the user in a dialog; any other failure is
	 * only logged at fine level.
	 */
	private void txAddButtonActionPerformed(java.awt.event.ActionEvent evt) {
		String alias;
		alias = txTransmitterAliasTextField.getText().toString();
		String generatorPath = txGeneratorPathComboBox.getSelectedItem().toString();
		String transceiverPath = txTransceiverPathComboBox.getSelectedItem().toString();
		String transceiverChannelAddress = txTransceiverChannelAddressTextField.getText().toString();
		String reconfigPath = txReconfigPathComboBox.getSelectedItem().toString();
		String reconfigChannelAddress = txReconfigChannelAddressTextField.getText().toString();
		try {
			com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel txTableModel = (com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel) txChannelTable.getModel();
			txTableModel.addChannel(alias, generatorPath, transceiverPath, transceiverChannelAddress, reconfigPath, reconfigChannelAddress);
		} catch (UserMsgPromptException ex) {
			Utilities.promptMsgDialogBox(ex);
		} catch (Exception ex) {
			Utilities.logFine(ex.toString());
		}
	}

	/**
	 * Receiver counterpart of the transmitter add handler, with the checker path in place of the
	 * generator path and the same error handling.
	 */
	private void rxAddButtonActionPerformed(java.awt.event.ActionEvent evt) {
		String alias;
		alias = rxReceiverAliasTextField.getText().toString();
		String checkerPath = rxCheckerPathComboBox.getSelectedItem().toString();
		String transceiverPath = rxTransceiverPathComboBox.getSelectedItem().toString();
		String transceiverChannelAddress = rxTransceiverChannelAddressTextField.getText().toString();
		String reconfigPath = rxReconfigPathComboBox.getSelectedItem().toString();
		String reconfigChannelAddress = rxReconfigChannelAddressTextField.getText().toString();
		try {
			com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel rxTableModel = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel) rxChannelTable.getModel();
			rxTableModel.addChannel(alias, checkerPath, transceiverPath, transceiverChannelAddress, reconfigPath, reconfigChannelAddress);
		} catch (UserMsgPromptException ex) {
			Utilities.promptMsgDialogBox(ex);
		} catch (Exception ex) {
			Utilities.logFine(ex.toString());
		}
	}

	/**
	 * Link combo entries read "name : path" and are passed whole; the receiver string is passed
	 * before the transmitter string to addLink.
	 */
	private void linkAddButtonActionPerformed(java.awt.event.ActionEvent evt) {
		String alias;
		alias = linkAliasTextField.getText().toString();
		String rxPath = linkRxChannelComboBox.getSelectedItem().toString();
		String txPath = linkTxChannelComboBox.getSelectedItem().toString();
		try {
			com.torrazo.systemconsole.transceivers.internal.LinkTableModel linkTableModel = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel) linkTable.getModel();
			linkTableModel.addLink(alias, rxPath, txPath);
		} catch (UserMsgPromptException ex) {
			Utilities.promptMsgDialogBox(ex);
		} catch (Exception ex) {
			Utilities.logFine(ex.toString());
		}
	}
	
	/**
	 * Opens one editor per selected row, each view row converted to its model row: the classic
	 * link editor when the switch is set, otherwise the eye-sweep GUI in NEITHER test mode.
	 */
	private void linkControlButtonActionPerformed(java.awt.event.ActionEvent evt) {
	
		for ( int i: linkTable.getSelectedRows() ) {
			if (isClassPanelsEnabled){
				linkControlButtonActionPerformedPerSelection(linkTable.convertRowIndexToModel(i));
			}else
			{
				linkControlButtonEyeSweepActionPerformedPerSelection(linkTable.convertRowIndexToModel(i), ETestMode.NEITHER);
			}
		}
	}

	/**
	 * Reuses an editor cached on the link's node under its class key and re-adds it only if it is
	 * no longer showing. Otherwise transmitter, receiver and link are opened first, then a new
	 * editor is built from them (it needs the concrete TransceiverDebugLink, TransceiverChannelTX
	 * and TransceiverChannelRX types), docked in the center, cached on the node and added. Either
	 * way it is then made active. Failures are printed and logged, not shown to the user.
	 */
	private void linkControlButtonActionPerformedPerSelection(int row) {
		com.torrazo.systemconsole.transceivers.internal.LinkTableModel linkTableModel = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		
		ITransceiverDebugLink link = linkTableModel.getLinkAt(row);
		try {
			
			ITransceiverChannelTX transmitter = link.getTransceiverDebugTX();
			ITransceiverChannelRX receiver = link.getTransceiverDebugRX();
			com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGuiEditor tool;
			
			if (link.getNode().getAvailableInterfaces().contains(TransceiverLinkGuiEditor.class)) {
				tool = link.getNode().getInterface(TransceiverLinkGuiEditor.class);
				if ( tool.isShowing() == false ){
					editorTool.getDesktopEditor().addTool(tool);
				}				
			} else {
				String name = "Link: ";
				name = name.concat(link.getName());
				transmitter.open();
				receiver.open();
				link.open();
				tool = new com.torrazo.systemconsole.transceivers.internal.TransceiverLinkGuiEditor(name, (com.torrazo.systemconsole.transceivers.internal.TransceiverDebugLink) link, (com.torrazo.systemconsole.transceivers.internal.TransceiverChannelTX) transmitter, (com.torrazo.systemconsole.transceivers.internal.TransceiverChannelRX) receiver, linkTableModel.isRemovable(row));
				tool.setPreferredArea(DockArea.CENTER);
				link.getNode().putInterface(TransceiverLinkGuiEditor.class, tool);
				editorTool.getDesktopEditor().addTool(tool);
			}
			editorTool.getDesktopEditor().requestActive(tool);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to open link", e);
		}
				
	}
	
	/**
	 * Same cache-or-create flow keyed on EyeSweepGui.class, so one eye-sweep GUI serves the
	 * control, EyeQ and auto-sweep buttons for a link. The requested test mode is applied on every
	 * call, including to a reused GUI, which is how those buttons switch it between modes.
	 */
	private void linkControlButtonEyeSweepActionPerformedPerSelection(int row, ETestMode testMode) {
		com.torrazo.systemconsole.transceivers.internal.LinkTableModel linkTableModel = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		
		ITransceiverDebugLink link = linkTableModel.getLinkAt(row);
		try {
			
			ITransceiverChannelTX transmitter = link.getTransceiverDebugTX();
			ITransceiverChannelRX receiver = link.getTransceiverDebugRX();
			com.torrazo.systemconsole.transceivers.internal.EyeSweepGui tool;
			
			if (link.getNode().getAvailableInterfaces().contains(EyeSweepGui.class)) {
				tool = link.getNode().getInterface(EyeSweepGui.class);
				if ( tool.isShowing() == false ){
					editorTool.getDesktopEditor().addTool(tool);
				}				
			} else {
				String name = "Transceiver Link: ";
				name = name.concat(link.getName());
				transmitter.open();
				receiver.open();
				link.open();
				tool = new com.torrazo.systemconsole.transceivers.internal.EyeSweepGui(name, link, transmitter, receiver, linkTableModel.isRemovable(row));
				tool.setPreferredArea(DockArea.CENTER);
				link.getNode().putInterface(EyeSweepGui.class, tool);
				editorTool.getDesktopEditor().addTool(tool);
			}
			
			tool.setTestMode(testMode);
			
			editorTool.getDesktopEditor().requestActive(tool);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to open link", e);
		}
				
	}
	
	/**
	 * Runs a popup Start/Stop action over every selected model row, or with testOnly dry-runs it:
	 * the first row whose state the action would change returns true at once, and false means no
	 * selected row would change. A real run always returns false. The action is matched by its
	 * prefix, so pluralised labels such as Start Generators still match. Per row, a failure is
	 * printed and, outside test mode, logged; the loop then moves on. The model's type decides
	 * whether a generator, a BER counter or verifier, or a whole link is driven.
	 */
	private boolean tableActionPerformed(JTable table, String action, boolean testOnly) {
		for (int row : table.getSelectedRows()) {
			row = table.convertRowIndexToModel(row);
			
			TableModel model = table.getModel();
			try {
				// The model's class, not the table, decides the kind of row; a table with any
				// other model only logs an error.
				if ( model instanceof ChannelTxTableModel ){
					ChannelTxTableModel txTableModel = (ChannelTxTableModel)model;
					ITransceiverChannelTX transmitter = txTableModel.getTransmitterAt(row);
					if ( transmitter.hasGenerator() ){
						transmitter.open();

						// Start acts only on an idle generator and Stop only on a running one, so
						// repeating an action changes nothing and the dry run reports false for
						// it.
						if ( action.startsWith("Start")){
							if (!transmitter.isGenerating()){
								if ( testOnly ){
									return true;
								}
								transmitter.startGeneration();
							}
						} else if ( action.startsWith("Stop")){
							if (transmitter.isGenerating()) {
								if ( testOnly ){
									return true;
								}
								transmitter.stopGeneration();
							}
						} else {
							Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Unknown action: "+action);
						}
					}
				} else if ( model instanceof ChannelRxTableModel ){
					ChannelRxTableModel rxTableModel = (ChannelRxTableModel)model;
					ITransceiverChannelRX receiver = rxTableModel.getReceiverAt(row);
					// A BER checker takes precedence; the verifier branch is reached only when the
					// receiver has no BER checker.
					if ( receiver.hasBERChecker() ){
						receiver.open();
						if ( action.startsWith("Start") ){
							if (!receiver.isBERCounting()) {
								if ( testOnly ){
									return true;
								}
								receiver.startBERCounting();
							}
						} else if ( action.startsWith("Stop") ){
							if (receiver.isBERCounting()) {
								if ( testOnly ){
									return true;
								}
								receiver.stopBERCounting();
							}
						} else {
							Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Unknown action: "+action);
						}
					} else if ( receiver.hasVerifier() ){
						receiver.open();
						if ( action.startsWith("Start") ){
							if (!receiver.isChecking()) {
								if ( testOnly ){
									return true;
								}
								receiver.startChecking();
							}
						} else if ( action.startsWith("Stop") ){
							if ( receiver.isChecking() ){
								if ( testOnly ){
									return true;
								}
								receiver.stopChecking();
							}
						} else {
							Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Unknown action: "+action);
						}
					}
					
				} else if ( model instanceof LinkTableModel ){
					LinkTableModel linkTableModel = (LinkTableModel)model;
					ITransceiverDebugLink link = linkTableModel.getLinkAt(row);
					// A link qualifies when it has either side and some function to drive
					// (generator, enabled BER checker or verifier); here the link object is opened
					// rather than its channels.
					if ( link.hasTransceiverDebugTX() || link.hasTransceiverDebugRX() ){
						ITransceiverChannelTX transmitter = link.getTransceiverDebugTX();
						ITransceiverChannelRX receiver = link.getTransceiverDebugRX();

						if ( transmitter.hasGenerator() || receiver.isBERCheckerEnabled() || receiver.hasVerifier() ){
							link.open();
							if ( action.startsWith("Start") ){
								// Start is possible as soon as at least one present function is
								// idle; which call is made is decided below.
								if (transmitter.hasGenerator() && !transmitter.isGenerating() ||
									receiver.isBERCheckerEnabled() && !receiver.isBERCounting() ||
									receiver.hasVerifier() && !receiver.isChecking()							
									) {
									if ( testOnly ){
										return true;
									}
									
									// With the BER checker enabled: both generator and counter
									// idle starts them together through link.startBER; only the
									// generator idle starts it alone; generator running or absent
									// starts the counter if idle. Example: generator idle and
									// counter already counting leads to
									// transmitter.startGeneration only.
									if ( receiver.isBERCheckerEnabled() ){
										if ( transmitter.hasGenerator() && !transmitter.isGenerating() ){
											if ( !receiver.isBERCounting() ){
												link.startBER();
											} else {
												transmitter.startGeneration();
											}
										} else {
											if( !receiver.isBERCounting() ){
												receiver.startBERCounting();
											}
										}
									}else{
										// Without BER the verifier takes the counter's role:
										// link.start when generator and verifier are both idle,
										// otherwise whichever one is idle is started on its own.
										if ( transmitter.hasGenerator() && !transmitter.isGenerating() ){
											if ( receiver.hasVerifier() && !receiver.isChecking() ){
												link.start();
											} else {
												transmitter.startGeneration();
											}
										}else{
											if( !receiver.isChecking() ){
												receiver.startChecking();
											}									
										}
									}						
								}
							} else if ( action.startsWith("Stop") ){
								// Stop is possible as soon as at least one present function is
								// running.
								if (transmitter.hasGenerator() && transmitter.isGenerating() ||
										receiver.isBERCheckerEnabled() && receiver.isBERCounting() ||
										receiver.hasVerifier() && receiver.isChecking()												
									) {
									if ( testOnly ){
										return true;
									}
									// Stop mirrors start: link.stopBER only when generator and
									// counter are both running, otherwise just the one still
									// running is stopped.
									if ( receiver.isBERCheckerEnabled() ){
										if ( transmitter.hasGenerator() && transmitter.isGenerating() ){
											if( receiver.isBERCounting() ){
												link.stopBER();
											} else {
												transmitter.stopGeneration();
											}
										}else{
											if ( receiver.isBERCounting()){
												receiver.stopBERCounting();
											}											
										}
									}else{
										// Verifier mirror of the BER stop: link.stop when both
										// run, otherwise the generator or the checker alone.
										if ( transmitter.hasGenerator() && transmitter.isGenerating() ){
											if ( receiver.hasVerifier() && receiver.isChecking() ){
												link.stop();
											}else{
												transmitter.stopGeneration();
											}
										}else{
											if ( receiver.isChecking()){
												receiver.stopChecking();
											}											
										}
									}								
								}
							} else {
								Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Unknown action: "+action);
							}
						}						
					}
					
				} else {
					Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Unknown table model");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Dry runs happen every time the popup opens, so their failures are only printed
				// and not logged as SEVERE.
				if ( !testOnly ){
					Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to "+action, e);
				}
			}
		}									
		return false;
	}
	
	/**
	 * Classic mode opens a dedicated auto-sweep editor per selected link; otherwise the link's
	 * shared eye-sweep GUI is switched to AUTO_SWEEP.
	 */
	private void linkAutoSweepButtonActionPerformed(java.awt.event.ActionEvent evt) {
		
		for ( int i: linkTable.getSelectedRows() ) {
			if (isClassPanelsEnabled){
				linkAutoSweepButtonActionPerformedPerSelection(linkTable.convertRowIndexToModel(i));
			}else{
				linkControlButtonEyeSweepActionPerformedPerSelection(linkTable.convertRowIndexToModel(i), ETestMode.AUTO_SWEEP);
			}
		}
	}

	/**
	 * Does nothing for a link that fails canAutoSweep; otherwise reuses or creates an
	 * AutoSweepGuiEditor cached on the link node and makes it active. Unlike the control editors,
	 * the link is not opened here and no dock area is set. Errors are printed only.
	 */
	private void linkAutoSweepButtonActionPerformedPerSelection(int row) {
		com.torrazo.systemconsole.transceivers.internal.LinkTableModel linkTableModel = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		ITransceiverDebugLink link = linkTableModel.getLinkAt(row);
		
		try {
			if( canAutoSweep(link)){
				AutoSweepGuiEditor tool;
				if (link.getNode().getAvailableInterfaces().contains(com.torrazo.systemconsole.transceivers.internal.AutoSweepGuiEditor.class)){
					SystemConsole.logFine("found linktestgui interface");
					tool = link.getNode().getInterface(com.torrazo.systemconsole.transceivers.internal.AutoSweepGuiEditor.class);
					if ( tool.isShowing() == false ){
						SystemConsole.logFine("found linktestgui not open, opening");
						editorTool.getDesktopEditor().addTool(tool);
					}					
				}else{
					SystemConsole.logFine("creating new linktestgui");
					String name = "Auto Sweep: ";
					name = name.concat(link.getName());
					tool = new AutoSweepGuiEditor(name, link, linkTableModel.isRemovable(row));
					link.getNode().putInterface(AutoSweepGuiEditor.class, tool);
					editorTool.getDesktopEditor().addTool(tool);
				}
				editorTool.getDesktopEditor().requestActive(tool);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Per selected row, either the classic transmitter editor or the transmitter's own eye-sweep
	 * GUI.
	 */
	private void txControlButtonActionPerformed(java.awt.event.ActionEvent evt) {
		
		for ( int i: txChannelTable.getSelectedRows() ) {
			if (isClassPanelsEnabled){
				txControlButtonActionPerformedPerSelection(txChannelTable.convertRowIndexToModel(i));
			}else{
				txControlButtonEyeSweepActionPerformedPerSelection(txChannelTable.convertRowIndexToModel(i));
			}
		}

	}

	/**
	 * Cache-or-create as for links: the transmitter is opened only before its first editor is
	 * built, and that editor needs the concrete TransceiverChannelTX type.
	 */
	private void txControlButtonActionPerformedPerSelection(int row) {
		ChannelTxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel)txChannelTable.getModel();

		ITransceiverChannelTX transmitter = table.getTransmitterAt(row);
		try {
			ChannelTxGuiEditor tool;
			if (transmitter.getNode().getAvailableInterfaces().contains(ChannelTxGuiEditor.class)){
				tool = transmitter.getNode().getInterface(ChannelTxGuiEditor.class);
				if ( tool.isShowing() == false ){
					editorTool.getDesktopEditor().addTool(tool);
				}
			} else {
				String name = "Transmitter: ";
				name = name.concat(transmitter.getName());
				transmitter.open();
				tool = new com.torrazo.systemconsole.transceivers.internal.ChannelTxGuiEditor(name, (TransceiverChannelTX) transmitter);
				tool.setPreferredArea(DockArea.CENTER);
				transmitter.getNode().putInterface(ChannelTxGuiEditor.class, tool);
				editorTool.getDesktopEditor().addTool(tool);
			}
			editorTool.getDesktopEditor().requestActive(tool);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to open transmitter", e);
		}
	}
	
	/**
	 * The eye-sweep GUI for a lone transmitter is built with no link and no receiver and cached on
	 * the transmitter node, apart from any GUI a link holds. No test mode is set here, unlike the
	 * receiver and link variants.
	 */
	private void txControlButtonEyeSweepActionPerformedPerSelection(int row) {
		ChannelTxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel)txChannelTable.getModel();

		ITransceiverChannelTX transmitter = table.getTransmitterAt(row);
		try {
			EyeSweepGui tool;
			if (transmitter.getNode().getAvailableInterfaces().contains(EyeSweepGui.class)){
				tool = transmitter.getNode().getInterface(EyeSweepGui.class);
				if ( tool.isShowing() == false ){
					editorTool.getDesktopEditor().addTool(tool);
				}
			} else {
				String name = "Transmitter: ";
				name = name.concat(transmitter.getName());
				transmitter.open();
				tool = new com.torrazo.systemconsole.transceivers.internal.EyeSweepGui(name, null, transmitter, null, table.isRemovable(row));
				transmitter.getNode().putInterface(EyeSweepGui.class, tool);
				editorTool.getDesktopEditor().addTool(tool);
			}
			editorTool.getDesktopEditor().requestActive(tool);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to open transmitter", e);
		}
	}

	/**
	 * Reads the classic-panels switch afresh on each click rather than using the cached field.
	 */
	private void rxControlButtonActionPerformed(java.awt.event.ActionEvent evt) {
		
		for (int i : rxChannelTable.getSelectedRows()) {
			if (isClassicPanelsEnabled()){
				rxControlButtonActionPerformedPerSelection(linkTable.convertRowIndexToModel(i));
			}else{
				rxControlButtonEyeSweepActionPerformedPerSelection(linkTable.convertRowIndexToModel(i), ETestMode.NEITHER);
			}
		}

	}	
		
	/**
	 * Cache-or-create for the classic receiver editor; the receiver is opened only before its
	 * first editor is built, and the editor needs the concrete TransceiverChannelRX type plus the
	 * row's removable flag.
	 */
	private void rxControlButtonActionPerformedPerSelection(int row) {
		com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel channelRxTableModel = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel)rxChannelTable.getModel();
		
		ITransceiverChannelRX receiver = channelRxTableModel.getReceiverAt(row);

		try {
			com.torrazo.systemconsole.transceivers.internal.ChannelRxGuiEditor tool;
			if (receiver.getNode().getAvailableInterfaces().contains(ChannelRxGuiEditor.class)) {
				tool = receiver.getNode().getInterface(ChannelRxGuiEditor.class);
				if ( tool.isShowing() == false ){
					editorTool.getDesktopEditor().addTool(tool);
				}
				
			} else {
				String name = "Receiver: ";
				name = name.concat(receiver.getName());
				receiver.open();
				tool = new com.torrazo.systemconsole.transceivers.internal.ChannelRxGuiEditor(name, (TransceiverChannelRX) receiver, channelRxTableModel.isRemovable(row));
				tool.setPreferredArea(DockArea.CENTER);
				receiver.getNode().putInterface(ChannelRxGuiEditor.class, tool);
				editorTool.getDesktopEditor().addTool(tool);
			}
			editorTool.getDesktopEditor().requestActive(tool);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to open receiver", e);
		}
	}
	
	/**
	 * Eye-sweep GUI for a lone receiver, built with null link and transmitter and cached on the
	 * receiver node; the requested test mode is applied on every call so one GUI serves control,
	 * EyeQ and auto sweep.
	 */
	private void rxControlButtonEyeSweepActionPerformedPerSelection(int row, ETestMode testMode) {
		ChannelRxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel)rxChannelTable.getModel();

		ITransceiverChannelRX receiver = table.getReceiverAt(row);
		try {
			EyeSweepGui tool;
			if (receiver.getNode().getAvailableInterfaces().contains(EyeSweepGui.class)){
				tool = receiver.getNode().getInterface(EyeSweepGui.class);
				if ( tool.isShowing() == false ){
					editorTool.getDesktopEditor().addTool(tool);
				}
			} else {
				String name = "Receiver: ";
				name = name.concat(receiver.getName());
				receiver.open();
				
				tool = new EyeSweepGui(name, null, null, receiver, table.isRemovable(row));
				receiver.getNode().putInterface(EyeSweepGui.class, tool);
				editorTool.getDesktopEditor().addTool(tool);
			}
			tool.setTestMode(testMode);
			
			editorTool.getDesktopEditor().requestActive(tool);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to open receiver", e);
		}
	}
	
	/**
	 * Classic mode opens the receiver's auto-sweep editor; otherwise its eye-sweep GUI is switched
	 * to AUTO_SWEEP.
	 */
	private void rxAutoSweepButtonActionPerformed(java.awt.event.ActionEvent evt) {
		for (int i : rxChannelTable.getSelectedRows()) {
			if (isClassPanelsEnabled){
				rxAutoSweepButtonActionPerformedPerSelection(rxChannelTable.convertRowIndexToModel(i));
			}else{
				rxControlButtonEyeSweepActionPerformedPerSelection(linkTable.convertRowIndexToModel(i), ETestMode.AUTO_SWEEP);
			}
		}

	}

	/**
	 * Classic mode opens the EyeQ monitor; otherwise the receiver's eye-sweep GUI is switched to
	 * EYEQ.
	 */
	private void rxEyeQButtonActionPerformed(java.awt.event.ActionEvent evt) {
		
		for( int i: rxChannelTable.getSelectedRows() ){
			if (isClassPanelsEnabled){
				rxEyeQButtonActionPerformedPerSelection(rxChannelTable.convertRowIndexToModel(i));
			}else{
				rxControlButtonEyeSweepActionPerformedPerSelection(linkTable.convertRowIndexToModel(i), ETestMode.EYEQ);
			}
		}

	}

	/**
	 * Keeps the address field in step with the path: <None> at index 0 clears and disables it,
	 * while a real path enables it and writes 0 only when it is empty, so an address already typed
	 * survives a switch between paths. This also runs when code changes the selection, as the
	 * rebuild and the selection handlers do.
	 */
	private void txTransceiverComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
		if (txTransceiverPathComboBox.getSelectedIndex() == 0) {
			txTransceiverChannelAddressTextField.setEnabled(false);
			txTransceiverChannelAddressTextField.setText("");
		} else {
			txTransceiverChannelAddressTextField.setEnabled(true);
			if (txTransceiverChannelAddressTextField.getText().equals("")) {
				txTransceiverChannelAddressTextField.setText("0");
			}
		}
	}

	/**
	 * Same rule for the transmitter reconfig address field.
	 */
	private void txReconfigComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
		if (txReconfigPathComboBox.getSelectedIndex() == 0) {
			txReconfigChannelAddressTextField.setEnabled(false);
			txReconfigChannelAddressTextField.setText("");
		} else {
			txReconfigChannelAddressTextField.setEnabled(true);
			if (txReconfigChannelAddressTextField.getText().equals("")) {
				txReconfigChannelAddressTextField.setText("0");
			}
		}
	}

	/**
	 * Same rule for the receiver transceiver address field.
	 */
	private void rxTransceiverPathComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
		if (rxTransceiverPathComboBox.getSelectedIndex() == 0) {
			rxTransceiverChannelAddressTextField.setEnabled(false);
			rxTransceiverChannelAddressTextField.setText("");
		} else {
			rxTransceiverChannelAddressTextField.setEnabled(true);
			if (rxTransceiverChannelAddressTextField.getText().equals("")) {
				rxTransceiverChannelAddressTextField.setText("0");
			}
		}
	}

	/**
	 * Same rule for the receiver reconfig address field.
	 */
	private void rxReconfigPathComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
		if (rxReconfigPathComboBox.getSelectedIndex() == 0) {
			rxReconfigChannelAddressTextField.setEnabled(false);
			rxReconfigChannelAddressTextField.setText("");
		} else {
			rxReconfigChannelAddressTextField.setEnabled(true);
			if (rxReconfigChannelAddressTextField.getText().equals("")) {
				rxReconfigChannelAddressTextField.setText("0");
			}
		}
	}

	/**
	 * Gathers every TX channel, RX channel and link registered under their service nodes into a
	 * SessionGenerator and returns the generated Tcl text. Each service child yields its design
	 * node through getInterface(ISystemNode.class), and the channel or link interface is read from
	 * that design node; children without one are skipped, and a missing service node skips that
	 * whole kind. The second argument passed is true when the design node has no SOPCInfoFile
	 * attached.
	 */
	public String createTclDump() throws Exception {

		SessionGenerator sgInstance = new SessionGenerator(system);
		ISystemNode txServiceNode = fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_TX);
		if (txServiceNode != null) {
			List<ISystemNode> serviceNodes = txServiceNode.getChildren();
			for (ISystemNode serviceNode : serviceNodes) {
				ISystemNode designNode = serviceNode.getInterface(ISystemNode.class);
				ITransceiverChannelTX txNode = designNode.getInterface(ITransceiverChannelTX.class);
				if ( txNode != null ){
					SOPCInfoFile sopc = designNode.getInterface(SOPCInfoFile.class);
					sgInstance.addTXChannel(txNode, sopc == null);
				}
			}
		}
		ISystemNode rxServiceNode = fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_RX);
		if (rxServiceNode != null) {
			List<ISystemNode> serviceNodes = rxServiceNode.getChildren();
			for (ISystemNode serviceNode : serviceNodes) {
				ISystemNode designNode = serviceNode.getInterface(ISystemNode.class);
				ITransceiverChannelRX rxNode = designNode.getInterface(ITransceiverChannelRX.class);
				if ( rxNode != null ){
					SOPCInfoFile sopc = designNode.getInterface(SOPCInfoFile.class);
					sgInstance.addRXChannel(rxNode, sopc == null);
				}
			}
		}
		ISystemNode linkServiceNode = fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(ConstantStrings.SERVICE_NAME_LINK);
		if (linkServiceNode != null) {
			List<ISystemNode> serviceNodes = linkServiceNode.getChildren();
			for(ISystemNode serviceNode : serviceNodes) {
				ISystemNode designNode = serviceNode.getInterface(ISystemNode.class);
				ITransceiverDebugLink linkNode = designNode.getInterface(ITransceiverDebugLink.class);
				if ( linkNode != null ){
					SOPCInfoFile sopc = designNode.getInterface(SOPCInfoFile.class);
					sgInstance.addLink(linkNode, sopc == null);
				}
			}
		}
		
	    // Runs after collection and before generation; it may prompt the user to create the
	    // user-script directory.
	    UserScriptSupport.guiEnsureUserScriptDirExistsAndPromptForCreation();
		
		String ret = sgInstance.generateTCL();
		return ret;
	}

	/**
	 * Opens the EyeQ monitor only for a receiver passing canEyeQ and silently does nothing
	 * otherwise. The monitor is cached on the receiver node and reused while the node lives;
	 * errors are printed only.
	 */
	private void rxEyeQButtonActionPerformedPerSelection(int row) {
		ChannelRxTableModel channelRxTableModel = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel)rxChannelTable.getModel();
		
		ITransceiverChannelRX receiver = channelRxTableModel.getReceiverAt(row);
		
		try {
			if( canEyeQ(receiver)){
				EyeMonitorGui tool;
				if (receiver.getNode().getAvailableInterfaces().contains(EyeMonitorGui.class)){
					tool = receiver.getNode().getInterface(EyeMonitorGui.class);
					if ( tool.isShowing() == false ){
						editorTool.getDesktopEditor().addTool(tool);
					}
				} else {
					String name = "EyeQ: ";
					name = name.concat(receiver.getName());
					tool = new com.torrazo.systemconsole.transceivers.internal.EyeMonitorGui(name, receiver, channelRxTableModel.isRemovable(row));
					receiver.getNode().putInterface(EyeMonitorGui.class, tool);
					editorTool.getDesktopEditor().addTool(tool);
				}
				editorTool.getDesktopEditor().requestActive(tool);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Auto-sweep editor for a lone receiver, skipped when it lacks RX reconfig or a verifier;
	 * cached on the receiver node and made active, with errors printed only.
	 */
	private void rxAutoSweepButtonActionPerformedPerSelection(int row) {
		ITransceiverChannelRX rx = ((com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel) rxChannelTable.getModel()).getReceiverAt(row);
		
		try {
			if( canAutoSweep( rx)){
				AutoSweepGuiEditor tool;
				if (rx.getNode().getAvailableInterfaces().contains(com.torrazo.systemconsole.transceivers.internal.AutoSweepGuiEditor.class)){
					SystemConsole.logFine("found linktestgui interface");
					tool = rx.getNode().getInterface(com.torrazo.systemconsole.transceivers.internal.AutoSweepGuiEditor.class);
					if ( tool.isShowing() == false ){
						SystemConsole.logFine("found linktestgui not open, opening");
						editorTool.getDesktopEditor().addTool(tool);
					}					
				}else{
					SystemConsole.logFine("creating new linktestgui");
					String name = "Auto Sweep: ";
					name = name.concat(rx.getName());
					tool = new AutoSweepGuiEditor(name, rx);
					rx.getNode().putInterface(AutoSweepGuiEditor.class, tool);
					editorTool.getDesktopEditor().addTool(tool);
				}
				editorTool.getDesktopEditor().requestActive(tool);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Classic mode opens the link's EyeQ monitor; otherwise the link's eye-sweep GUI is switched
	 * to EYEQ.
	 */
	private void linkEyeQButtonActionPerformed(ActionEvent evt) {
		
		for(int i: linkTable.getSelectedRows()){
			if (isClassPanelsEnabled){
				linkEyeQButtonActionPerformedPerSelection(linkTable.convertRowIndexToModel(i));
			}else{
				linkControlButtonEyeSweepActionPerformedPerSelection(linkTable.convertRowIndexToModel(i), ETestMode.EYEQ);
			}
		}
		
	}
	
	/**
	 * Capability is checked on the link's receiver side only, but the monitor is given the whole
	 * link and cached on the link node, separately from any monitor on the receiver's own node.
	 */
	private void linkEyeQButtonActionPerformedPerSelection(int row) {
		LinkTableModel linkTableModel = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		ITransceiverDebugLink link = linkTableModel.getLinkAt(row);
		
		try {
			if( canEyeQ(link.getTransceiverDebugRX() ) ){
				EyeMonitorGui tool;
				if (link.getNode().getAvailableInterfaces().contains(EyeMonitorGui.class)){
					tool = link.getNode().getInterface(EyeMonitorGui.class);
					if ( tool.isShowing() == false ){
						editorTool.getDesktopEditor().addTool(tool);
					}
				}else{
					String name = "EyeQ: ";
					name = name.concat(link.getName());
					tool = new com.torrazo.systemconsole.transceivers.internal.EyeMonitorGui(name, link, linkTableModel.isRemovable(row));
					link.getNode().putInterface(EyeMonitorGui.class, tool);
					editorTool.getDesktopEditor().addTool(tool);
				}
				editorTool.getDesktopEditor().requestActive(tool);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		 
	}

	/**
	 * An eye viewer alone is not enough: the receiver also needs a BER checker or a verifier to
	 * count errors against.
	 */
	private boolean canEyeQ( ITransceiverChannelRX rx) throws Exception{
			return rx.hasEyeViewer() && (rx.hasBERChecker() || rx.hasVerifier() );
	}
	
	/**
	 * Auto sweep on a lone receiver needs both its reconfig block and a verifier.
	 */
	private boolean canAutoSweep( ITransceiverChannelRX rx) throws Exception{
			return rx.hasRXReconfig() && rx.hasVerifier();
	}
	
	/**
	 * A link can sweep when either end has reconfig, but the verifier must be on the receiver
	 * side.
	 */
	private boolean canAutoSweep( ITransceiverDebugLink link) throws Exception{
		return ( link.getTransceiverDebugTX().hasTXReconfig() ||
				 link.getTransceiverDebugRX().hasRXReconfig() ) &&
				 link.getTransceiverDebugRX().hasVerifier();
	}
	
	/**
	 * Generator and checker combos show plain design-node paths through the default callback.
	 */
	private void updateGeneratorComboBox() throws Exception {
		
		Utilities.logFine("Update generator combobox:");
		updateGenericComboBox( txGeneratorPathComboBox, ConstantStrings.SERVICE_NAME_GENERATOR, new ComboBoxItemStringCallback() /* Uses default implementation */ );
	}

	private void updateCheckerComboBox() throws Exception {
		Utilities.logFine("Update checker combobox:");
		updateGenericComboBox(rxCheckerPathComboBox, ConstantStrings.SERVICE_NAME_CHECKER, new ComboBoxItemStringCallback() /* Uses default implementation */ );
	}

	/**
	 * Turns a design node into the text shown in a combo; the base version uses the node's path,
	 * and subclasses override it for other formats.
	 */
	private class ComboBoxItemStringCallback {
		String getString( ISystemNode node) {
			return node.getPath();
		}
	}
	
	/**
	 * Replaces the box's items with <None> followed by one entry per child of the named service,
	 * each mapped to its design node and rendered by the callback, then restores the old selection
	 * by its text. If that text is no longer listed, the combo stays on <None>, the first item
	 * added after clearing, because JComboBox ignores selecting an item it does not hold. A
	 * missing service node leaves only <None>. The box must hold a selection on entry, since its
	 * text is read without a null check.
	 */
	private void updateGenericComboBox( JComboBox box, String serviceName, ComboBoxItemStringCallback itemStringCallback) throws Exception {
		ISystemNode serviceNode = fileSystem.getConnectionPoint(WellKnownLocation.services).getChildByName(serviceName);
		List<ISystemNode> nodes = null;
		ArrayList<ISystemNode> realNodes = null;
		if (serviceNode != null) {
			nodes = serviceNode.getChildren();
			realNodes = new ArrayList<ISystemNode>();
			realNodes.ensureCapacity(nodes.size());
			for (ISystemNode node : nodes){
				ISystemNode designNode = node.getInterface(ISystemNode.class);
				realNodes.add(designNode);
				Utilities.logFine("Service node node: "+ node.getPath() + " -> design node: "+ designNode.getPath());
			}
		}
		
		// Captured before clearing, because removeAllItems drops the selection.
		String currentSelected = box.getSelectedItem().toString();
		box.removeAllItems();
		// <None> is always index 0, which the address-field handlers and the selection handlers
		// rely on when they select or test index 0.
		box.addItem("<None>");
		if( realNodes != null){
			Iterator<ISystemNode> iter = realNodes.iterator();
			while ( iter.hasNext() ){
				ISystemNode systemNode = iter.next();
				box.addItem(itemStringCallback.getString(systemNode));
			}
		}
		box.setSelectedItem(currentSelected);
	}
	
	/**
	 * Shows the grandparent's path for nodes exposing the given interface key and the node's own
	 * path otherwise. The transceiver combos pass ISystemNode.class as the key and the reconfig
	 * combos ITransceiverReconfigAnalog.class.
	 */
	private class ReconfigAnalogComboBoxItemStringCallback extends ComboBoxItemStringCallback {
		private Class<?> key;

		public ReconfigAnalogComboBoxItemStringCallback(
				Class<?> key) {
				this.key = key;
		}

		@Override
		String getString(ISystemNode node) {
			if ( node.getInterface(key) != null ){
				return node.getParent().getParent().getPath();
			} else {
				return super.getString(node);
			}
		}
	}
		
	/**
	 * The transmitter and receiver transceiver combos list the same service with the same
	 * formatting.
	 */
	private void updateTransceiverComboBox() throws Exception {
		updateGenericComboBox( txTransceiverPathComboBox, ConstantStrings.SERVICE_NAME_GXB_CUSTOM, new ReconfigAnalogComboBoxItemStringCallback(ISystemNode.class) );
		updateGenericComboBox( rxTransceiverPathComboBox, ConstantStrings.SERVICE_NAME_GXB_CUSTOM, new ReconfigAnalogComboBoxItemStringCallback(ISystemNode.class) );
	}
	
	/**
	 * Both reconfig combos list the reconfig-analog service, even when the eye-viewer listener
	 * triggered the rebuild.
	 */
	private void updateReconfigComboBox() throws Exception {
		updateGenericComboBox( txReconfigPathComboBox, ConstantStrings.SERVICE_NAME_RECONFIG_ANALOG, new ReconfigAnalogComboBoxItemStringCallback(ITransceiverReconfigAnalog.class) );
		updateGenericComboBox( rxReconfigPathComboBox, ConstantStrings.SERVICE_NAME_RECONFIG_ANALOG, new ReconfigAnalogComboBoxItemStringCallback(ITransceiverReconfigAnalog.class) );
	}
	
	/**
	 * Entries read "name : path". The link selection handler later selects by the values in link
	 * table columns 2 and 3, so an entry is only matched when that text is equal. A node whose
	 * name lookup throws yields an empty entry and the error is logged at fine level.
	 */
	private void updateLinkChannelTxComboBox() throws Exception {
		Utilities.logFine("Update generator combobox:");
		updateGenericComboBox( linkTxChannelComboBox, ConstantStrings.SERVICE_NAME_CHANNEL_TX, new ComboBoxItemStringCallback() {
			String getString( ISystemNode node )
			{
				ITransceiverChannelTX tx = node.getInterface(ITransceiverChannelTX.class);
				String ret = "";
				try {
					ret = tx.getName() + " : " + node.getPath();
				} catch (Exception e) {
					Utilities.logFine(e.toString());
				}
				return ret;
			}
		});
	}
	
	/**
	 * Receiver counterpart: the same "name : path" format, built from the node's
	 * ITransceiverChannelRX.
	 */
	private void updateLinkChannelRxComboBox() throws Exception {
		Utilities.logFine("Update generator combobox:");
		updateGenericComboBox( linkRxChannelComboBox, ConstantStrings.SERVICE_NAME_CHANNEL_RX, new ComboBoxItemStringCallback() {
			String getString( ISystemNode node )
			{
				ITransceiverChannelRX tx = node.getInterface(ITransceiverChannelRX.class);
				String ret = "";
				try {
					ret = tx.getName() + " : " + node.getPath();
				} catch (Exception e) {
					Utilities.logFine(e.toString());
				}
				return ret;
			}
		});
	}

	
	/**
	 * Combos are rebuilt before the tables beside them, and the link combos and table come last
	 * because they list the channels. A failing step is logged and the remaining steps still run.
	 */
	private void refresh() {

		try {
			updateGeneratorComboBox();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update generator paths", e);
		}
		try {
			updateChannelTxTable();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update transmitter table", e);
		}
		try {
			updateCheckerComboBox();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update checker paths", e);
		}
		try {
			updateChannelRxTable();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update receiver table", e);
		}
		try {
			updateTransceiverComboBox();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update transceiver paths", e);
		}
		try {
			updateReconfigComboBox();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update reconfig paths", e);
		}
		try {
			updateLinkChannelTxComboBox();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update link transmitter channels", e);
		}
		try {
			updateLinkChannelRxComboBox();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update link receiver channels", e);
		}
		try {
			updateLinkTable();
		} catch (Exception e) {
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Failed to update link table", e);
		}
		// Lays the panel out again after combos and tables may have changed size.
		revalidate();
	}

	/**
	 * Each table model reloads itself from the filesystem through its refresh method; the three
	 * update methods differ only in which table they touch.
	 */
	private void updateLinkTable() {

		com.torrazo.systemconsole.transceivers.internal.LinkTableModel table = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		table.refresh();
	}

	private void updateChannelRxTable() {

		com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel)rxChannelTable.getModel();

		table.refresh();
	}

	private void updateChannelTxTable() {

		com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel)txChannelTable.getModel();

		table.refresh();
	}

	/**
	 * Completes setup once the components exist: selection behaviour and editors for the three
	 * tables, initial button states, digit filtering on the address fields, the remaining button
	 * listeners and the animated renderers, then a first refresh.
	 */
	private void customizeComponents() {

		customizeTable(txChannelTable, new TXChannelTableSelectionHandler());
		customizeTable(rxChannelTable, new RXChannelTableSelectionHandler());
		customizeTable(linkTable, new LinkTableSelectionHandler());
		
		// Row-action buttons start disabled; the selection handlers turn them on when rows are
		// selected.
		txRemoveButton.setEnabled(false);
		txControlButton.setEnabled(false);
		rxRemoveButton.setEnabled(false);
		rxControlButton.setEnabled(false);
		rxEyeQButton.setEnabled(false);
		rxAutoSweepButton.setEnabled(false);
		linkRemoveButton.setEnabled(false);
		linkControlButton.setEnabled(false);
		linkEyeQButton.setEnabled(false);
		linkAutoSweepButton.setEnabled(false);

		// Non-digit key presses are consumed before they reach the document, so typed text in the
		// four address fields stays numeric.
		txTransceiverChannelAddressTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent e) {
				if (!isDigitKeyEvent(e)) {
					e.consume();
				}
			}
		});
		rxReconfigChannelAddressTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent e) {
				if (!isDigitKeyEvent(e)) {
					e.consume();
				}
			}
		});
		txReconfigChannelAddressTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent e) {
				if (!isDigitKeyEvent(e)) {
					e.consume();
				}
			}
		});
		rxTransceiverChannelAddressTextField.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent e) {
				if (!isDigitKeyEvent(e)) {
					e.consume();
				}
			}
		});

		// These buttons get their listeners here, while the transmitter add button's was attached
		// in initComponents.
		rxAddButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxAddButtonActionPerformed(evt);
			}
		});
		
		linkAddButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				linkAddButtonActionPerformed(evt);
			}
		});

		rxRemoveButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				rxRemoveButtonActionPerformed(evt);
			}
		});
		txRemoveButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txRemoveButtonActionPerformed(evt);
			}
		});

		// Column 0 of each table gets an animated renderer; the link table shares one renderer
		// instance across columns 0, 2 and 3.
		txChannelTable.getColumnModel().getColumn(0).setCellRenderer(new AnimatedTableCellRenderer(txChannelTable));
		rxChannelTable.getColumnModel().getColumn(0).setCellRenderer(new AnimatedTableCellRenderer(rxChannelTable));
		AnimatedTableCellRenderer renderer = new AnimatedTableCellRenderer(linkTable);
		linkTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		linkTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
		linkTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
		
		// Runs last so the first rebuild sees fully wired combos, handlers and tables.
		refresh();
	}

	/**
	 * Accepts '0' to '9' plus the backspace and delete characters; VK_BACK_SPACE and VK_DELETE are
	 * compared as chars, and they equal the key chars AWT delivers when those keys are typed.
	 */
	private static boolean isDigitKeyEvent(java.awt.event.KeyEvent e) {
		boolean ret = false;
		char c = e.getKeyChar();
		if ((c >= '0') && (c <= '9') || (c == KeyEvent.VK_BACK_SPACE)
				|| (c == KeyEvent.VK_DELETE)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Allows multi-row selection of whole rows only and attaches the given handler. Editability is
	 * probed on row 0 only, so a column gets a plain text editor for all rows when its first cell
	 * is editable.
	 */
	private void customizeTable(JTable genericTable, ListSelectionListener selectionHandler) {
		genericTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		genericTable.setRowSelectionAllowed(true);
		genericTable.setColumnSelectionAllowed(false);
		genericTable.getSelectionModel().addListSelectionListener(selectionHandler);
		
		TableModel tableModel = genericTable.getModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			if (tableModel.isCellEditable(0, i)) {
				TableColumn columnAlias = genericTable.getColumnModel().getColumn(i);
				columnAlias.setCellEditor(new DefaultCellEditor(new JTextField()));
			}
		}
	}
	
	/**
	 * Appends a plain "s": "Start Generator" becomes "Start Generators".
	 */
	static String getPlural(String text, boolean plural) {
		if (plural) {
			return text + "s";
		} else {
			return text;
		}
	}
	
	/**
	 * Noun used in the popup action labels for each table's model; an unknown model is logged and
	 * yields an empty string.
	 */
	static String getTableModelTypeString(JTable table) {
		TableModel model = table.getModel();
		if ( model instanceof ChannelTxTableModel ){
			return "Generator";
		}else if ( model instanceof ChannelRxTableModel ){
			return "Checker";
		}else if ( model instanceof LinkTableModel ){
			return "Transceiver Link";
		}else{
			Logger.getLogger("com.torrazo.debug.core").log(Level.SEVERE, "Unknown table model type");	
		}
		return "";
	}
	
	/**
	 * Popup Start/Stop item whose label is fixed at construction from the current selection count.
	 * actionPerformed runs tableActionPerformed for real and isEnabled runs it as a dry run, so
	 * the enabled state re-reads channel state each time it is asked. Example: Stop with two
	 * transmitter rows selected is labelled "Stop Generators".
	 */
	class TableAction extends AbstractAction {

		private final JTable table;

		TableAction(String name, JTable table) {
			super(getPlural(name + " " + getTableModelTypeString(table), table.getSelectedRows().length > 1));
			this.table = table;
		}

		public void actionPerformed(ActionEvent e) {
			tableActionPerformed(table, getValue(Action.NAME).toString(), false);
		}
		
		@Override
		public boolean isEnabled(){
			return tableActionPerformed(table, getValue(Action.NAME).toString(), true);
		}
	}

	/**
	 * On every selection change it rebuilds the popup, enables Remove when any selected row is
	 * removable and Control for any selection, and copies a single selected row into the form; any
	 * other count resets the form to blank text and <None>.
	 */
	private class TXChannelTableSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {

			int selected_row_count = txChannelTable.getSelectedRowCount();
			if (txChannelTable instanceof JTableToolTipEnabled){
				// getPopupMenu clears the menu first, so adding here does not accumulate items;
				// the new labels follow the current selection count.
				JPopupMenu popupMenu = ((JTableToolTipEnabled) txChannelTable).getPopupMenu();
				popupMenu.add(new TableAction("Start", txChannelTable));
				popupMenu.add(new TableAction("Stop", txChannelTable));
			}
			if (selected_row_count > 0) {
				txRemoveButton.setEnabled(txTableCanRemove());
				txControlButton.setEnabled(true);
			} else {
				txRemoveButton.setEnabled(false);
				txControlButton.setEnabled(false);
			}
			if (selected_row_count == 1) {

				// Columns read back: 0 alias, 2 generator path, 3 transceiver path with address, 4
				// reconfig path with address. An empty path cell selects <None>.
				txTransmitterAliasTextField.setText(txChannelTable.getValueAt(txChannelTable.getSelectedRow(), 0).toString());

				Object generatorPath = txChannelTable.getValueAt(txChannelTable.getSelectedRow(), 2);
				if (generatorPath.equals("")) {
					txGeneratorPathComboBox.setSelectedIndex(0);
				} else {
					txGeneratorPathComboBox.setSelectedItem(generatorPath);
				}

				Object transceiverPath = txChannelTable.getValueAt(txChannelTable.getSelectedRow(), 3);
				if (transceiverPath.equals("")) {
					txTransceiverPathComboBox.setSelectedIndex(0);
					txTransceiverChannelAddressTextField.setText("");
				} else {
					// Cells hold "path : address"; for example "P : 3" selects P and writes 3. A
					// value that does not split into exactly two parts resets to <None> and a
					// blank address.
					String[] result = ((String) transceiverPath).split(" : ");
					if( result.length == 2){
						// The combo is set before the address text because selecting it fires the
						// action handler, which may write 0 into an empty field that the next call
						// then overwrites.
						txTransceiverPathComboBox.setSelectedItem(result[0]);
						txTransceiverChannelAddressTextField.setText(result[1]);
					}else{
						txTransceiverPathComboBox.setSelectedIndex(0);
						txTransceiverChannelAddressTextField.setText("");
					}
				}

				Object reconfigPath = txChannelTable.getValueAt(txChannelTable.getSelectedRow(), 4);
				if (reconfigPath.equals("")) {
					txReconfigPathComboBox.setSelectedIndex(0);
					txReconfigChannelAddressTextField.setText("");
				} else {
					String[] result = ((String) reconfigPath).split(" : ");
					if( result.length == 2){
						txReconfigPathComboBox.setSelectedItem(result[0]);
						txReconfigChannelAddressTextField.setText(result[1]);
					}else{
						txReconfigPathComboBox.setSelectedIndex(0);
						txReconfigChannelAddressTextField.setText("");
					}
				}

			} else {
				txTransmitterAliasTextField.setText("");
				txGeneratorPathComboBox.setSelectedIndex(0);
				txTransceiverPathComboBox.setSelectedIndex(0);
				txTransceiverChannelAddressTextField.setText("");
				txReconfigPathComboBox.setSelectedIndex(0);
				txReconfigChannelAddressTextField.setText("");
			}
		}
	}

	/**
	 * Same flow as the transmitter handler, plus the EyeQ and auto-sweep buttons, each enabled if
	 * any selected row qualifies. Column 2 holds the checker path here.
	 */
	private class RXChannelTableSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {

			int selected_row_count = rxChannelTable.getSelectedRowCount();
			int selected_row = 0;
			if (selected_row_count > 0) {
				selected_row = rxChannelTable.getSelectedRow();
				// A positive count with getSelectedRow returning -1 is treated as no selection,
				// which keeps the getValueAt calls below from receiving -1.
				if (selected_row == -1) {
					selected_row_count = 0;
				}
			}
			if (rxChannelTable instanceof JTableToolTipEnabled){
				JPopupMenu popupMenu = ((JTableToolTipEnabled) rxChannelTable).getPopupMenu();
				popupMenu.add(new TableAction("Start", rxChannelTable));
				popupMenu.add(new TableAction("Stop", rxChannelTable));
			}
			if (selected_row_count > 0) {
				rxRemoveButton.setEnabled(rxTableCanRemove());
				rxControlButton.setEnabled(true);
				rxEyeQButton.setEnabled(rxTableCanEyeQ());
				rxAutoSweepButton.setEnabled(rxTableCanAutoSweep());
			} else {
				rxRemoveButton.setEnabled(false);
				rxControlButton.setEnabled(false);
				rxEyeQButton.setEnabled(false);
				rxAutoSweepButton.setEnabled(false);
			}
			if (selected_row_count == 1) {

				rxReceiverAliasTextField.setText(rxChannelTable.getValueAt(selected_row, 0).toString());

				Object checkerPath = rxChannelTable.getValueAt(selected_row, 2);
				if (checkerPath.equals("")) {
					rxCheckerPathComboBox.setSelectedIndex(0);
				} else {
					rxCheckerPathComboBox.setSelectedItem(checkerPath);
				}

				Object transceiverPath = rxChannelTable.getValueAt(selected_row, 3);
				if (transceiverPath.equals("")) {
					rxTransceiverPathComboBox.setSelectedIndex(0);
					rxTransceiverChannelAddressTextField.setText("");
				} else {
					String[] result = ((String) transceiverPath).split(" : ");
					if( result.length == 2){
						rxTransceiverPathComboBox.setSelectedItem(result[0]);
						rxTransceiverChannelAddressTextField.setText(result[1]);
					}else{
						rxTransceiverPathComboBox.setSelectedIndex(0);
						rxTransceiverChannelAddressTextField.setText("");
					}					
				}

				Object reconfigPath = rxChannelTable.getValueAt(selected_row, 4);
				if (reconfigPath.equals("")) {
					rxReconfigPathComboBox.setSelectedIndex(0);
					rxReconfigChannelAddressTextField.setText("");
				} else {
					String[] result = ((String) reconfigPath).split(" : ");
					if( result.length == 2){
						rxReconfigPathComboBox.setSelectedItem(result[0]);
						rxReconfigChannelAddressTextField.setText(result[1]);
					}else{
						rxReconfigPathComboBox.setSelectedIndex(0);
						rxReconfigChannelAddressTextField.setText("");
					}										
				}

			} else {
				rxReceiverAliasTextField.setText("");
				rxCheckerPathComboBox.setSelectedIndex(0);
				rxTransceiverPathComboBox.setSelectedIndex(0);
				rxTransceiverChannelAddressTextField.setText("");
				rxReconfigPathComboBox.setSelectedIndex(0);
				rxReconfigChannelAddressTextField.setText("");
			}
		}
	}
	
	/**
	 * Enables the link buttons by the same any-row rules. A single selection copies the alias from
	 * column 0 and selects the TX and RX combo entries equal to columns 2 and 3; any other count
	 * blanks the alias and puts both combos on <None>.
	 */
	private class LinkTableSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {

			int selected_row_count = linkTable.getSelectedRowCount();
			if (linkTable instanceof JTableToolTipEnabled){
				JPopupMenu popupMenu = ((JTableToolTipEnabled) linkTable).getPopupMenu();
				popupMenu.add(new TableAction("Start", linkTable));
				popupMenu.add(new TableAction("Stop", linkTable));
			}
			if (selected_row_count > 0) {
				linkRemoveButton.setEnabled(linkTableCanRemove());
				linkControlButton.setEnabled(true);
				linkEyeQButton.setEnabled(linkTableCanEyeQ());
				linkAutoSweepButton.setEnabled(linkTableCanAutoSweep());
			} else {
				linkRemoveButton.setEnabled(false);
				linkControlButton.setEnabled(false);
				linkEyeQButton.setEnabled(false);
				linkAutoSweepButton.setEnabled(false);
			}
			if (selected_row_count == 1) {

				linkAliasTextField.setText(linkTable.getValueAt(linkTable.getSelectedRow(), 0).toString());

				linkTxChannelComboBox.setSelectedItem(linkTable.getValueAt(linkTable.getSelectedRow(), 2));

				linkRxChannelComboBox.setSelectedItem(linkTable.getValueAt(linkTable.getSelectedRow(), 3));

			} else {
				linkAliasTextField.setText("");
				linkTxChannelComboBox.setSelectedIndex(0);
				linkRxChannelComboBox.setSelectedIndex(0);
			}
		}
	}

	/**
	 * True as soon as one selected receiver can auto-sweep; a receiver whose capability query
	 * throws counts as unable.
	 */
	private boolean rxTableCanAutoSweep() {
		boolean ret = false;
		for (int row : rxChannelTable.getSelectedRows()) {
			ITransceiverChannelRX receiver = ((ChannelRxTableModel)rxChannelTable.getModel()).getReceiverAt(rxChannelTable.convertRowIndexToModel(row));
			try {
				if ( canAutoSweep(receiver)){
					ret = true;
					break;
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * True as soon as one selected receiver passes canEyeQ; a query that throws counts as false.
	 */
	private boolean rxTableCanEyeQ() {
		boolean ret = false;
		for (int row : rxChannelTable.getSelectedRows()) {
			ITransceiverChannelRX receiver = ((ChannelRxTableModel)rxChannelTable.getModel()).getReceiverAt(rxChannelTable.convertRowIndexToModel(row));
			try {
				if ( canEyeQ(receiver)){
					ret = true;
					break;
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Same any-of rule over selected links; query exceptions count as false.
	 */
	private boolean linkTableCanAutoSweep() {
		boolean ret = false;
		for (int row : linkTable.getSelectedRows()) {
			ITransceiverDebugLink link = ((LinkTableModel)linkTable.getModel()).getLinkAt(rxChannelTable.convertRowIndexToModel(row));
			try {
				if ( canAutoSweep(link)){
					ret = true;
					break;
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * Any-of rule over the receiver side of each selected link; query exceptions count as false.
	 */
	private boolean linkTableCanEyeQ() {
		boolean ret = false;
		for (int row : linkTable.getSelectedRows()) {
			ITransceiverDebugLink link = ((LinkTableModel)linkTable.getModel()).getLinkAt(rxChannelTable.convertRowIndexToModel(row));
			try {
				if ( canEyeQ(link.getTransceiverDebugRX()) ){
					ret = true;
					break;
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * Remove is offered when at least one selected row is removable, so a mixed selection still
	 * enables it.
	 */
	private boolean txTableCanRemove() {
		boolean ret = false;
		com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelTxTableModel)txChannelTable.getModel();
		for (int row : txChannelTable.getSelectedRows()) {
			if (table.isRemovable(txChannelTable.convertRowIndexToModel(row))) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	private boolean rxTableCanRemove() {
		boolean ret = false;
		com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel table = (com.torrazo.systemconsole.transceivers.internal.ChannelRxTableModel)rxChannelTable.getModel();
		for (int row : rxChannelTable.getSelectedRows()) {
			if (table.isRemovable(rxChannelTable.convertRowIndexToModel(row))) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private boolean linkTableCanRemove() {
		boolean ret = false;
		LinkTableModel table = (com.torrazo.systemconsole.transceivers.internal.LinkTableModel)linkTable.getModel();
		for (int row : linkTable.getSelectedRows()) {
			if (table.isRemovable(linkTable.convertRowIndexToModel(row))) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	// GEN-BEGIN:variables
	// Variables declaration - do not modify
	private javax.swing.JTabbedPane channelManagerPane;
	private javax.swing.JScrollPane linkTableScrollPane;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton linkAddButton;
	private javax.swing.JLabel linkAliasLabel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton linkAutoSweepButton;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton linkControlButton;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton linkEyeQButton;
	private javax.swing.JTextField linkAliasTextField;
	private javax.swing.JPanel linkPanel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton linkRemoveButton;
	/**
	 * Link combo entries are "name : path" strings built by the update methods for the link tab.
	 */
	private javax.swing.JComboBox linkRxChannelComboBox;
	private javax.swing.JLabel linkRxChannelLabel;
	private javax.swing.JTable linkTable;
	private javax.swing.JComboBox linkTxChannelComboBox;
	private javax.swing.JLabel linkTxChannelLabel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton rxAddButton;
	private javax.swing.JLabel rxReceiverAliasLabel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton rxAutoSweepButton;
	private javax.swing.JTable rxChannelTable;
	private javax.swing.JScrollPane rxChannelTableScrollPane;
	private javax.swing.JComboBox rxCheckerPathComboBox;
	private javax.swing.JLabel rxCheckerPathLabel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton rxControlButton;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton rxEyeQButton;
	private javax.swing.JTextField rxReceiverAliasTextField;
	private javax.swing.JPanel rxPanel;
	private javax.swing.JTextField rxTransceiverChannelAddressTextField;
	private javax.swing.JTextField rxReconfigChannelAddressTextField;
	private javax.swing.JComboBox rxTransceiverPathComboBox;
	private javax.swing.JComboBox rxReconfigPathComboBox;
	private javax.swing.JLabel rxTransceiverPathLabel;
	private javax.swing.JLabel rxReconfigPathLabel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton rxRemoveButton;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton txAddButton;
	private javax.swing.JLabel txTransmitterAliasLabel;
	private javax.swing.JTable txChannelTable;
	private javax.swing.JScrollPane txChannelTableScrollPane;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton txControlButton;
	private javax.swing.JComboBox txGeneratorPathComboBox;
	private javax.swing.JLabel txGeneratorPathLabel;
	private javax.swing.JTextField txTransmitterAliasTextField;
	private javax.swing.JPanel txPanel;
	private javax.swing.JTextField txTransceiverChannelAddressTextField;
	private javax.swing.JTextField txReconfigChannelAddressTextField;
	private javax.swing.JComboBox txTransceiverPathComboBox;
	private javax.swing.JComboBox txReconfigPathComboBox;
	private javax.swing.JLabel txTransceiverPathLabel;
	private javax.swing.JLabel txReconfigPathLabel;
	private com.torrazo.systemconsole.transceivers.internal.ToolTipButton txRemoveButton;
	
	// End of variables declaration//GEN-END:variables

	@SuppressWarnings("serial")
	 class JTableToolTipEnabled extends JTable {
		
		/**
		 * Shared context menu; getPopupMenu resets it to Edit, Copy and a separator before the
		 * selection handlers append Start/Stop actions.
		 */
		private JPopupMenu popupMenu;
		private JMenuItem menuItemEdit;
		private JMenuItem menuItemCopy;
		/**
		 * View column under the pointer when the menu last opened; Copy reads this column.
		 */
		private int columnClickedOn;

		JTableToolTipEnabled() {
			
			// Default renderer for every column without its own; the link table's prepareRenderer
			// casts renderers to this type.
			setDefaultRenderer(Object.class, new RightAlignTableCellRenderer());
			popupMenu = new JPopupMenu();
			
			// Edit and Copy are created once and re-added by getPopupMenu each time the menu is
			// rebuilt.
			menuItemEdit = new JMenuItem("Edit", KeyEvent.VK_E);
			popupMenu.add(menuItemEdit);
			menuItemCopy = new JMenuItem("Copy", KeyEvent.VK_C);
			popupMenu.add(menuItemCopy);
			
			setComponentPopupMenu(popupMenu);
			
			menuItemEdit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Starts editing the column shown for model column 0 in the selected row; the
					// item is enabled only for single selections.
					int row = getSelectedRow();
					editCellAt(row, convertColumnIndexToView(0));
				}
			});
			
			menuItemCopy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String text = "";
					// Joins the clicked column's values for view rows from the lowest to the
					// highest selected index, newline-separated, and puts the text on the system
					// clipboard.
					ListSelectionModel selection_model = selectionModel;
					int min_selection_index = selection_model.getMinSelectionIndex();
					int max_selection_index = selection_model.getMaxSelectionIndex();
					for (int row = min_selection_index; row <= max_selection_index; row++) {
						text += getValueAt(row, columnClickedOn).toString();
						if (row < max_selection_index) {
							text += "\n";
						}
					}
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
				}
			});
				
			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// The pointer's screen position is converted to table coordinates to find the
					// row under it. Right-clicking an unselected row replaces the selection with
					// that row, while a click inside the selection keeps it so multi-row actions
					// still apply.
					Point p = MouseInfo.getPointerInfo().getLocation();
					SwingUtilities.convertPointFromScreen(p, JTableToolTipEnabled.this);
					int row = rowAtPoint(p);
					int column = columnAtPoint(p);
					if (!isRowSelected(row)) {
						clearSelection();
						changeSelection(row, column, true, false);
					}
					boolean is_single_selection = (getSelectedRowCount() == 1);
					menuItemEdit.setEnabled(is_single_selection);

					columnClickedOn = column;
					
					// Start/Stop items are enabled by dry-running their action against the current
					// selection each time the menu opens.
					for (Component c : popupMenu.getComponents()) {
						if (c instanceof JMenuItem) {
							JMenuItem menuItem = (JMenuItem)c;
							Action action = menuItem.getAction();
							if (action instanceof TableAction) {
								TableAction tableAction = (TableAction)action;
								menuItem.setEnabled(tableAction.isEnabled());
							}
						}
					}
				}
			});

			// Shows the model column name as the header tooltip, changing it only when the pointer
			// moves into a different column.
			getTableHeader().addMouseMotionListener(new MouseMotionAdapter() {
				private TableColumn curCol;

				@Override
				public void mouseMoved(MouseEvent e) {
					TableColumn col = null;

					JTableHeader header = (JTableHeader) e.getSource();
					JTable table = header.getTable();
					TableColumnModel colModel = table.getColumnModel();
					int vColIndex = colModel.getColumnIndexAtX(e.getX());

					if (vColIndex >= 0) {
						col = colModel.getColumn(vColIndex);
					}

					if (col != curCol) {
						int realColumnIndex = table.convertColumnIndexToModel(vColIndex);
						header.setToolTipText(table.getModel().getColumnName(realColumnIndex));
						curCol = col;
					}
				}

			});
		}

		/**
		 * The cell tooltip is the cell's value, and the model's status text, when present, is
		 * appended on a second line as HTML. The model must implement ITableTooltipProvider, since
		 * it is cast without a check.
		 */
		@Override
		public String getToolTipText(MouseEvent e) {
			String ret = null;
			Point p = e.getPoint();
			int rowIndex = rowAtPoint(p);
			int colIndex = columnAtPoint(p);
			
			int realColumnIndex = convertColumnIndexToModel(colIndex);
			int realRowIndex = convertRowIndexToModel(rowIndex);
			
			TableModel model = getModel();
			
			if (realColumnIndex < model.getColumnCount() && realRowIndex < model.getRowCount()) {
				ret = model.getValueAt(realRowIndex, realColumnIndex).toString();
			}
			
			String statusText = ((com.torrazo.systemconsole.transceivers.internal.ITableTooltipProvider)model).getTooltip(realRowIndex, realColumnIndex);
			if ( statusText != null ){
				ret = "<html>" + ret + "<br>" + statusText + "</html>";
			}
		    
		    return ret;
		}
		
		/**
		 * When an event names column 0 specifically, the link tab is refreshed: the link TX or RX
		 * combo that matches the model's class, then the link table. Whole-row events carry
		 * ALL_COLUMNS (-1) and do not trigger this. Failures are logged at fine level.
		 */
		@Override
		public void tableChanged(TableModelEvent e) {
			super.tableChanged(e);
			
			if (e.getColumn() == 0) {
				try {
					if (e.getSource().getClass() == ChannelTxTableModel.class) {
						updateLinkChannelTxComboBox();
					}
					if (e.getSource().getClass() == ChannelRxTableModel.class) {
						updateLinkChannelRxComboBox();
					}
					updateLinkTable();
				} catch (Exception e1) {
					Utilities.logFine("Failed to update link tab: " + e1.getMessage());
				}
			}
		}
		
		/**
		 * Resets the menu to its fixed items and a separator. Callers append their Start/Stop
		 * actions after it, and the menu returned is the same one installed on the table.
		 */
		public JPopupMenu getPopupMenu() {
			popupMenu.removeAll();
			popupMenu.add(menuItemEdit);
			popupMenu.add(menuItemCopy);
			popupMenu.addSeparator();
			return popupMenu;
		}
	}

	/**
	 * Rebuilds the checker combo on any add or remove under the checker service; failures are
	 * swallowed.
	 */
	private class ServiceNodeListenerChecker implements INodeListener {
	
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			update();
		}
	
		private void update() {
			try {
				updateCheckerComboBox();
			} catch (Exception e1) {
			}
	
		}
	
	}

	/**
	 * Rebuilds the generator combo on any add or remove under the generator service; failures are
	 * swallowed.
	 */
	private class ServiceNodeListenerGenerator implements INodeListener {
	
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			update();
		}
	
		private void update() {
			try {
				updateGeneratorComboBox();
			} catch (Exception e1) {
			}
	
		}
	
	}

	/**
	 * Rebuilds both reconfig combos on any add or remove under the service it is attached to;
	 * failures are swallowed.
	 */
	private class ServiceNodeListenerReconfig implements INodeListener {
	
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			update();
		}
	
		private void update() {
			try {
				updateReconfigComboBox();
			} catch (Exception e1) {
			}
	
		}
	
	}

	/**
	 * Rebuilds both transceiver combos on any add or remove under the custom transceiver service;
	 * failures are swallowed.
	 */
	private class ServiceNodeListenerTransceiver implements INodeListener {
	
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			update();
		}
	
		private void update() {
			try {
				updateTransceiverComboBox();
			} catch (Exception e1) {
			}
	
		}
	
	}
	
	/**
	 * Reloads the transmitter table and the link TX combo, then selects row 0 so the form shows
	 * the first channel. Removals are ignored while the remove handler has cleared
	 * updateRemovedEnabledTX.
	 */
	private class ServiceNodeListenerTX implements INodeListener {
			
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			
			if (updateRemovedEnabledTX) {
				update();
			}
		}
	
		private void update() {
			try {
				updateChannelTxTable();
				updateLinkChannelTxComboBox();
				// Deferred to the event queue so the selection is applied after the table has
				// processed the model refresh.
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
						if ( txChannelTable.getRowCount() > 0) {
							txChannelTable.clearSelection();
							txChannelTable.changeSelection(0, 0, true, false);
						}						
					}
				});
			} catch (Exception e1) {
			}
	
		}
	
	}
	
	/**
	 * Receiver counterpart: reloads the receiver table and link RX combo and then selects row 0,
	 * skipping removals while updateRemovedEnabledRX is false.
	 */
	private class ServiceNodeListenerRX implements INodeListener {
	
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			
			if (updateRemovedEnabledRX) {
				update();
			}
		}
	
		private void update() {
			try {
				updateChannelRxTable();
				updateLinkChannelRxComboBox();
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
						if ( rxChannelTable.getRowCount() > 0) {
							rxChannelTable.clearSelection();
							rxChannelTable.changeSelection(0, 0, true, false);
						}						
					}
				});
			} catch (Exception e1) {
			}
	
		}
	
	}
	
	/**
	 * Reloads the link table and then selects row 0, skipping removals while
	 * updateRemovedEnabledLink is false.
	 */
	private class ServiceNodeListenerLink implements INodeListener {
	
		public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
			update();
		}
	
		public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
			
			if (updateRemovedEnabledLink) {
				update();
			}
		}
	
		private void update() {
			try {
				updateLinkTable();
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run() {
						if ( linkTable.getRowCount() > 0) {
							linkTable.clearSelection();
							linkTable.changeSelection(0, 0, true, false);
						}						
					}
				});
			} catch (Exception e1) {
			}
	
		}
	
	}
	
	/**
	 * Reads the process arguments stored as a String[] interface on the filesystem root, lets
	 * SystemConsoleArguments take the ones it recognises, and checks the leftovers for the
	 * classic-panels switch, which defaults to false when absent.
	 */
	private boolean isClassicPanelsEnabled()
	{
		boolean isClassicPanelsEnabled = false;
		
		String args[] = system.getVirtualFilesystem().getRoot().getInterface(String[].class);
		
		SystemConsoleArguments arguments = new SystemConsoleArguments(args);
		AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());
		
		
		if ( leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.transceivers.USE_CLASSIC_PANELS", false) ){
			isClassicPanelsEnabled = true;
		}
		
		return isClassicPanelsEnabled;
	}
}
