package com.torrazo.systemconsole.transceivers.internal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

/*
 * Holds the expanded state of a display header and the minimized state
 * shared by all headers of the same parent panel.
 * */
class DisplayHeaderModel {
	private boolean isExpanded = true;
	/**
	 * Listeners here get only "expanded" events for this one header.
	 */
	private Vector<PropertyChangeListener> listenerList = new Vector<PropertyChangeListener>();
	
	/*
	 * Listeners and minimized state, kept per parent panel.
	 */

	/**
	 * Both are stored as client properties of the parent panel and shared by all models, so they
	 * are freed together with the panel.
	 */
	static private final String LISTENERS_KEY = "DisplayHeaderModel.listeners";
	static private final String MINIMIZED_KEY = "DisplayHeaderModel.minimized";

	@SuppressWarnings("unchecked")
	private Vector<PropertyChangeListener> getPropertyChangeListenerList(JPanel parent) {
		Vector<PropertyChangeListener> value = (Vector<PropertyChangeListener>) parent.getClientProperty(LISTENERS_KEY);
		if (value == null) {
			value = new Vector<PropertyChangeListener>();
			parent.putClientProperty(LISTENERS_KEY, value);
		}
		return value;
	}

	public void addChangeListener(PropertyChangeListener listener, JPanel parent) {
		listenerList.add(listener);

		Vector<PropertyChangeListener> propertyChangeListenerList = getPropertyChangeListenerList(parent);
		propertyChangeListenerList.add(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener, JPanel parent) {

		listenerList.remove(listener);
		
		Vector<PropertyChangeListener>  propertyChangeListenerList = getPropertyChangeListenerList(parent);
		propertyChangeListenerList.remove(listener);
	}
	
	public void setExpanded(boolean isExpanded) {
		boolean oldValue = this.isExpanded;
		this.isExpanded = isExpanded;
		for (PropertyChangeListener listener : listenerList) {
			// Fires even when the value did not change.
			listener.propertyChange(new PropertyChangeEvent(this, "expanded", oldValue, this.isExpanded));
		}
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}
	
	public void setMinimized(boolean isMinimized, PropertyChangeListener source, JPanel parent) {

		boolean oldValue = isMinimized(parent);

		parent.putClientProperty(MINIMIZED_KEY, isMinimized);

		for (PropertyChangeListener listener : getPropertyChangeListenerList(parent) ) {
			// The header that made the change is skipped, so it does not hide itself.
			if (!listener.equals(source)) {
				listener.propertyChange(new PropertyChangeEvent(this, "minimized", oldValue, isMinimized));
			}
		}

	}
	
	public boolean isMinimized(JPanel parent) {
		Boolean value = (Boolean) parent.getClientProperty(MINIMIZED_KEY);
		if (value == null) {
			// A parent with no recorded state counts as minimized.
			value = true;
		}
		return value;
	}
	
}
