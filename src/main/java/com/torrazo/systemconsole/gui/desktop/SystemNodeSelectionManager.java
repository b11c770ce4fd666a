/*
 * Keeps the desktop's current node selection and tells change listeners each time it is replaced.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The selected system nodes of the desktop.
 */
public class SystemNodeSelectionManager implements ISelectionManager<ISystemNode> {

    private volatile List<ISystemNode> selected = new ArrayList<ISystemNode>();

    /**
     * Copy-on-write lets a listener add or remove listeners while stateChanged is being delivered,
     * without disturbing the loop.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public Collection<ISystemNode> getSelected() {
        return new ArrayList<ISystemNode>(selected);
    }

    public void setSelected(Collection<ISystemNode> nodes) {
        // A fresh copy replaces the volatile reference in one step, so readers see the old or new
        // list whole. Listeners are told even when the selection is unchanged.
        selected = new ArrayList<ISystemNode>(nodes);
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(event);
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
