/*
 * Presents the transceiver receive channels as a Swing table, one row per receiver. refresh finds
 * the channel-RX child under the services connection point and sorts its service link nodes by the
 * receivers' own ordering. It resolves each link to its design node in rxs, then gives repeated
 * aliases a numeric suffix. rxServiceNodes and rxs are kept parallel by index: refresh builds rxs
 * in the sorted link order, addChannel appends to both, and remove deletes the same index from
 * both. Cell values, the alias edits, the status colour and the tooltips all go through the
 * ITransceiverChannelRX interface attached to each design node.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class ChannelRxTableModel extends AbstractTableModel implements ITableTooltipProvider {

    //RX Columns
    static final int RECEIVER_NAME_INDEX = 0;
    /**
     * Column indices must match the positions in columnNames and the cases in getValueAt.
     */
    private static final int RECEIVER_PATH_INDEX = 1;
    static final int CHECKER_PATH_INDEX = 2;
    static final int TRANSCEIVER_PATH_INDEX = 3;
    static final int RECONFIG_PATH_INDEX = 4;
    private static final int COLUMN_COUNT = 5;

    private String[] columnNames = {"Receiver Alias", "Receiver Path", "Checker Path", "Transceiver (Path : Address)",
        "Reconfig (Path : Address)"};

    private ISystemFilesystem fileSystem;
    /**
     * Service link nodes in the same order as rxs, so one row index addresses both lists.
     */
    private List<ISystemNode> rxServiceNodes = new ArrayList<ISystemNode>();
    /**
     * Design nodes behind the service links; entry i is table row i.
     */
    private ArrayList<ISystemNode> rxs;

    /**
     * The constructor calls refresh, so rows are available as soon as the model exists.
     */
    public ChannelRxTableModel(ISystemFilesystem fileSystem) {
        this.fileSystem = fileSystem;

        rxs = new ArrayList<ISystemNode>();
        refresh();
    }

    /**
     * If no channel-RX service node exists, rxs keeps its previous rows, but the data-changed
     * event is still fired.
     */
    void refresh() {
        Utilities.logFine("Refreshing RX table model - BEGIN");
        ISystemNode rxServiceNode = fileSystem.getConnectionPoint(ISystemFilesystem.WellKnownLocation.services)
                .getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_RX);

        if (rxServiceNode != null) {
            Utilities.logFine("Look under service node: " + rxServiceNode.getPath());
            // Reset first so that a service node without children yields zero rows.
            rxServiceNodes = new ArrayList<ISystemNode>();

            if (rxServiceNode.hasChildren()) {
                rxServiceNodes = rxServiceNode.getChildren();
            }
            // Sorting comes before rxs is rebuilt, so the row order follows the receivers'
            // compareTo and both lists stay aligned by index.
            sortRxServiceNodes();
            rxs.clear();
            rxs.ensureCapacity(rxServiceNodes.size());
            //Resolve the service link to the actual design objects
            for (ISystemNode serviceNode : rxServiceNodes) {

                ISystemNode designNode = serviceNode.getInterface(ISystemNode.class);
                rxs.add(designNode);

                Utilities.logFine("Service node node: " + serviceNode.getPath() + " -> rx node: " + designNode.getPath());
            }
            // This runs only after rxs is complete, because each receiver is compared with the
            // rows before it.
            renameDuplicates();
        }
        Utilities.logFine("Refreshing RX table model - END");
        fireTableDataChanged();
    }

    private void sortRxServiceNodes() {
        // The comparator resolves each service link to its design node, then to the receiver
        // interface, and delegates to compareTo.
        Collections.sort(rxServiceNodes, new Comparator<ISystemNode>() {
            @Override
            public int compare(ISystemNode o1, ISystemNode o2) {
                int ret = 0;
                ISystemNode designNode1 = o1.getInterface(ISystemNode.class);
                ISystemNode designNode2 = o2.getInterface(ISystemNode.class);

                ITransceiverChannelRX rx1 = designNode1.getInterface(ITransceiverChannelRX.class);
                ITransceiverChannelRX rx2 = designNode2.getInterface(ITransceiverChannelRX.class);

                ret = rx1.compareTo(rx2);

                return ret;
            }
        });
    }

    /**
     * For each row, this scans the earlier rows and renames on the first name match. With three
     * receivers named "rx", the first keeps "rx" and the second becomes "rx_0". The third matches
     * the first, finds "rx_0" taken, and becomes "rx_1". Every entry in rxs is cast to SystemNode.
     * Failures from getName or setName are printed, and scanning goes on.
     */
    private void renameDuplicates() {
        for (Object i : rxs.toArray()) {
            SystemNode systemNode = (SystemNode)i;
            //check previous receivers
            for (Object j : rxs.toArray()) {
                SystemNode systemNodePrev = (SystemNode)j;
                // The identity test stops the inner scan at the current row, so only earlier rows
                // are compared.
                if (systemNodePrev == systemNode) { break; }
                ITransceiverChannelRX rx = systemNode.getInterface(ITransceiverChannelRX.class);
                ITransceiverChannelRX rxPrev = systemNodePrev.getInterface(ITransceiverChannelRX.class);
                try
                {
                    if (rxPrev.getName().equals(rx.getName())) {
                        rx.setName(getUniqueName(rx.getName()));
                        break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tries the suffixes _0, _1, … and returns the first one that no receiver name uses. For "rx"
     * with "rx_0" taken, the result is "rx_1".
     */
    private String getUniqueName(String name) {
        int index;
        for (index = 0; true; index++) {
            if (nameAlreadyUsed(name + "_" + index) == false) {
                break;
            }
        }
        return name + "_" + index;
    }

    /**
     * Linear scan over all rows; a receiver whose getName throws counts as not matching.
     */
    private boolean nameAlreadyUsed(String candidate) {
        for (Object i : rxs.toArray()) {
            SystemNode systemNode = (SystemNode)i;
            ITransceiverChannelRX rx = systemNode.getInterface(ITransceiverChannelRX.class);
            try
            {
                if (rx.getName().equals(candidate)) {
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public int getRowCount() {
        return rxs.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    /**
     * Each column is read in its own try block. A failure yields "" for the alias and receiver
     * path, and "<None>" for the other columns. The transceiver cell reads "path : GXB channel"
     * and the reconfig cell reads "path : logical channel". An unknown column prints a message and
     * returns null.
     */
    @Override
    public Object getValueAt(int row, int column) {
        ISystemNode systemNode = rxs.get(row);
        ITransceiverChannelRX rx = systemNode.getInterface(ITransceiverChannelRX.class);
        Object ret = null;
        switch (column) {
            case RECEIVER_NAME_INDEX:
                try
                {
                    ret = rx.getName();
                }
                catch (Exception e)
                {
                    ret = "";
                }
                break;
            case RECEIVER_PATH_INDEX:
                try
                {
                    ret = rx.getNode().getPath();
                }
                catch (Exception e)
                {
                    ret = "";
                }
                break;
            case CHECKER_PATH_INDEX:
                try
                {
                    ret = rx.getVerifier().getNode().getPath();
                }
                catch (Exception e)
                {
                    // "<None>" is the same marker that addChannel maps back to an empty path.
                    ret = "<None>";
                }
                break;
            case TRANSCEIVER_PATH_INDEX:
                try
                {
                    if (rx.hasGXBCustom()) {
                        ret = rx.getGXBCustom().getNode().getPath() + " : " + rx.getGXBChannelNumber();
                    } else {
                        ret = "<None>";
                    }
                }
                catch (Exception e)
                {
                    ret = "<None>";
                }
                break;
            case RECONFIG_PATH_INDEX:
                try
                {
                    if (rx.hasReconfig()) {
                        ret = rx.getReconfig().getPath() + " : " + rx.getLogicalChannelNumber();
                    } else {
                        ret = "<None>";
                    }
                }
                catch (Exception e)
                {
                    ret = "<None>";
                }
                break;
            default:
                System.out.println("invalid index to LinkTableModel");
        }
        return ret;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        boolean ret = false;

        // Only the alias column can be edited.
        if (col == 0) {
            ret = true;
        }

        return ret;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {

        // Empty names and names held by another row are silently ignored.
        if (col == 0 && !value.toString().isEmpty() && isNameUnique(value, row)) {
            String oldName = null;
            try {
                oldName = getReceiverAt(row).getName();
                getReceiverAt(row).setName(value.toString());
                // Only the edited cell is reported as changed.
                fireTableChanged(new TableModelEvent(this, row, row, col));
            } catch (Exception e) {
                // A null oldName means getName itself failed, so nothing was renamed and there is
                // nothing to restore. Otherwise the old name is put back, and a failure there is
                // ignored.
                if (oldName != null) {
                    try {
                        getReceiverAt(row).setName(oldName);
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    /**
     * The row being edited is skipped, so re-entering a row's current name is accepted. Rows whose
     * name cannot be read are printed and skipped.
     */
    private boolean isNameUnique(Object value, int row) {
        for (int i = 0; i < getRowCount(); i++) {
            try {
                if (i != row && getReceiverAt(i).getName().equals(value)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    ITransceiverChannelRX getReceiverAt(int index) {
        // Indexes a fresh array copy of rxs; an out-of-range index throws.
        ISystemNode systemNode = (ISystemNode)rxs.toArray()[index];
        ITransceiverChannelRX rx = systemNode.getInterface(ITransceiverChannelRX.class);
        return rx;
    }

    /**
     * Normalises the "<None>" markers to empty paths, requires at least one path, and checks that
     * both addresses are non-negative integers. It then rejects an identical existing setup and
     * builds a new design node under design_instances. Finally it registers the reconfig mapping,
     * adds a service link, and appends to both lists. The new row sits at the end until the next
     * refresh re-sorts.
     */
    void addChannel(String alias, String checkerPath, String transceiverPath, String transceiverChannelAddress,
        String reconfigPath, String reconfigChannelAddress) throws Exception {

        // This keeps receiver names unique with the _0, _1 suffixes. Node names are made unique
        // separately below.
        if (nameAlreadyUsed(alias)) {
            alias = getUniqueName(alias);
        }

        if (checkerPath.compareTo("<None>") == 0) {
            checkerPath = "";
        }

        // Forcing the address to "0" lets the numeric checks, checkForDuplicate and the
        // registration below parse it, whatever the caller passed.
        if (transceiverPath.compareTo("<None>") == 0) {
            transceiverPath = "";
            transceiverChannelAddress = "0"; //override this setting since transceiver doesn't exists
        }

        if (reconfigPath.compareTo("<None>") == 0) {
            reconfigPath = "";
            reconfigChannelAddress = "0"; //override this setting since reconfig doesn't exists
        }

        // A channel needs at least one of checker, transceiver or reconfig. For example, all three
        // given as "<None>" are rejected here.
        if (checkerPath.isEmpty() && transceiverPath.isEmpty() && reconfigPath.isEmpty()) {
            throw new UserMsgPromptException("Either a checker, transceiver, or reconfig must be specified.");
        }

        try {
            // Zero is accepted. "-1" gives the "must be specified" message, and "abc" fails to
            // parse and gives the "positive number" message.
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

        //check for duplicate
        checkForDuplicate(checkerPath, transceiverPath, transceiverChannelAddress, reconfigPath, reconfigChannelAddress);

        ISystemNode designInstNode = fileSystem.getConnectionPoint(ISystemFilesystem.WellKnownLocation.design_instances);
        ISystemNode rxParentNode = designInstNode.getChildByName(ConstantStrings.SERVICE_NAME_CHANNEL_RX);

        // The channel-RX parent under design_instances is created the first time a channel is
        // added.
        if (rxParentNode == null) {
            rxParentNode = new SystemNode(ConstantStrings.SERVICE_NAME_CHANNEL_RX);
            designInstNode.addChild(rxParentNode);
        }
        String name = alias.isEmpty() ? "RX_Channel" : alias;
        // Sibling node names get suffixes starting at _1. If "rx" and "rx_1" exist, the new node
        // is "rx_2"; an empty alias starts from "RX_Channel".
        if (rxParentNode.getChildByName(name) != null) {
            int i;
            for (i = 1; true; i++) {
                if (rxParentNode.getChildByName(name + "_" + Integer.toString(i)) == null) {
                    break;
                }
            }
            name += "_" + Integer.toString(i);
        }

        ISystemNode rxNode = new SystemNode(name);
        TransceiverChannelRX rx = new TransceiverChannelRX(rxNode);

        SOPCParameters pathParam = new SOPCParameters();
        pathParam.addParameter("checker_path", checkerPath);
        pathParam.addParameter("custom_gxb_path", transceiverPath);
        pathParam.addParameter("gxb_channel_address", transceiverChannelAddress);
        pathParam.addParameter("reconfig_path", reconfigPath);
        pathParam.addParameter("logical_channel_address", reconfigChannelAddress);
        // The parameters are filled first and only then made read-only.
        pathParam.setReadOnly();

        // Both interfaces are attached before the node is added to its parent and to rxs.
        rxNode.putInterface(ITransceiverChannelRX.class, rx);
        rxNode.putInterface(SOPCParameters.class, pathParam);
        rxParentNode.addChild(rxNode);
        rxs.add(rxNode);

        //register the reconfig path to the transceiver mapping in memory
        EChannelDataPathMode mode = TransceiverChannelRegistrator.tryModeLookup(transceiverPath);
        // A transceiver path whose mode cannot be looked up, including an empty one, is registered
        // as UNKNOWN.
        if (mode == null) {
            mode = EChannelDataPathMode.UNKNOWN;
        }
        // The mapping is keyed by reconfig path and logical channel address. With no reconfig,
        // that key is the empty path and 0.
        TransceiverChannelRegistrator.put(reconfigPath, Integer.parseInt(reconfigChannelAddress), mode);

        Utilities.logFine("User generated RX: " + name + " " + checkerPath + " " + transceiverPath + " "
            + transceiverChannelAddress + " " + reconfigPath + " " + reconfigChannelAddress);

        ISystemNode serviceNode = ServiceManager.addServiceInstanceLink(fileSystem, rxNode, ITransceiverChannelRX.class);
        // Appending here keeps this list aligned with rxs, which received rxNode above.
        rxServiceNodes.add(serviceNode);

        fireTableDataChanged();
    }

    /**
     * An existing row counts as a duplicate only when all three paths match and both channel
     * numbers are equal. An absent checker, transceiver or reconfig matches an empty path. Rows
     * without a receiver interface are skipped. A match throws a SEVERE user message that names
     * the existing receiver.
     */
    private void checkForDuplicate(String checkerPath, String transceiverPath, String transceiverChannelAddress,
        String reconfigPath, String reconfigChannelAddress) throws Exception {
        int transceiverChannelAddr = Integer.parseInt(transceiverChannelAddress);
        int reconfigChannelAddr = Integer.parseInt(reconfigChannelAddress);
        for (ISystemNode node : rxs) {
            ITransceiverChannelRX rx = node.getInterface(ITransceiverChannelRX.class);
            if (rx != null) {
                boolean isCheckerPathMatching = false;
                boolean isTransceiverPathMatching = false;
                boolean isReconfigPathMatching = false;

                if ((rx.hasVerifier() == false && checkerPath.isEmpty())
                    || (rx.hasVerifier() && rx.getVerifier().getNode().getPath().compareTo(checkerPath) == 0)) {
                    isCheckerPathMatching = true;
                }

                if ((rx.hasGXBCustom() == false && transceiverPath.isEmpty())
                    || (rx.hasGXBCustom() && rx.getGXBCustom().getNode().getPath().compareTo(transceiverPath) == 0)) {
                    isTransceiverPathMatching = true;
                }

                if ((rx.hasReconfig() == false && reconfigPath.isEmpty())
                    || (rx.hasReconfig() && rx.getReconfig().getPath().compareTo(reconfigPath) == 0)) {
                    isReconfigPathMatching = true;
                }

                if (isCheckerPathMatching && isTransceiverPathMatching && isReconfigPathMatching
                    && rx.getGXBChannelNumber() == transceiverChannelAddr
                    && rx.getLogicalChannelNumber() == reconfigChannelAddr) {
                    throw new UserMsgPromptException(Level.SEVERE, String.format(
                        "Receiver, %s : %s, with the same setup already exists.", rx.getName(), rx.getNode().getPath()));
                }
            }
        }
    }

    /**
     * A removable row has its service link and its design node removed from their parents, and the
     * same index is dropped from both lists. The index must therefore address the same receiver in
     * both. A non-removable row raises a WARNING instead.
     */
    boolean remove(int index) throws TCLCommand.UserMsgLogException, Exception {
        boolean ret = false;

        if (isRemovable(index)) {
            ISystemNode child = rxServiceNodes.get(index);
            ISystemNode parent = child.getParent();
            com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent, Collections.singletonList(child));
            rxServiceNodes.remove(index);

            child = rxs.get(index);
            parent = child.getParent();
            Utilities.logFine("Remove " + child.getPath());

            com.torrazo.systemconsole.internal.core.Utility.safelyRemoveNodes(parent, Collections.singletonList(child));
            rxs.remove(index);
            ret = true;
        } else {
            ISystemNode node = rxs.get(index);
            ITransceiverChannelRX rx = node.getInterface(ITransceiverChannelRX.class);
            throw new TCLCommand.UserMsgLogException(Level.WARNING, String.format(
                "Receiver, %s : %s, is not removed because it is part of design", rx.getName(), node.getPath()));
        }

        return ret;
    }

    /**
     * Rows whose node carries an SOPCInfoFile interface come from the loaded design and cannot be
     * removed. Nodes created by addChannel carry only the receiver and parameter interfaces, so
     * they can be removed.
     */
    @Override
    public boolean isRemovable(int index) {
        boolean ret = false;
        ISystemNode node = rxs.get(index);
        SOPCInfoFile sopc = node.getInterface(SOPCInfoFile.class);
        if (sopc == null) {
            ret = true;
        }

        return ret;
    }

    /**
     * Only the alias column has a tooltip, built as HTML-style lines. The status is derived from
     * getCellColor: green means checking and locked, yellow means checking and not locked, and
     * anything else means not checking. Data rate and PLL reference clock are then appended.
     */
    @Override
    public String getTooltip(int rowIndex, int columnIndex) {
        String ret = null;
        if (columnIndex == RECEIVER_NAME_INDEX) {
            try {
                Color color = getCellColor(rowIndex, columnIndex);
                // Comparing by identity works because getCellColor returns the shared Color
                // constants.
                if (color == Color.green) {
                    ret = "Status: Checking<br>Locked: Yes";
                } else if (color == Color.yellow) {
                    ret = "Status: Checking<br>Locked: No";
                } else {
                    ret = "Status: Not checking";
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = "Status: " + e.getMessage();
            }

            ISystemNode systemNode = (ISystemNode)rxs.toArray()[rowIndex];
            ITransceiverChannelRX rx = systemNode.getInterface(ITransceiverChannelRX.class);
            ret += "<br>Data rate: " + rx.getFrequencyRatioManager().getDataRate();
            ret += "<br>PLL refclk freq: " + rx.getFrequencyRatioManager().getPllRefClkFreq();
        }
        return ret;
    }

    @Override
    public Color getCellColor(int rowIndex, int columnIndex) throws Exception {
        if (columnIndex == RECEIVER_NAME_INDEX) {
            try {
                ITransceiverChannelRX rx = getReceiverAt(rowIndex);

                if (rx.isBERCheckerEnabled()) {
                    if (rx.isBERCounting()) {
                        return Color.green;
                    }
                } else {
                    if (rx.hasVerifier()) {
                        if (rx.isDataPatternLocked()) {
                            return Color.green;
                        } else if (rx.isChecking()) {
                            return Color.yellow;
                        }
                    }
                }
                rx.open();
            } catch (Exception ex) {
                return Color.lightGray;
            }
        }
        return null;
    }

}
