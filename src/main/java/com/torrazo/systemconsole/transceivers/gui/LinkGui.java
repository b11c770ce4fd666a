/*
 * Adapts a TransceiverDebugLink for a property form that shows name, pattern and running state,
 * with Start and Stop actions. Most getters and setters wrap the delegate call in an anonymous
 * query or mutator object. They pass that object to a SystemExecutorAdapter built from the node's
 * ISystemExecutor. Property changes from the delegate are re-fired to listeners registered here.
 */
package com.torrazo.systemconsole.transceivers.gui;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.internal.TransceiverDebugLink;
import com.torrazo.ui.introspection.PropertyAttributes;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdesktop.application.Action;

@PropertyForm(propertyNames = { "name", "pattern", "running" }, actionNames = { "Start", "Stop"})
public class LinkGui {

	private TransceiverDebugLink delegate;
	private SystemExecutorAdapter executorAdapter;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public LinkGui(TransceiverDebugLink delegate) throws Exception {
		this.delegate = delegate;

		// The executor is looked up once, in the constructor, and every later query and mutate
		// call goes through this one adapter.
		ISystemExecutor executor = delegate.getNode().getInterface(
				ISystemExecutor.class);
		executorAdapter = new SystemExecutorAdapter(executor);
		// Re-fire the delegate's property changes with this object as the source
		delegate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Old and new values are carried over unchanged. PropertyChangeSupport drops the
				// event if they are equal and non-null.
				PropertyChangeEvent wrappedEvent = new PropertyChangeEvent(
						LinkGui.this, evt.getPropertyName(), evt.getOldValue(),
						evt.getNewValue());
				pcs.firePropertyChange(wrappedEvent);
			}
		});
	}

	private <T> T query(SystemExecutorAdapter.SystemQuery<T> query) {
		return executorAdapter.query(query);
	}

	private void mutate(SystemExecutorAdapter.SystemMutator mutator) {
		executorAdapter.mutate(mutator);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public ITransceiverChannelRX getTransceiverDebugRX() throws Exception {
		return query(new SystemExecutorAdapter.SystemQuery<ITransceiverChannelRX>() {
			public ITransceiverChannelRX performQuery() throws Exception {
				return delegate.getTransceiverDebugRX();
			}
		});
	}

	public ITransceiverChannelTX getTransceiverDebugTX() throws Exception {
		return query(new SystemExecutorAdapter.SystemQuery<ITransceiverChannelTX>() {
			public ITransceiverChannelTX performQuery() throws Exception {
				return delegate.getTransceiverDebugTX();
			}
		});
	}

	// Unlike the other accessors, these two call the delegate directly and do not go through the
	// executor adapter.
	public boolean hasTransceiverDebugRX() {
		return delegate.hasTransceiverDebugRX();
	}

	public boolean hasTransceiverDebugTX() {
		return delegate.hasTransceiverDebugTX();
	}

	@PropertyAttributes(label = "Test running status:")
	public boolean isRunning() throws Exception {
		// The Boolean from the query is unboxed into the primitive return value.
		return query(new SystemExecutorAdapter.SystemQuery<Boolean>() {
			public Boolean performQuery() throws Exception {
				return delegate.isRunning();
			}
		});
	}

	public boolean isStopped() throws Exception {
		return query(new SystemExecutorAdapter.SystemQuery<Boolean>() {
			public Boolean performQuery() throws Exception {
				return delegate.isStopped();
			}
		});
	}

	// The action framework enables Start only while the "stopped" property, read through
	// isStopped, is true. Stop is likewise tied to "running".
	@Action(enabledProperty = "stopped", name = "Start")
	public void start() throws Exception {
		mutate(new SystemExecutorAdapter.SystemMutator() {
			public void mutate() throws Exception {
				delegate.start();
			}
		});
	}

	@Action(enabledProperty = "running", name = "Stop")
	public void stop() throws Exception {
		mutate(new SystemExecutorAdapter.SystemMutator() {
			public void mutate() throws Exception {
				delegate.stop();
			}
		});
	}

	@PropertyAttributes(label = "Test pattern:")
	public DataPattern.EDataPattern getPattern() throws Exception {
		return query(new SystemExecutorAdapter.SystemQuery<DataPattern.EDataPattern>() {
			public DataPattern.EDataPattern performQuery() throws Exception {
				return delegate.getPattern();
			}
		});
	}

	// The parameter is final so the anonymous mutator can capture it and apply it when the adapter
	// runs mutate.
	public void setPattern(final DataPattern.EDataPattern pattern) throws Exception {
		mutate(new SystemExecutorAdapter.SystemMutator() {
			public void mutate() throws Exception {
				delegate.setPattern(pattern);
			}
		});
	}

	public void setName(final String name) throws Exception {
		mutate(new SystemExecutorAdapter.SystemMutator() {
			public void mutate() throws Exception {
				delegate.setName(name);
			}
		});
	}

	@PropertyAttributes(label = "Transceiver link alias:")
	public String getName() throws Exception {
		return query(new SystemExecutorAdapter.SystemQuery<String>() {
			public String performQuery() throws Exception {
				return delegate.getName();
			}
		});
	}

}
