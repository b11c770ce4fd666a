package com.torrazo.systemconsole.driver.internal;

import com.torrazo.systemconsole.core.services.IChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of driver providers that are their own channel: keeps the listeners and tells them when the
 * channel is closed.
 */
public abstract class BaseDriverProvider {
	private final List<IChannel.Listener> listeners = new CopyOnWriteArrayList<IChannel.Listener>();

	public void addListener(IChannel.Listener l) {
		listeners.add(l);
	}

	public void removeListener(IChannel.Listener l) {
		listeners.remove(l);
	}

	public void close() {
		for (IChannel.Listener l : listeners)
			l.channelClosed((IChannel) this, null);
	}
}
