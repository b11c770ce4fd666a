package com.torrazo.systemconsole.internal.plugin.gui;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Collections;

/**
 * A node representing a Swing {@link Component}.
 * 
 * GUI nodes for components that are added to or removed from this
 * component's container are added to or removed from the children of
 * this node.
 */
public class GuiNode extends SystemNode implements ContainerListener {
    /**
     * Constructs a node representing the given component.
     * 
     * @param component the component the node represents
     */
    GuiNode(Component component) {
        // The node's name is the component's name, which may be null.
        super(component.getName());
        putInterface(Component.class, component);
        if (component instanceof Container)
            ((Container)component).addContainerListener(this);
    }

    public void componentAdded(ContainerEvent e) {
        Component component = e.getChild();
        // Each new child node is inserted first, whatever its position in the container.
        addChildren(0, Collections.singletonList(createNode(component)));
    }

    public void componentRemoved(ContainerEvent e) {
        Component component = e.getChild();
        for (ISystemNode node : getChildren()) {
            // Components are matched by identity, and every child node bound to the removed
            // component is removed.
            if (component == node.getInterface(Component.class)) {
                removeChildren(Collections.singletonList(node));
                if (component instanceof Container && node instanceof ContainerListener)
                    ((Container)component).removeContainerListener((ContainerListener)node);
            }
        }
    }

    /**
     * Creates a new node for the given component.
     * 
     * @param component the component
     * @return the newly created node
     */
    protected GuiNode createNode(Component component) {
        // Subclasses override this so child nodes are of their own type.
        return new GuiNode(component);
    }
}
