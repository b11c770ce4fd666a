package com.torrazo.systemconsole.internal.plugin.jtag.sld;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the {@link ISLDService} interface.
 * 
 */
public class SLDService extends ChannelService implements ISLDService {
    /* The hw name and device name of the node we scan to */
    private String hardwareName;
    private String deviceName;
    private int nodeIndex;
    private int hubId;
    private int nodeId;

    /**
     * Construct a new SLDService node for a particular hardware name, device
     * name and node index.
     * 
     * @param node
     *            The system node for the new service.
     * @param hardwareName
     *            The hardware name.
     * @param deviceName
     *            The device name.
     * @param nodeIndex
     *            The node index.
     */
    public SLDService(ISystemNode node, String hardwareName, String deviceName, int nodeIndex) {
        super(node);
        this.hardwareName = hardwareName;
        this.deviceName = deviceName;
        this.nodeIndex = nodeIndex;
    }

    /**
     * Construct a new SLDService node. The node settings will be based on the
     * node's cable and its parent nodes.
     * 
     * @param node
     *            The system node for the new service.
     */
    public SLDService(ISystemNode node) {
        super(node);
        JtagCable cable = node.getInterface(JtagCable.class);
        if (cable != null) {
            hardwareName = cable.getCableName();
        } else {
            // Without a cable interface, the grandparent node's name is used as the hardware name.
            hardwareName = node.getParent().getParent().toString();
        }
        deviceName = node.getParent().toString();
        // The node index is this node's position among its parent's children.
        nodeIndex = node.getParent().getChildren().indexOf(node);
     }

    @Override
    protected void closeService() {
        // All native SLD calls are serialized on the shared JNI lock, including open and close.
        synchronized (JNILock.getInstance()) {
            try {
                // The node is closed before its hub. Each close is attempted even if the other
                // fails, and both ids are reset to 0 either way.
                SLD.nodeClose(nodeId);
            } catch (Exception e) {
                Logger l = node.getInterface(Logger.class);
                l.log(Level.SEVERE, "Problem closing sld node", e);
            }
            nodeId = 0;
            try {
                SLD.hubClose(hubId);
            } catch (Exception e) {
                Logger l = node.getInterface(Logger.class);
                l.log(Level.SEVERE, "Problem closing sld hub", e);
            }
            hubId = 0;
        }
    }

    @Override
    protected void openService() throws Exception {
        synchronized (JNILock.getInstance()) {
            hubId = SLD.hubOpen(hardwareName, deviceName);
            try {
                // If the node fails to open, the hub just opened is closed and the original
                // exception is rethrown. An error while closing the hub is swallowed so that it
                // cannot replace it.
                nodeId = SLD.nodeOpen(hubId, nodeIndex);
            } catch (Exception e) {
                try {
                    SLD.hubClose(hubId);
                    hubId = 0;
                } catch (Exception e2){ /* Ignore any errors */ }
                throw e;
            }
        }
    }

    @Override
    public byte[] accessDR(int numBits, byte[] writeBits, int microseconds) throws Exception {
        synchronized (JNILock.getInstance()) {
            // Uses the node id set by openService, which is 0 after closeService.
            return SLD.accessDR(nodeId, numBits, writeBits, microseconds);
        }
    }

    @Override
    public int accessIR(int instruction, int microseconds) throws Exception {
        synchronized (JNILock.getInstance()) {
            return SLD.accessIR(nodeId, instruction, microseconds);
        }
    }

    @Override
    public void lock(int milliseconds) throws Exception {
        synchronized (JNILock.getInstance()) {
            SLD.nodeLock(nodeId,milliseconds);
        }
    }

    @Override
    public void unlock() throws Exception {
        synchronized (JNILock.getInstance()) {
            SLD.nodeUnlock(nodeId);
        }
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        return ISLDService.class;
    }
}
