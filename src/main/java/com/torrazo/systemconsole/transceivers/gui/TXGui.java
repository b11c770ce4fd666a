/*
 * Exposes one transmitter channel as a bean for a generated property form. Each getter wraps its
 * read of the TransceiverChannelTX delegate in a SystemQuery, and each setter or action wraps its
 * write in a SystemMutator; both go to a SystemExecutorAdapter built from the node's
 * ISystemExecutor. Property change events from the delegate are re-fired with this object as the
 * source, so listeners registered here see channel updates. The has* methods supply the enable
 * conditions that the annotations name. The Start, Stop and Inject Error actions are enabled from
 * the stopped and generating properties.
 */
package com.torrazo.systemconsole.transceivers.gui;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.gui.SystemExecutorAdapter.SystemMutator;
import com.torrazo.systemconsole.transceivers.gui.SystemExecutorAdapter.SystemQuery;
import com.torrazo.systemconsole.transceivers.internal.TransceiverChannelTX;
import com.torrazo.ui.introspection.PropertyAttributes;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdesktop.application.Action;

@PropertyForm(
		propertyNames={    
			"name",
			"logicalChannelNumber",

			"txVodctrl",
			"txPreemph1t",
			"txPreemphPreTap",
			"txPreemph2t",

			"pattern",
			"preambleWord",
			"numberPreambleBeats",
			"usePreamble",
			"generating"
		},
		actionNames = {
			"Start",
			"Stop",
			"Inject Error"				
		}
		)
public class TXGui {
	// Every read and write below ends at this channel; it also supplies the executor and the
	// events that the constructor re-fires.
	private TransceiverChannelTX delegate;
	// Built once per instance; query and mutate route all property access through it, except the
	// has* checks.
	private SystemExecutorAdapter executorAdapter;
	
