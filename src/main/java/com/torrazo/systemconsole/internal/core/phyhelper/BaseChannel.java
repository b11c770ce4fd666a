package com.torrazo.systemconsole.internal.core.phyhelper;

import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.IChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is a simple helper class for channels to deal with common operations
 */
public abstract class BaseChannel implements IChannel {

	/**
	 * The reason this channel was closed. Will be null if the channel has not
	 * yet been closed
	 */
	private final AtomicReference<Exception> closeReason = new AtomicReference<Exception>();

	/**
	 * A list of registered listeners to notify when the channel closes
	 */
	private final List<IChannel.Listener> listeners = new ArrayList<IChannel.Listener>();

	/**
	 * The parent channel, or null if there is none
	 */
	private final IChannel parent;

	/**
	 * The listener registered on the parent channel, or null if there is no parent
	 */
	private final IChannel.Listener parentListener;

	/**
	 * Constructor for derived classes. If a parent channel is given, this
	 * channel is closed when the parent closes.
	 */
	protected BaseChannel(IChannel parent) {
		// The anonymous listener holds a reference to this channel, and is removed when this
		// channel closes while the parent is open, so an open parent keeps only open children.
		this.parent = parent;
		if (parent != null) {
			parentListener = new Listener() {

				@Override
				public void channelClosed(IChannel channel, Exception reason) {
					// A plain close of the parent arrives here as null and becomes a
					// ChannelClosedException below.
					closeWithError(reason);
				}
			};
			parent.addListener(parentListener);
		} else {
			parentListener = null;
		}
	}

	/**
	 * Clean up this channel. Closes the channel if it is not already closed.
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public void finalize() {
		// This does nothing if the channel is already closed, because closeWithError acts only on
		// the first call.
		close();
	}

	/**
	 * Close the channel
	 * 
	 * @see com.torrazo.systemconsole.core.services.IChannel#close()
	 */
	@Override
	public final void close() {
		closeWithError(null);
	}

	/**
	 * close the channel with an exception
	 * 
	 * @param exception
	 *            the exception causing the channel to close
	 */
	protected final void closeWithError(Exception exception) {
		// The stored reason is never null, since isOpen treats null as open.
		Exception e = exception != null ? exception : new ChannelClosedException();
		// Only the first caller, on any thread, wins the compare-and-set. Later calls do nothing,
		// so doClose and the listeners run at most once.
		if (closeReason.compareAndSet(null, e)) {
			doClose(e);
			// A closing parent may still be walking its listener list, so it is left alone.
			if (parent != null && parent.isOpen()) {
				parent.removeListener(parentListener);
			}
			// Listeners get the caller's exception, which is null for a plain close, not the
			// substituted ChannelClosedException.
			callListeners(exception);
		}
	}

	/**
	 * Called at most once, with a non-null reason, before any listener is notified.
	 */
	protected abstract void doClose(Exception reason);

	/**
	 * Determine if the channel is open
	 * 
	 * @return true if the channel is open, otherwise false
	 * @see com.torrazo.systemconsole.core.services.IChannel#isOpen()
	 */
	@Override
	public boolean isOpen() {
		// Reports closed as soon as the reason is set, even while doClose is still running.
		return closeReason.get() == null;
	}

	/**
	 * Gets the cause of the channel being closed, or null if the channel has
	 * not been closed
	 * 
	 * @return the reason this channel was closed
	 */
	protected Exception getCloseReason() {
		return closeReason.get();
	}

	/**
	 * Add a listener to be notified when the channel is closed
	 * 
	 * @param l
	 *            the listener to notify
	 * @see com.torrazo.systemconsole.core.services.IChannel#addListener(com.torrazo.systemconsole.core.services.IChannel.Listener)
	 */
	@Override
	public void addListener(IChannel.Listener l) {
		synchronized (listeners) {
			// A listener added after the channel has closed is never called.
			listeners.add(l);
		}
	}

	/**
	 * Removes a listener from notification when the channel is closed
	 * 
	 * @param l
	 *            the listener to remove
	 * @see com.torrazo.systemconsole.core.services.IChannel#removeListener(com.torrazo.systemconsole.core.services.IChannel.Listener)
	 */
	@Override
	public void removeListener(IChannel.Listener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Call all registered listeners with the given exception
	 * 
	 * @param e
	 *            the exception to notify listeners with
	 */
	private void callListeners(Exception e) {
		IChannel.Listener[] listenerCopy;
		synchronized (listeners) {
			// Listeners are called from a snapshot taken outside the lock. A listener can
			// therefore add or remove listeners without a ConcurrentModificationException or a
			// deadlock.
			listenerCopy = listeners.toArray(new IChannel.Listener[listeners.size()]);
		}
		for (IChannel.Listener l : listenerCopy) {
			// A failing listener does not stop the remaining listeners from being notified.
			try {
				l.channelClosed(this, e);
			} catch (Throwable e1) {
				// eat this exception
			}
		}
	}
}
