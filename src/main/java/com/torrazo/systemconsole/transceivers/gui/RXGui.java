/*
 * Exposes one receiver channel as a form of named properties and Start, Stop and Reset actions,
 * with each value read from or written to the wrapped TransceiverChannelRX. Most getters and every
 * setter and action wrap their delegate call in an anonymous SystemQuery or SystemMutator and hand
 * it to a SystemExecutorAdapter, which runs it as a task with MUTATOR priority and blocks the
 * caller until it finishes. Failures surface as RuntimeException wrapping the original exception.
 * The has* checks call the delegate directly. Property changes raised by the delegate are re-fired
 * with this object as their source.
 */
package com.torrazo.systemconsole.transceivers.gui;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker.IDataPatternCheckerData;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap.ETransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap.ETransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap.ETransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.gui.SystemExecutorAdapter.SystemMutator;
import com.torrazo.systemconsole.transceivers.gui.SystemExecutorAdapter.SystemQuery;
import com.torrazo.systemconsole.transceivers.internal.TransceiverChannelRX;
import com.torrazo.ui.introspection.Polled;
import com.torrazo.ui.introspection.PropertyAttributes;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdesktop.application.Action;

@PropertyForm(
   	    propertyNames={"name", "logicalChannelNumber", "rxDCGain", "rxEqctrl", 
   	    				"dfeValueTap1", "dfeValueTap2", "dfeValueTap3",
   	    				"eyeViewerEnabled", "phaseStep", "wordAlignEnabled", "pattern", 
   	    				"dataPatternLocked", "bitCount", "errorCount", 
   	    				"bitErrorRate", "checking"}, 
   	    actionNames={"Start", "Stop", "Reset"})

public class RXGui {
	// One shared interval for all four @Polled getters, so bit count, error count, bit error rate
	// and lock status refresh at the same rate.
	private static final int POLL_INTERVAL = 1000;
	// Target of every read and write; it is set only by the constructor.
	private TransceiverChannelRX delegate;
	// Built once from the delegate node's executor, so every query and mutation from this object
	// goes through the same executor.
	private SystemExecutorAdapter executorAdapter;

