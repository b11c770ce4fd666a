/*
 * Builds a Swing table of transmitter channels from the children of the TX service node under the
 * services connection point. Each service node resolves through getInterface(ISystemNode) to a
 * design node, and rows read the ITransceiverChannelTX attached to that design node.
 * txServiceNodes and txs are parallel lists: the same index names the service node and design node
 * of one row, and refresh, addChannel and remove all keep that pairing. Only the alias column is
 * editable, with a uniqueness check. Cell colour and tooltip report whether a transmitter with a
 * generator is generating.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class ChannelTxTableModel extends AbstractTableModel implements ITableTooltipProvider
{
	static final int TRANSMITTER_NAME_INDEX = 0;
	private static final int TRANSMITTER_PATH_INDEX = 1;
	static final int GENERATOR_PATH_INDEX = 2;
	static final int TRANSCEIVER_PATH_INDEX = 3;
	static final int RECONFIG_PATH_INDEX = 4;
	private static final int COLUMN_COUNT = 5;
	
	private String[] columnNames = {
			"Transmitter Alias",
			"Transmitter Path",
			"Generator Path",
			"Transceiver (Path : Address)",
			"Reconfig (Path : Address)"
	};
	
	private ISystemFilesystem fileSystem;
	/**
	 * Service nodes in row order; index i must match txs index i, since remove deletes from both
	 * at the same position.
	 */
	private List<ISystemNode> txServiceNodes = new ArrayList<ISystemNode>();
	/**
	 * Design nodes backing the table rows; refresh rebuilds it and addChannel appends to it.
	 */
	private ArrayList<ISystemNode> txs;
	
	public ChannelTxTableModel(ISystemFilesystem fs)
	{
		fileSystem = fs;
		txs = new ArrayList<ISystemNode>();
		// Filled at construction so the table has rows before any listener is attached.
		refresh();
	}
	
	/**
	 * Refresh the list of Tx nodes from the service manager.
	 */
	void refresh() {
		Utilities.logFine("Refreshing TX table model - BEGIN");
		ISystemNode txServiceNode = fileSystem.getConnectionPoint(ISystemFilesystem.WellKnownLocation.services).
				getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_TX);
		// When the service node is absent the lists are left as they were, but the change event
		// below still fires.
		if (txServiceNode != null) {

			Utilities.logFine("Look under service node: " + txServiceNode.getPath());

			txServiceNodes = new ArrayList<ISystemNode>();
			if (txServiceNode.hasChildren()) {
				txServiceNodes = txServiceNode.getChildren();
			}
			// Sorting happens before txs is built so that row order follows the transmitters' own
			// compareTo order.
			sortTxServiceNodes();
			txs.clear();
			txs.ensureCapacity(txServiceNodes.size());
			for (ISystemNode serviceNode : txServiceNodes) {
				ISystemNode designNode = serviceNode.getInterface(ISystemNode.class);
				txs.add(designNode);
				Utilities.logFine("Service node node: " + serviceNode.getPath()
						+ " -> tx node: " + designNode.getPath());
			}
			// Runs after txs is complete, because the duplicate scan and the suffix search both
			// look across all rows.
			renameDuplicates();
		}
		Utilities.logFine("Refreshing TX table model - END");
		fireTableDataChanged();
	}
	
	/**
	 * Sorts in place by the transmitters reached through each service node's design node; a
	 * missing interface on either side fails inside compare.
	 */
	private void sortTxServiceNodes() {
		Collections.sort(txServiceNodes, new Comparator<ISystemNode> () {
			@Override
			public int compare(ISystemNode o1, ISystemNode o2) {
				ISystemNode designNode1 = o1.getInterface(ISystemNode.class);
				ISystemNode designNode2 = o2.getInterface(ISystemNode.class);
				ITransceiverChannelTX transmitter1 = designNode1.getInterface(ITransceiverChannelTX.class);
				ITransceiverChannelTX transmitter2 = designNode2.getInterface(ITransceiverChannelTX.class);
				return transmitter1.compareTo(transmitter2);
			}
		});
	}

	/**
	 * For each row, scans only the rows before it; the inner loop stops when it reaches the row
	 * itself by identity. The first earlier row with an equal name causes this row to be renamed,
	 * and the scan stops. For example, names A, A, A become A, A_0, A_1: the second row gets A_0
	 * because A_0 is free, and the third matches the first row, skips A_0 and gets A_1. Elements
	 * are cast to SystemNode outside the try. Errors from getName or setName are printed and the
	 * scan goes on.
	 */
	private void renameDuplicates() {
		for(Object node: txs.toArray()) {
			SystemNode systemNode = (SystemNode) node;
			for(Object prev: txs.toArray()) {
				SystemNode systemNodePrev = (SystemNode) prev;
				if (systemNodePrev == systemNode) {
					break;
				}
				ITransceiverChannelTX transmitter = systemNode.getInterface(ITransceiverChannelTX.class);
				ITransceiverChannelTX transmitterPrev = systemNodePrev.getInterface(ITransceiverChannelTX.class);
				try {
					if (transmitterPrev.getName().equals(transmitter.getName())) {
						// give the transmitter a unique name
						transmitter.setName(getUniqueName(transmitter.getName()));
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * @param name desired
	 * 
	 * @return unique name by adding "_#" as a suffix to the desired name. 
	 */
	private String getUniqueName(String name) {
		// Suffixes start at 0 and count up to the first one that no row's name already uses.
		int index = 0;
		while(nameAlreadyUsed(name + "_" + index))
			index++;
		return name + "_" + index;
	}
	
	/**
	 * Checks every row's name, including the row being renamed; a row whose getName throws counts
	 * as not matching.
	 */
	private boolean nameAlreadyUsed(String string) {
		for(Object node: txs.toArray()) {
			SystemNode systemNode = (SystemNode) node;
			ITransceiverChannelTX transmitter = systemNode.getInterface(ITransceiverChannelTX.class);
			try {
				if (transmitter.getName().equals(string)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_COUNT;
	}
	
	@Override
	public int getRowCount()
	{
		return txs.size();
	}
	
	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	@Override
	public Object getValueAt(int row, int column)
	{
		// Rows are looked up positionally in txs, so row must be within 0 to size minus one.
		ISystemNode systemNode = (ISystemNode) txs.toArray()[row];
		ITransceiverChannelTX transmitter = systemNode.getInterface(ITransceiverChannelTX.class);
		Object ret = null;
		switch (column)
		{
			// A failed lookup shows an empty string in the alias and path columns and "<None>" in
			// the three link columns.
			case TRANSMITTER_NAME_INDEX:
				try {
					ret = transmitter.getName();
				} catch (Exception e) {
					ret = "";
				}
				break;
				
			case TRANSMITTER_PATH_INDEX:
				try {
					ret = transmitter.getNode().getPath();
				} catch (Exception e) {
					ret = "";
				}
				break;
				
			case GENERATOR_PATH_INDEX:
				try {
					ret = transmitter.getGenerator().getNode().getPath();
				} catch (Exception e) {
					ret = "<None>";
				}
				break;
				
			case TRANSCEIVER_PATH_INDEX:
				try {
					if (transmitter.hasGXBCustom()) {
						// Displayed as "path : channel", using the transceiver node path and the
						// GXB channel number.
						ret = transmitter.getGXBCustom().getNode().getPath() + " : " + transmitter.getGXBChannelNumber();
					} else {
						ret = "<None>";
					}
				} catch (Exception e) {
					ret = "<None>";
				}
				break;
				
			case RECONFIG_PATH_INDEX:
				try {
					if (transmitter.hasReconfig()) {
						// Reconfig is shown with the logical channel number rather than the GXB
						// one.
						ret = transmitter.getReconfig().getPath() + " : " + transmitter.getLogicalChannelNumber();
					} else {
						ret = "<None>";
					}
				} catch (Exception e) {
					ret = "<None>";
				}
				break;
				
			default :
				System.out.println("invalid index to ChannelTxTableModel");
				break;
		}
		
		return ret;
	}
	
	@Override
	public boolean isCellEditable(int row, int col)
	{
		boolean ret = false;
		if (col == TRANSMITTER_NAME_INDEX)
		{
			ret = true;
		}
		return ret;
	}
	
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		if (col == TRANSMITTER_NAME_INDEX)
		{
			// Rejects an empty alias and any name held by another row. The edited row itself is
			// skipped, so re-entering its current name passes.
			if (!value.toString().isEmpty() && isNameUnique(value, row)) {
				String oldName = null;
				try {
					oldName = getTransmitterAt(row).getName();
					getTransmitterAt(row).setName(value.toString());
					// The change event fires only after setName succeeds.
					fireTableChanged(new TableModelEvent(this, row, row, col)); 
				} catch (Exception e) {
					// The old name is restored only if it was read before the failure; an error
					// during restore is ignored.
					if (oldName != null) {
						try {
							// restore to old name
							getTransmitterAt(row).setName(oldName);
						} catch (Exception e2) {
						}
					}
				}
			}
		}
	}

	/**
	 * A row whose getName throws is printed and treated as not conflicting.
	 */
	private boolean isNameUnique(Object value, int row) {
		for (int i=0; i < getRowCount(); i++) {
			try {
				if (i != row && getTransmitterAt(i).getName().equals(value)) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	ITransceiverChannelTX getTransmitterAt(int index) {
		ISystemNode systemNode = (ISystemNode) txs.toArray()[index];
		ITransceiverChannelTX transmitter = systemNode.getInterface(ITransceiverChannelTX.class);
		return transmitter;
	}

	/**
	 * Validates user input, then creates a design node with its parameters and a service link, and
	 * appends the new row to the end of both lists. The row stays unsorted until the next refresh.
	 * It throws UserMsgPromptException for each rejected input.
	 */
	void addChannel(String alias, String generatorPath, String transceiverPath,
			String transceiverChannelAddress, String reconfigPath, String reconfigChannelAddress) throws Exception {
		// Check before adding, if the name is unique, if not, set it unique
		if (nameAlreadyUsed(alias)) {
			// The alias is made unique across table rows with a _0, _1 suffix; the node name
			// chosen later follows a separate rule.
			alias = getUniqueName(alias);
		}
		

		// The UI value "<None>" means no link, and is stored as an empty path.
		if (generatorPath.compareTo("<None>") == 0) {
			generatorPath = "";
		}
		
		if (transceiverPath.compareTo("<None>") == 0) {
			transceiverPath = "";
			// With no transceiver, the address is forced to "0" so that the numeric checks and the
			// duplicate comparison still have a value.
			transceiverChannelAddress = "0"; // default value
		}
		
		if (reconfigPath.compareTo("<None>") == 0) {
			reconfigPath = "";
			reconfigChannelAddress = "0"; // default value
		}

		// check for completeness
		if (generatorPath.isEmpty() && transceiverPath.isEmpty() && reconfigPath.isEmpty()) {
			throw new UserMsgPromptException("Either a generator, transceiver, or reconfig must be specified.");
		}
		
		try {
			// The address must parse as an int of zero or more. "-1" gets the "must be specified"
			// message, and "abc" gets the NumberFormatException message.
			if (transceiverChannelAddress.isEmpty() || Integer.parseInt(transceiverChannelAddress) < 0) {
				throw new UserMsgPromptException("Transceiver channel address must be specified.");
			}
		} catch (NumberFormatException e) {
			throw new UserMsgPromptException("Transceiver channel address must be specified as a positive number.");
		}
		
		try {
			if (reconfigChannelAddress.isEmpty() || Integer.parseInt(reconfigChannelAddress) < 0) {
				throw new UserMsgPromptException("Reconfig channel address must be specified.");
			}
		} catch (NumberFormatException e) {
			throw new UserMsgPromptException("Reconfig channel address must be specified as a positive number.");
		}
		
		// Placed after validation so the parseInt calls inside cannot fail on these values.
		checkForDuplicate(generatorPath, transceiverPath, transceiverChannelAddress, reconfigPath, reconfigChannelAddress);
				
		ISystemNode designInstNode = fileSystem.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
		ISystemNode txParentNode = designInstNode.getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_TX);
		// The tx parent under design_instances is created on first use.
		if (txParentNode == null) {
			// create 'tx' design node
			txParentNode = new SystemNode(ConstantStrings.SERVICE_NAME_CHANNEL_TX);
			designInstNode.addChild(txParentNode);
		}
		
		// Node names get a suffix starting at 1 among the parent's children. For example, if
		// TX_Channel and TX_Channel_1 exist, the new node is named TX_Channel_2.
		String name = alias.isEmpty() ? "TX_Channel" : alias;
		if (txParentNode.getChildByName(name) != null) {
			int i=1;
			while (txParentNode.getChildByName(name + "_" + Integer.toString(i))!= null) {
				i++;
			} 
			name = name + "_" + Integer.toString(i);
		}

		ISystemNode txNode = new SystemNode(name);
		TransceiverChannelTX tx = new TransceiverChannelTX(txNode);
		
		SOPCParameters pathParam = new SOPCParameters();
		pathParam.addParameter("generator_path", generatorPath);
		pathParam.addParameter("custom_gxb_path", transceiverPath);
		pathParam.addParameter("gxb_channel_address", transceiverChannelAddress);
		pathParam.addParameter("reconfig_path", reconfigPath);
		pathParam.addParameter("logical_channel_address", reconfigChannelAddress);
		// The five link parameters are fixed once attached to the node.
		pathParam.setReadOnly();
		
		txNode.putInterface(ITransceiverChannelTX.class, tx);
		txNode.putInterface(SOPCParameters.class, pathParam);
		txParentNode.addChild(txNode);
		// Also add to our internal list for subsequent tabling
		txs.add(txNode);
		Utilities.logFine("User generated TX: " + name + " " + generatorPath + " " + transceiverPath + " " + transceiverChannelAddress + " " + reconfigPath + " " + reconfigChannelAddress);
		ISystemNode serviceNode = ServiceManager.addServiceInstanceLink(fileSystem, txNode, ITransceiverChannelTX.class);
		txServiceNodes.add(serviceNode);
		fireTableDataChanged();
	}
	
	/*
	 * We need to make sure that we don't add duplicating transmitters
	 */
	private void checkForDuplicate(String generatorPath,
			String transceiverPath, String transceiverChannelAddress,
			String reconfigPath, String reconfigChannelAddress) throws Exception {

		// Both addresses were already validated as ints by addChannel.
		int transceiverChannelAddr = Integer.parseInt(transceiverChannelAddress);
		int reconfigChannelAddr = Integer.parseInt(reconfigChannelAddress);
		
		for(ISystemNode node : txs) {
			ITransceiverChannelTX tx = node.getInterface(ITransceiverChannelTX.class);
			if (tx != null) {
				boolean isGeneratorPathMatching = false;
				boolean isTransceiverPathMatching = false;
				boolean isReconfigPathMatching = false;
				// A link matches when both sides lack it (no component and an empty path) or both
				// have it with identical paths.
				if (!tx.hasGenerator() && generatorPath.isEmpty() || tx.hasGenerator() && tx.getGenerator().getNode().getPath().compareTo(generatorPath) == 0) {
					isGeneratorPathMatching = true;
				}
				
				if (!tx.hasGXBCustom() && transceiverPath.isEmpty() || tx.hasGXBCustom() && tx.getGXBCustom().getNode().getPath().compareTo(transceiverPath) == 0) {
					isTransceiverPathMatching = true;
				}
				
				if (!tx.hasReconfig() && reconfigPath.isEmpty() || tx.hasReconfig() && tx.getReconfig().getPath().compareTo(reconfigPath) == 0) {
					isReconfigPathMatching = true;
				}
				
				// A duplicate needs all three links and both channel numbers to match. For
				// example, an existing TX with generator /g, no transceiver, no reconfig and
				// channels 0 and 0 blocks adding /g, <None>, <None>, because those addresses
				// default to 0 and 0.
				if (isGeneratorPathMatching && isTransceiverPathMatching && isReconfigPathMatching &&
						tx.getGXBChannelNumber() == transceiverChannelAddr &&
						tx.getLogicalChannelNumber() == reconfigChannelAddr) {
					throw (new UserMsgPromptException(Level.SEVERE, String.format("Transmitter, %s : %s, with the same setup already exists.", tx.getName(), tx.getNode().getPath())));
				}
			}
		}
	}

	/**
	 * Removes the transmitter at a specific index, both its service node and its design node.
	 * 
	 * @param index index position of an row entry in the table to be removed.
	 * @return true if the transmitter was removed
	 */
	boolean remove(int index) throws TCLCommand.UserMsgLogException, Exception {
		// Either returns true after removing, or throws; false is never returned.
		boolean ret = false;
		if (isRemovable(index)) {
			ISystemNode child = txServiceNodes.get(index);
			ISystemNode parent = child.getParent();
			
			// The service node is removed first, then the design node, each from its own parent
			// and from its list at the same index.
			com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent, Collections.singletonList(child));
			txServiceNodes.remove(index);

			child = txs.get(index);
			parent = child.getParent();
			Utilities.logFine("Remove " + child.getPath());
			// This will safely remove this component instance node
			com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent, Collections.singletonList(child));
			txs.remove(index);
			ret = true;
		} else {
			ISystemNode node = txs.get(index);
			ITransceiverChannelTX tx = node.getInterface(ITransceiverChannelTX.class);
			throw (new TCLCommand.UserMsgLogException(Level.WARNING, String.format("Transmitter, %s : %s, is not removed because it is part of design", tx.getName(), node.getPath())));
		}
		return ret;
	}

	@Override
	public boolean isRemovable(int index) {
		// only transmitters without an SOPC info file (not part of the design) are removable
		boolean ret = false;
		ISystemNode node = txs.get(index);
		// Only nodes carrying no SOPCInfoFile interface qualify.
		SOPCInfoFile sopc = (SOPCInfoFile) node.getInterface(SOPCInfoFile.class);
		if (sopc == null) {
			ret = true;
		}
		return ret;
	}

	@Override
	public String getTooltip(int rowIndex, int columnIndex) {
		String ret = null;
		if (columnIndex == TRANSMITTER_NAME_INDEX) {
			try {
				Color color = getCellColor(rowIndex, columnIndex);
				// Reference comparison works because getCellColor returns the Color.green constant
				// itself. A null or lightGray result reads as not generating.
				if (color == Color.green) {
					ret = "Status: Generating";
				} else {
					ret = "Status: Not generating";
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = "Status: " + e.getMessage();
			}
			
			ISystemNode systemNode = (ISystemNode) txs.toArray()[rowIndex];
			ITransceiverChannelTX transmitter = systemNode.getInterface(ITransceiverChannelTX.class);
			// Data rate and PLL reference clock are appended after the status, separated by <br>.
			// Columns other than the alias return null.
			ret += "<br>Data rate: " + transmitter.getFrequencyRatioManager().getDataRate();
			ret += "<br>PLL refclk freq: " + transmitter.getFrequencyRatioManager().getPllRefClkFreq();
		}
		return ret;
	}

	@Override
	public Color getCellColor(int rowIndex, int columnIndex) throws Exception {
		if (columnIndex == TRANSMITTER_NAME_INDEX) {
			try {
				ITransceiverChannelTX transmitter = getTransmitterAt(rowIndex);
				
				// Without a generator there is no status colour
				if (!transmitter.hasGenerator()) {
					return null;
				} else {
					// The transmitter is opened before its generating state is queried.
					transmitter.open();
					// is this transmitter generating?
					if (!transmitter.isGenerating()) {
						return null;
					} else {
						// it is generating, so mark it as green
						return Color.green;
					}
				}
			} catch (Exception e) {
				// The transmitter could not be queried
				return Color.lightGray;
			}
		}
		return null;
	}
}
