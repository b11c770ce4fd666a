package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.internal.utilities.HPath;

import java.util.List;

/**
 * A design loaded from Quartus output files.
 */
public interface IQuartusDesign extends IDesign {
    /**
     * Non-fatal problems found while loading the design files.
     */
    List<String> getWarnings();

    /**
     * The one link point of this design that a node of a device tree matches.
     *
     * @param debugMarker    the node's marker, may be null
     * @param markerTreeType the connection type of the tree the node is in
     * @param parentLink     the link point matched by the node's parent, or null
     * @return the link point, or null if none or several match
     */
    LinkPoint findMatchingLinkPoint(IDebugMarker debugMarker, IDeviceConnection.Type markerTreeType, LinkPoint parentLink);

    /**
     * The hierarchy path of the SLD agent with that encoded id, or null.
     */
    HPath getAgentHpath(int sldId);
}
