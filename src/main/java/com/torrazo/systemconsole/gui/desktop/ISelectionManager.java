package com.torrazo.systemconsole.gui.desktop;

import java.util.Collection;

import javax.swing.event.ChangeListener;

/**
 * The selection shared by the desktop's tools; listeners are told when it changes.
 *
 * @param <T> the type of the selected items
 */
public interface ISelectionManager<T> {

    Collection<T> getSelected();

    void setSelected(Collection<T> selected);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
