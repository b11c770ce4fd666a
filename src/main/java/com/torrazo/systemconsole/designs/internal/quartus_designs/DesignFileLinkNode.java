/*
 * Stands in for another node. It stores the target as its own ISystemNode interface and registers
 * itself as its instantiator. instantiate returns a new plain SystemNode with the same name that
 * carries the same target object, so every instance points at one shared target instead of copying
 * it.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.INodeInstantiator;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNode;

public class DesignFileLinkNode extends SystemNode implements INodeInstantiator {
    public DesignFileLinkNode(ISystemNode target) {
        this(target, target.getName());
    }

    public DesignFileLinkNode(ISystemNode target, String id) {
        super(id);

        putInterface(ISystemNode.class, target);
        putInterface(INodeInstantiator.class, this);
    }


    public ISystemNode instantiate() {
        final SystemNode copy = new SystemNode(getName());
        final ISystemNode target = getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);

        copy.putInterface(ISystemNode.class, target);

        return copy;
    }
}