	public TXGui(TransceiverChannelTX _delegate) throws Exception {
		delegate = _delegate;
		// If this lookup throws, construction fails before any listener is added to the delegate.
		ISystemExecutor executor = delegate.getNode().getInterface(ISystemExecutor.class);
		executorAdapter = new SystemExecutorAdapter(executor);
		
		// Re-publishes each delegate event with the same name and values but with this object as
		// the source, because listeners on this class receive events only through pcs.
		delegate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				PropertyChangeEvent e = new PropertyChangeEvent(TXGui.this,
						evt.getPropertyName(),
						evt.getOldValue(),
						evt.getNewValue()
				);
				
				// PropertyChangeSupport drops an event whose old and new values are both non-null
				// and equal, so a re-fired change from 3 to 3 reaches no listener.
				pcs.firePropertyChange(e);
			}
		});		
	}
	
	// The result type comes from the query's type argument, so callers unbox wrapper types such as
	// Integer themselves.
	private <T> T query(SystemQuery<T> query) {
		return executorAdapter.query(query);
	}
	
	// Writes return nothing, so a caller learns of the new value only through a property change
	// event, if the delegate fires one.
	private void mutate(SystemMutator mutator) {
		executorAdapter.mutate(mutator);
	}	
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    pcs.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    pcs.removePropertyChangeListener(listener);
	}
	
	// Although declared after the constructor, this field initializer runs before the constructor
	// body, so the anonymous listener never sees pcs as null.
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	 // getGenerator, getGXBCustom and getTXReconfig are not in propertyNames; they hand callers
	 // the underlying interfaces, still fetched through the executor adapter.
	 public IDataPatternGenerator getGenerator() throws Exception {
		 return query(new SystemQuery<IDataPatternGenerator>() {
			public IDataPatternGenerator performQuery() throws Exception {
				return delegate.getGenerator();
			}
		});
	 }
	 
	 // There is no setLogicalChannelNumber, so this is a read-only bean property, enabled only
	 // when hasTXReconfig is true.
	 @PropertyAttributes(label="Logical channel address:", enabledMethod="hasTXReconfig")
	 public int getLogicalChannelNumber() throws Exception {
		 // The Integer from the query is unboxed here, so a null result would throw
		 // NullPointerException instead of returning a value.
		 return query(new SystemQuery<Integer>() {
			public Integer performQuery() throws Exception {
				return delegate.getLogicalChannelNumber();
			}
		}).intValue();
	 }

	 @PropertyAttributes(label="Transmitter channel alias:")
	 public String getName() throws Exception {
		 return query(new SystemQuery<String>() {
			public String performQuery() throws Exception {
				return delegate.getName();
			}
		});
	 }
	 
	 public ITransceiverGXBCustom getGXBCustom() throws Exception {
		 return query(new SystemQuery<ITransceiverGXBCustom>() {
			public ITransceiverGXBCustom performQuery() throws Exception {
				return delegate.getGXBCustom();
			}
		});
	 }
	 public ITransceiverReconfigAnalog getTXReconfig() throws Exception {
		  return query(new SystemQuery<ITransceiverReconfigAnalog>() {
			public ITransceiverReconfigAnalog performQuery() throws Exception {
				return delegate.getTXReconfig();
			}
		});
	  }	  
	  
	  // These checks call the delegate directly rather than through query, and enabledMethod
	  // attributes name them to enable or disable the matching fields and actions.
	  public boolean hasGenerator() throws Exception {
		  return delegate.hasGenerator();
	  }
	  public boolean hasGXBCustom() throws Exception {
		  return delegate.hasGXBCustom();
	  }
	  public boolean hasTXReconfig() throws Exception {
		  return delegate.hasTXReconfig();
	  }
	  
	  // The final parameter is captured by the anonymous mutator, and the write happens only when
	  // the adapter runs it.
	  public void setName(final String name) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setName(name);
			}
		});
	  }
	  
	  // Like the pattern, preamble and start/stop entries, this one depends on hasGenerator.
	  @PropertyAttributes(label="Number of preamble beats:", enabledMethod="hasGenerator")
	  public int getNumberPreambleBeats() throws Exception {
		  return query(new SystemQuery<Integer>() {
			public Integer performQuery() throws Exception {
				return delegate.getNumberPreambleBeats();
			}
		}).intValue();
	  }

	  @PropertyAttributes(label="Test pattern:", enabledMethod="hasGenerator")
	  public EDataPattern getPattern() throws Exception {
		  return query(new SystemQuery<EDataPattern>() {
			public EDataPattern performQuery() throws Exception {
				return delegate.getPattern();
			}
		});
	  }

	  // Returned as a long to match setPreambleWord, so word values wider than an int pass through
	  // without truncation.
	  @PropertyAttributes(label="Preamble word:", enabledMethod="hasGenerator")
	  public long getPreambleWord() throws Exception {
		  return query(new SystemQuery<Long>() {
			public Long performQuery() throws Exception {
				return delegate.getPreambleWord();
			}
		}).longValue();
	  }

	  public void setNumberPreambleBeats(final int beats) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setNumberPreambleBeats(beats);
			}
		});
	  }

	  public void setPattern(final EDataPattern pattern) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setPattern(pattern);
			}
		});
	  }

	  public void setPreambleWord(final long character) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setPreambleWord(character);
			}
		});
	  }
	  
	  // Start is enabled from the stopped property (isStopped), while Stop and Inject Error are
	  // enabled from generating; each also names hasGenerator in its PropertyAttributes.
	  @Action(enabledProperty="stopped", name="Start")
	  @PropertyAttributes(label="Start", enabledMethod="hasGenerator")
	  public void startGeneration() throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.startGeneration();
			}
		});
	  }

	  @Action(enabledProperty="generating", name="Stop")
	  @PropertyAttributes(label="Stop", enabledMethod="hasGenerator")
	  public void stopGeneration() throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.stopGeneration();
			}
		});
	  }
	  
	  @PropertyAttributes(label="Test running status:", enabledMethod="hasGenerator")
	  public boolean isGenerating() throws Exception {
		  return query(new SystemQuery<Boolean>() {
			public Boolean performQuery() throws Exception {
				return delegate.isGenerating();
			}
		}).booleanValue();
	  }
	  
	  // Not in propertyNames; it backs the Start action's enabledProperty. It is a separate
	  // delegate query, not derived from isGenerating.
	  public boolean isStopped() throws Exception {
		  return query(new SystemQuery<Boolean>() {
			public Boolean performQuery() throws Exception {
				return delegate.isStopped();
			}
		}).booleanValue();
	  }

	  // Bean introspection accepts the get prefix for a boolean too, so this getter still defines
	  // the usePreamble property.
	  @PropertyAttributes(label="Use preamble upon start:", enabledMethod="hasGenerator")
	  public boolean getUsePreamble() throws Exception {
		  return query(new SystemQuery<Boolean>() {
			public Boolean performQuery() throws Exception {
				return delegate.getUsePreamble();
			}
		}).booleanValue();
	  }

	  public void setUsePreamble(final boolean use) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setUsePreamble(use);
			}
		});
	  }

	  // The four analog settings (the pre-emphasis taps and VOD control) depend on hasTXReconfig.
	  // Their setters pass the int through unchanged, with no range check made here.
	  @PropertyAttributes(label="Pre-emphasis 1st post tap:", enabledMethod="hasTXReconfig")
	  public int getTxPreemph1t() throws Exception {
		  return query(new SystemQuery<Integer>() {
			public Integer performQuery() throws Exception {
				return delegate.getTxPreemph1t();
			}
		}).intValue();
	  }

	  @PropertyAttributes(label="Pre-emphasis 2nd post tap:", enabledMethod="hasTXReconfig")
	  public int getTxPreemph2t() throws Exception {
		  return query(new SystemQuery<Integer>() {
			public Integer performQuery() throws Exception {
				return delegate.getTxPreemph2t();
			}
		}).intValue();
	  }

	  @PropertyAttributes(label="Pre-emphasis pre-tap:", enabledMethod="hasTXReconfig")
	  public int getTxPreemphPreTap() throws Exception {
		  return query(new SystemQuery<Integer>() {
			public Integer performQuery() throws Exception {
				return delegate.getTxPreemphPreTap();
			}
		}).intValue();
	  }

	  @PropertyAttributes(label="VOD control:", enabledMethod="hasTXReconfig")
	  public int getTxVodctrl() throws Exception {
		  return query(new SystemQuery<Integer>() {
			public Integer performQuery() throws Exception {
				return delegate.getTxVodctrl();
			}
		}).intValue();
	  }

	  public void setTxPreemph1t(final int value) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setTxPreemph1t(value);
			}
		});
	  }

	  public void setTxPreemph2t(final int value) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setTxPreemph2t(value);
			}
		});
	  }

	  public void setTxPreemphPreTap(final int value) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setTxPreemphPreTap(value);
			}
		});
	  }

	  public void setTxVodctrl(final int value) throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.setTxVodctrl(value);
			}
		});
	  }
	  
	  // Like Stop, this is enabled only while the generating property is true.
	  @Action(enabledProperty="generating", name="Inject Error")
	  @PropertyAttributes(label="Inject Error", enabledMethod="hasGenerator")
	  public void injectError() throws Exception {
		  mutate(new SystemMutator() {
			public void mutate() throws Exception {
				delegate.injectError();
			}
		});
	  }
}
