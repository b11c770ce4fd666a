package com.torrazo.systemconsole.designs.core;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;

/**
 * An instance of a design, tied to a device. It supplies the design's knowledge (names, markers,
 * hierarchy paths) to the nodes found on the device's connections.
 */
@ISystemPlugin.Service(name = "design_instance")
public interface IDesignInstance {
    ISystemNode getNode();

    IDesign getDesign();

    /**
     * Merge the design's view into a hybrid node of the device tree.
     *
     * @return true if the node changed
     */
    boolean updateHybridNode(ISystemNode hybridNode);
}
