package com.torrazo.systemconsole.internal.core.phyhelper;

import java.util.List;

/**
 * This is our private interface that is used to model the physical
 * bytestream device.
 * 
 */

public interface IPacketDriver {
    void openDriver() throws Exception;
    void closeDriver();
    /**
     * Enables or disables every listed device id in a single call.
     */
    void enableChannels ( List<Integer>  deviceIds, boolean enable);
    void lock(boolean lock);
}
