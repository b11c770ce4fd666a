package com.torrazo.systemconsole.internal.core.phyhelper;

import java.util.List;
import java.util.concurrent.Future;

/**
 * This is our private interface that is used to model the physical
 * bytestream device.
 * 
 */

public interface IPacketDriver {
    void openDriver() throws Exception;
    void closeDriver();
    /**
     * Enables or disables every listed device id in a single call; the future, or null, tells
     * when that is done.
     */
    Future<Void> enableChannels ( List<Integer>  deviceIds, boolean enable);
    void lock(boolean lock);
}
