/*
 * Exposes a list of items and lets observers register to hear when items are added, removed or
 * changed.
 */
package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.ISystemObject;

import java.util.List;

public interface IObservableList<T> extends ISystemObject {

	/**
	 * Each callback receives a list of the affected items.
	 */
	public interface IObserver<T> {
		public void added(List<T> obj);

		public void removed(List<T> obj);

		public void changed(List<T> obj);
	}

	public List<T> getItems();

	public void addListener(IObserver<T> listener);

	public void removeListener(IObserver<T> listener);
}
