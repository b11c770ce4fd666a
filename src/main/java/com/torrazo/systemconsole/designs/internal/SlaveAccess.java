/*
 * Stores, for each slave node, an unmodifiable list of address mappings, where each mapping pairs
 * a master node with a base address and a span. To add a mapping, the whole list is rebuilt and a
 * new SlaveAccess replaces the node's ISlaveAccess, leaving the earlier object as it was.
 * copySlaveAccess makes an instance-side copy by swapping each master through a design-to-instance
 * node map while keeping each address and span.
 */
package com.torrazo.systemconsole.designs.internal;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ISlaveAccess;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the ISlaveAccess.  
 */
public class SlaveAccess implements ISlaveAccess {

    /**
     * A slave with no ISlaveAccess of its own (Route.THIS) gets a one-entry list. Otherwise the
     * existing mappings are copied in order and the new one goes last. Duplicates are not checked,
     * so adding the same master twice gives two entries.
     */
    public static void addSlaveMapping(ISystemNode slave, ISystemNode master,
            BigInteger baseAddress, BigInteger span) {
        ISlaveAccess access = slave.getInterface(ISlaveAccess.class, IInterfaceContext.Route.THIS); 
        List<ISlaveAccess.ISlaveMapping> mappings;
        ISlaveAccess.ISlaveMapping newMapping = 
                new SlaveMapping(master,baseAddress,span);
        if (access == null) {
            mappings = Collections.singletonList(newMapping);
        } else {
            List<ISlaveMapping> exist = access.getMappings();
            List<ISlaveMapping> allMappings = new ArrayList<ISlaveMapping>(exist.size()+1);
            allMappings.addAll(exist);
            allMappings.add(newMapping);
            mappings = Collections.unmodifiableList(allMappings);
        }
        slave.putInterface(ISlaveAccess.class, new SlaveAccess(mappings));
    }
        
    public static void copySlaveAccess(ISystemNode slave, ISlaveAccess base,
            Map<ISystemNode, ISystemNode> d2i) {
        List<ISlaveMapping> designMappings = base.getMappings();
        List<ISlaveMapping> instanceMappings = new ArrayList<ISlaveMapping>(designMappings.size());
        for (ISlaveMapping dm : designMappings) {
            // d2i.get gives null for a master missing from the map, so that mapping keeps its base
            // and span but has a null master.
            instanceMappings.add(new SlaveMapping(d2i.get(dm.getMasterNode()), dm));
        }
        ISlaveAccess instanceAccess = new SlaveAccess(Collections.unmodifiableList(instanceMappings));
        slave.putInterface(ISlaveAccess.class, instanceAccess);
    }
    

    public SlaveAccess(List<ISlaveMapping> mappings) {
        this.mappings = mappings;
    }

    // See Javadoc for ISlaveAccess
    public List<ISlaveMapping> getMappings() {
        return mappings;
    }

    public String toString() {
        return mappings.toString();
    }
    
    private final List<ISlaveMapping> mappings;
    
    /** Immutable SlaveMapping with final fields. */
    static class SlaveMapping implements ISlaveMapping {
        SlaveMapping(ISystemNode master, BigInteger baseAddr, BigInteger span) {
            this.master = master;
            this.baseAddr = baseAddr;
            this.span = span;
        }
        /**
         * Takes a new master but copies base address and span from the given mapping; this is how
         * design mappings become instance mappings.
         */
        SlaveMapping(ISystemNode master, ISlaveMapping base) {
            this.master = master;
            this.baseAddr = base.getBaseAddress();
            this.span = base.getSpan();
        }
        public ISystemNode getMasterNode() { return master; }
        public BigInteger getBaseAddress() { return baseAddr; }
        public BigInteger getSpan() { return span; }
        @Override public String toString() {
            return String.format("%s: @0x%s +0x%s", master.getName(),
                    baseAddr.toString(16), span.toString(16));
        }
        private final ISystemNode master;
        private final BigInteger baseAddr;
        private final BigInteger span;
    };
}
