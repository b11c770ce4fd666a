/*
 * Keeps one shared master channel for each system node that offers an IMasterChannelFactory. The
 * channel is opened on first use and closed when its last user lets go. Callers get the holder
 * through find, pair each open with a close, and read the channel through getMasterChannel only
 * while an open is outstanding.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * MonitorServiceMasterChannel act as a place holder to store the IMasterChannel
 * associated with an IMonitorService instance.
 */
class MonitorSerivceMasterChannel {

    /**
     * The map is static and shared by every holder, and its keys are held weakly, so an entry does
     * not by itself keep its node reachable.
     */
    private static final Map<ISystemNode,MonitorSerivceMasterChannel> activeNodes = new WeakHashMap<ISystemNode, MonitorSerivceMasterChannel>();

    static MonitorSerivceMasterChannel find(ISystemNode targetNode, boolean create) {
        MonitorSerivceMasterChannel ret = null;
        IMasterChannelFactory masterChannelFactory = targetNode.getInterface(IMasterChannelFactory.class, IInterfaceContext.Route.GROUPS);
        // Returns null when the node exposes no master channel factory through the group route,
        // even if create is true. Otherwise it returns the cached holder, and makes and stores a
        // new one only when create is set.
        if(masterChannelFactory != null) {
            ret = activeNodes.get(targetNode);
            if(ret == null && create) {
                ret = new MonitorSerivceMasterChannel(targetNode.getInterface(IMasterChannelFactory.class, IInterfaceContext.Route.GROUPS));
                activeNodes.put(targetNode, ret);
            }
        }
        return ret;
    }

    static MonitorSerivceMasterChannel addForTest(ISystemNode node, IMasterChannelFactory mcf) {
        MonitorSerivceMasterChannel ret = new MonitorSerivceMasterChannel(mcf);
        // create the master channel directly from the given channel factory
        try {
            // The channel is opened at once with no claims and any failure is swallowed, which
            // leaves the count at zero. A later open sees the channel and raises the count to one,
            // so a single close releases it.
            ret.masterChannel = mcf.create(null);
        } catch(Exception e) {
            // ignore
        }
        activeNodes.put(node, ret);
        return ret;
    }
    
    private final IMasterChannelFactory masterChannelFactory;

    private IMasterChannel masterChannel;

    // here we are not callbyclass thread safe, as nodes are EDT only.
    private int masterChannelRefCount;
    
    private MonitorSerivceMasterChannel(IMasterChannelFactory factory) {
        this.masterChannelFactory = factory;        
    }

    public IMasterChannel getMasterChannel() {
        if(this.masterChannel == null) {
            throw new RuntimeException("Altera Internal Error: master channel mismanagement");
        }
        return this.masterChannel;
    }

    public void open() throws Exception {
        if(this.masterChannel == null) {
            List<IMasterChannelFactory.MasterClaim> claims = null;
            // When the factory is also a slave channel factory, its whole range, from address zero
            // up to its size, is claimed read-only. Otherwise null claims are passed.
            if(masterChannelFactory instanceof ISlaveChannelFactory) {
                BigInteger size = ((ISlaveChannelFactory)masterChannelFactory).getSize();
                claims = Collections.singletonList(
                        new IMasterChannelFactory.MasterClaim(
                                masterChannelFactory.createAddress(0L), size,
                            IMasterChannelFactory.MasterClaim.Mode.READ_ONLY));
            }
            this.masterChannel = masterChannelFactory.create(claims);
            this.masterChannelRefCount = 1;
        } else {
            this.masterChannelRefCount++;
        }
    }

    /**
     * Each close undoes one open. At the last one the channel is closed and dropped, so the next
     * open creates a fresh channel.
     */
    public void close() {
        this.masterChannelRefCount--;
        if(this.masterChannelRefCount <= 0) {
            this.masterChannel.close();
            this.masterChannel = null;
        }
    }

}