	// Uses this object as the default source; listeners registered here receive the re-fired
	// delegate events.
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	// Throws if the delegate's node cannot supply an ISystemExecutor, so no instance exists
	// without a working adapter.
	public RXGui(TransceiverChannelRX delegate) throws Exception {
		this.delegate = delegate;
		
		ISystemExecutor executor = delegate.getNode().getInterface(ISystemExecutor.class);
		executorAdapter = new SystemExecutorAdapter(executor);
		
		// The delegate's events are rebuilt so listeners see RXGui as the source.
		// PropertyChangeSupport still drops an event whose old and new values are equal and
		// non-null.
		delegate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				PropertyChangeEvent wrappedEvent = new PropertyChangeEvent(RXGui.this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
				pcs.firePropertyChange(wrappedEvent);
			}
		});

	}
	
	// Blocks until the task has run and returns its value, using the adapter's default MUTATOR
	// priority.
	private <T> T query(SystemQuery<T> query) {
		return executorAdapter.query(query);
	}

	// Blocks until the mutation has run, so a following getter sees its effect.
	private void mutate(SystemMutator r) {
		executorAdapter.mutate(r);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	// Polling is tied to the "checking" property. The field is enabled only when the channel has a
	// verifier.
	@Polled(interval = POLL_INTERVAL, triggerProperty = "checking")
	@PropertyAttributes(label = "Number of bits tested", enabledMethod = "hasVerifier")
	public long getBitCount() throws Exception {
		// The Long result is unboxed into the long return value, so a null from the delegate would
		// throw NullPointerException here.
		return query(new SystemQuery<Long>() {
			@Override
			public Long performQuery() throws Exception {
				return delegate.getBitCount();
			}
		});
	}

	@Polled(interval = POLL_INTERVAL, triggerProperty = "checking")
	@PropertyAttributes(label = "Bit error rate(BER):", enabledMethod = "hasVerifier")
	public String getBitErrorRate() throws Exception {
		return query(new SystemQuery<String>() {
			@Override
			public String performQuery() throws Exception {
				return delegate.getBitErrorRate();
			}
		});
	}

	// Not one of the form's property names; this gives callers the checker data through the
	// executor.
	public IDataPatternCheckerData getData() throws Exception {
		return query(new SystemQuery<IDataPatternCheckerData>() {
			@Override
			public IDataPatternCheckerData performQuery() throws Exception {
				return delegate.getData();
			}
		});
	}

	@Polled(interval = POLL_INTERVAL, triggerProperty = "checking")
	@PropertyAttributes(label = "Number of error bits", enabledMethod = "hasVerifier")
	public long getErrorCount() throws Exception {
		return query(new SystemQuery<Long>() {
			@Override
			public Long performQuery() throws Exception {
				return delegate.getErrorCount();
			}
		});
	}

	// Hands out the eye viewer object itself, fetched on the executor thread.
	public ITransceiverReconfigEyeViewer getEyeViewer() throws Exception {
		return query(new SystemQuery<ITransceiverReconfigEyeViewer>() {
			@Override
			public ITransceiverReconfigEyeViewer performQuery() throws Exception {
				return delegate.getEyeViewer();
			}
		});
	}

	@PropertyAttributes(label = "EyeQ enabled:", enabledMethod = "hasEyeViewer")
	public boolean getEyeViewerEnabled() throws Exception {
		return query(new SystemQuery<Boolean>() {
			@Override
			public Boolean performQuery() throws Exception {
				return delegate.getEyeViewerEnabled();
			}
		});
	}

	// Read through the executor like the other getters, but "dfeEnabled" is not in the form's
	// property list.
	@PropertyAttributes(label = "DFE enabled:", enabledMethod = "hasDFE")
	public boolean getDfeEnabled() throws Exception {
		return query(new SystemQuery<Boolean>() {

			@Override
			public Boolean performQuery() throws Exception {
				return delegate.getDfeEnabled();
			}
		});
	}

	public ITransceiverGXBCustom getGXBCustom() throws Exception {
		return query(new SystemQuery<ITransceiverGXBCustom>() {

			@Override
			public ITransceiverGXBCustom performQuery() throws Exception {
				return delegate.getGXBCustom();
			}
		});
	}

	@PropertyAttributes(label = "Logical channel address:")
	public int getLogicalChannelNumber() throws Exception {
		return query(new SystemQuery<Integer>() {

			@Override
			public Integer performQuery() throws Exception {
				return delegate.getLogicalChannelNumber();
			}
		});
	}
	
	@PropertyAttributes(label = "Receiver channel alias:")
	public String getName() throws Exception {

		return query(new SystemQuery<String>() {
			@Override
			public String performQuery() throws Exception {
				return delegate.getName();
			}
		});
	}

	@PropertyAttributes(label = "Test pattern:", enabledMethod = "hasVerifier")
	public EDataPattern getPattern() throws Exception {
		return query(new SystemQuery<EDataPattern>() {

			@Override
			public EDataPattern performQuery() throws Exception {
				return delegate.getPattern();
			}
		});
	}

	@PropertyAttributes(label = "EyeQ phase step:", enabledMethod = "hasEyeViewer")
	public int getPhaseStep() throws Exception {
		return query(new SystemQuery<Integer>() {

			@Override
			public Integer performQuery() throws Exception {
				return delegate.getPhaseStep();
			}
		});
	}

	@PropertyAttributes(label = "DFE 1st tap value:", enabledMethod = "hasDFE")
	public ETransceiverDfe1stTap getDfeValueTap1() throws Exception {
		// The tap 1 property doubles as the DFE on/off switch, matching setDfeValueTap1.
		return query(new SystemQuery<ETransceiverDfe1stTap>() {

			@Override
			public ETransceiverDfe1stTap performQuery() throws Exception {
				TransceiverDfe1stTap value = null;
				// When DFE is disabled, tap 1 is never read from hardware; the value is built from
				// the fixed -1 instead.
				if (delegate.getDfeEnabled())
					value = new TransceiverDfe1stTap(delegate.getDfeTapValue(1));
				else
					value = new TransceiverDfe1stTap(-1);
				return value.getValue();
			}
		});
	}

	@PropertyAttributes(label = "DFE 2nd tap value:", enabledMethod = "hasDFE")
	public ETransceiverDfe2ndTap getDfeValueTap2() throws Exception {
		return query(new SystemQuery<ETransceiverDfe2ndTap>() {

			@Override
			public ETransceiverDfe2ndTap performQuery() throws Exception {
				// Unlike tap 1, this reads the tap regardless of whether DFE is enabled.
				TransceiverDfe2ndTap value = new TransceiverDfe2ndTap(delegate.getDfeTapValue(2));
				return value.getValue();
			}
		});
	}

	@PropertyAttributes(label = "DFE 3rd tap value:", enabledMethod = "hasDFE")
	public ETransceiverDfe3rdTap getDfeValueTap3() throws Exception {
		return query(new SystemQuery<ETransceiverDfe3rdTap>() {

			@Override
			public ETransceiverDfe3rdTap performQuery() throws Exception {
				TransceiverDfe3rdTap value = new TransceiverDfe3rdTap(delegate.getDfeTapValue(3));
				return value.getValue();
			}
		});
	}

	@PropertyAttributes(label = "DC gain:", enabledMethod = "hasRXReconfig")
	public int getRxDCGain() throws Exception {
		return query(new SystemQuery<Integer>() {

			@Override
			public Integer performQuery() throws Exception {
				return delegate.getRxDCGain();
			}
		});
	}

	@PropertyAttributes(label = "Equalization control", enabledMethod = "hasRXReconfig")
	public int getRxEqctrl() throws Exception {
		return query(new SystemQuery<Integer>() {

			@Override
			public Integer performQuery() throws Exception {
				return delegate.getRxEqctrl();
			}
		});
	}

	public ITransceiverReconfigAnalog getRXReconfig() throws Exception {
		return query(new SystemQuery<ITransceiverReconfigAnalog>() {

			@Override
			public ITransceiverReconfigAnalog performQuery() throws Exception {
				return delegate.getRXReconfig();
			}
		});
	}

	public IDataPatternChecker getVerifier() throws Exception {
		return query(new SystemQuery<IDataPatternChecker>() {

			@Override
			public IDataPatternChecker performQuery() throws Exception {
				return delegate.getVerifier();
			}
		});
	}

	@PropertyAttributes(label = "Enable word aligner:", enabledMethod = "hasWordAligner")
	public boolean getWordAlignEnabled() throws Exception {
		return query(new SystemQuery<Boolean>() {

			@Override
			public Boolean performQuery() throws Exception {
				return delegate.getWordAlignEnabled();
			}
		});
	}


	// The has* methods skip the executor and call the delegate on the caller's thread. They serve
	// as the enabledMethod targets named in the annotations above.
	public boolean hasEyeViewer() throws Exception {
		return delegate.hasEyeViewer();
	}

	public boolean hasDFE() throws Exception {
		return delegate.hasDfe();
	}

	public boolean hasWordAligner() throws Exception {
		return delegate.hasWordAligner();
	}

	public boolean hasGXBCustom() throws Exception {
		return delegate.hasGXBCustom();
	}

	public boolean hasRXReconfig() throws Exception {
		return delegate.hasRXReconfig();
	}
	
	public boolean hasVerifier() throws Exception {
		return delegate.hasVerifier();
	}

	@PropertyAttributes(label = "Test running status:", enabledMethod = "hasVerifier")
	public boolean isChecking() throws Exception {
		return query(new SystemQuery<Boolean>() {

			@Override
			public Boolean performQuery() throws Exception {
				return delegate.isChecking();
			}
		});
	}

	// The only boolean property that is polled, so lock status keeps updating while a check runs.
	@PropertyAttributes(label = "Data locked:", enabledMethod = "hasVerifier")
	@Polled(interval = POLL_INTERVAL, triggerProperty = "checking")
	public boolean isDataPatternLocked() throws Exception {
		return query(new SystemQuery<Boolean>() {

			@Override
			public Boolean performQuery() throws Exception {
				return delegate.isDataPatternLocked();
			}
		});
	}

	// Backs the "stopped" property that enables the Start action.
	public boolean isStopped() throws Exception {
		return query(new SystemQuery<Boolean>() {

			@Override
			public Boolean performQuery() throws Exception {
				return delegate.isStopped();
			}
		});
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Reset the receiver channel.
	 */
	public void reset() throws Exception {
		// This method carries no @Action, so the form's "Reset" button does not call it.
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.reset();
			}
		});
	}

	/**
	 * Reset the BERT counters.
	 */
	@Action(enabledProperty = "checking", name = "Reset")
	public void resetCounters() throws Exception {
		// Only the BERT counters are cleared; checking keeps its running state.
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.resetCounters();
			}
		});
	}

	public void setEyeViewerEnabled(final boolean enabled) throws Exception {
		// Setter arguments are declared final because the anonymous mutator captures them.
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setEyeViewerEnabled(enabled);
			}
		});
	}

	public void setDfeEnabled(final boolean enabled) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setDfeEnabled(enabled);
			}
		});
	}

	public void setName(final String name) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setName(name);
			}
		});
	}

	public void setPattern(final EDataPattern pattern) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setPattern(pattern);
			}
		});
	}

	public void setPhaseStep(final int value) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setPhaseStep(value);
			}
		});
	}

	public void setDfeValueTap1(final ETransceiverDfe1stTap value) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				// Choosing TAP_OFF only turns DFE off and writes no tap value. Any other value
				// enables DFE and then writes tap 1 with value.toInt(), both inside one executor
				// task.
				if (value == ETransceiverDfe1stTap.TAP_OFF)
					delegate.setDfeEnabled(false);
				else {
					delegate.setDfeEnabled(true);
					delegate.setDfeTapValue(1, value.toInt());
				}
			}
		});
	}

	public void setDfeValueTap2(final ETransceiverDfe2ndTap value) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				// Writes tap 2 without touching the DFE enable, unlike tap 1.
				delegate.setDfeTapValue(2, value.toInt());
			}
		});
	}

	public void setDfeValueTap3(final ETransceiverDfe3rdTap value) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				// Writes tap 3 without touching the DFE enable, unlike tap 1.
				delegate.setDfeTapValue(3, value.toInt());
			}
		});
	}

	public void setRxDCGain(final int rxDCGain) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setRxDCGain(rxDCGain);
			}
		});
	}

	public void setRxEqctrl(final int rxEqctrl) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setRxEqctrl(rxEqctrl);
			}
		});
	}

	public void setWordAlignEnabled(final boolean enabled) throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.setWordAlignEnabled(enabled);
			}
		});
	}

	// Allowed only while "stopped" is true, so Start is disabled during a running check.
	@Action(enabledProperty = "stopped", name = "Start")
	public void startChecking() throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.startChecking();
			}
		});
	}

	// Allowed only while "checking" is true.
	@Action(enabledProperty = "checking", name = "Stop")
	public void stopChecking() throws Exception {
		mutate(new SystemMutator() {

			@Override
			public void mutate() throws Exception {
				delegate.stopChecking();
			}
		});
	}
	
	// Not part of the form's property list; it is read through the executor like the other
	// getters.
	public boolean isDataClockRunning() throws Exception {
		return query(new SystemQuery<Boolean>() {

			@Override
			public Boolean performQuery() throws Exception {
				return delegate.isDataClockRunning();
			}
		});
	}

}
