/*
 * Attaches a popup menu to each added child that carries IDesign itself. The popup holds a single
 * Instantiate action, which passes the design and a null second argument to
 * DeviceLinker.instantiate. Removal needs no work, so childrenRemoved is empty.
 */
package com.torrazo.systemconsole.designs.internal.gui;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;

import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Gives each design node a context menu that instantiates the design as a virtual device.
 */
public class DesignInstantiateMenu implements ISystemNode.INodeListener
{
    @Override
    public void childrenAdded(ISystemNode node, List<ISystemNode> added)
    {
        ISystemConsole console = node.getInterface(ISystemConsole.class);
        for (ISystemNode designNode : added) {
            final IDesign design = designNode.getInterface(IDesign.class, IInterfaceContext.Route.THIS);
            // Children without IDesign get no menu.
            if (design == null)
                continue;
            JPopupMenu menu = new JPopupMenu();
            menu.add(new SystemConsoleAction(console, DesignMenuStrings.INSTANTIATE.toString(), false) {
                @Override
                protected void runAction()
                {
                    DeviceLinker.instantiate(design, null);
                }
            });
            // Stored on the node so other code can fetch it with getInterface(JPopupMenu.class).
            designNode.putInterface(JPopupMenu.class, menu);
        }
    }

    @Override
    public void childrenRemoved(ISystemNode node, List<ISystemNode> removed)
    {
    }
}
