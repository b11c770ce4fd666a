/*
 * Links a debug node to one transmit channel and one receive channel, found through the node's
 * "tx_path" and "rx_path" parameters, and runs a pattern test across the two. The channel getters
 * resolve and cache each end lazily. openService resolves both ends, opens them and seeds the
 * shared pattern. start and startBER set up and start the generator and the verifier or BER
 * checker, and stop and stopBER halt them; each of these fires "running" and "stopped" so that
 * bound UI actions re-evaluate. isRunning recomputes the cached flag that isStopped reads, so
 * isStopped is only current after isRunning or a start or stop call.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.ui.introspection.PropertyAttributes;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdesktop.application.Action;

/**
 * SystemConsole Transceiver debug service implementation. The TransceiverChannelTX/RX has no direct relationship with their Pattern Generator/Verifer
 * or, RX BER checker in the QSys model. This service is able to link debug system-console module to hardware module.
 * 
 *
 */
@PropertyForm(propertyNames = {"name", "pattern", "running"},
		actionNames = {TransceiverDebugLink.START, TransceiverDebugLink.STOP})
public class TransceiverDebugLink extends ChannelService implements
		ITransceiverDebugLink {

	// Cached only once resolution succeeds; while null, each getter call retries resolution from
	// the node parameters.
	private ITransceiverChannelTX tx = null;
	private ITransceiverChannelRX rx = null;

	private boolean isRunning = false;
	// Shared by both ends; null until openService or setPattern assigns it.
	private DataPattern.EDataPattern pattern = null;

	// to prevent duplicated UI updates
	private boolean isUpdatingGUI = false;
	// Set from the node name in the constructor; getName builds a label from the channel names
	// only while this is null.
	protected String name = null;

	public final static String START = "Start";
	public final static String STOP = "Stop";
	
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
	// Registers this object on its node under ITransceiverDebugLink, so lookups of that interface
	// on the node return this link.
	public TransceiverDebugLink(ISystemNode node) {
		super(node);
		this.name = node.getName();
		this.node.putInterface(ITransceiverDebugLink.class, this);
	}

	@Override
	public ITransceiverChannelRX getTransceiverDebugRX() throws Exception {
		if (this.rx == null) {
			// Resolves "rx_path" relative to this node. If that node is not itself an RX channel,
			// the first RX descendant is taken. If nothing is found, the exception below is thrown
			// and the cache stays null.
			SOPCParameters pathParam = node
					.getInterface(SOPCParameters.class);
			String rxPath = null;
			if (pathParam != null) {
				rxPath = pathParam.getParameterValue("rx_path");
			}
			if (rxPath != null) {
				ISystemNode rxNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(
						this.node, rxPath);

				if (rxNode != null) {
					this.rx = rxNode
							.getInterface(ITransceiverChannelRX.class);

					if (this.rx == null) {
						ISystemFilesystem fs = rxNode.getInterface(ISystemFilesystem.class);
						// The loop breaks after the first descendant, so with several RX
						// descendants only one is linked.
						for (ISystemNode rxChildNode : fs.findDescendantsByType(rxNode,
								ITransceiverChannelRX.class)) {
							this.rx = rxChildNode
									.getInterface(ITransceiverChannelRX.class);
							break;
						}
					}
				}
			}
		}

		if (this.rx == null) {
			throw new TransceiverGeneralException("rx channel doesn't exist");
		}

		return this.rx;
	}

	@Override
	public ITransceiverChannelTX getTransceiverDebugTX() throws Exception {
		if (this.tx == null) {

			// Mirrors the RX resolution using "tx_path" and ITransceiverChannelTX, including
			// taking the first descendant.
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			String txPath = null;
			if (pathParam != null) {
				txPath = pathParam.getParameterValue("tx_path");
			}
			if (txPath != null) {
				ISystemNode txNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(this.node,
						txPath);
				if (txNode != null) {
					this.tx = txNode
							.getInterface(ITransceiverChannelTX.class);

					if (this.tx == null) {
						ISystemFilesystem fs = txNode.getInterface(ISystemFilesystem.class);
						for (ISystemNode txChildNode : fs.findDescendantsByType(txNode,
								ITransceiverChannelTX.class)) {
							this.tx = txChildNode
									.getInterface(ITransceiverChannelTX.class);
							break;
						}
					}
				}
			}
		}

		if (this.tx == null) {
			throw new TransceiverGeneralException("tx channel doesn't exist");
		}
		return this.tx;
	}

	@Override
	public boolean hasTransceiverDebugRX() {
		boolean ret = false;
		// Resolution errors are swallowed, and the answer comes from the cache, so this call also
		// triggers lazy resolution.
		try {
			getTransceiverDebugRX();
		} catch (Exception e) {
			// ignored
		}

		if (this.rx != null) {
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean hasTransceiverDebugTX() {
		boolean ret = false;

		// As in hasTransceiverDebugRX, this resolves the channel as a side effect and reports only
		// whether the cache is set.
		try {
			getTransceiverDebugTX();
		} catch (Exception e) {
			// ignored
		}

		if (this.tx != null) {
			ret = true;
		}

		return ret;
	}

	@Override
	@PropertyAttributes(label="Test running status:")
	public boolean isRunning() throws Exception {
		// Starts true, and only a present end can make it false, so a link with no generator and
		// no RX checker reports running. For example, a generator that is running PRBS31 while the
		// link pattern is PRBS7 yields false.
		boolean ret = true;

		if (this.tx != null && this.tx.hasGenerator()) {
			if (this.tx.isGenerating() == false) {
				ret = false;
			} else if (this.tx.getPattern() != this.pattern) {
				ret = false;
			}
		}

		if (ret == true
				&& this.rx != null) {
			// An enabled BER checker takes precedence over the verifier. In that mode only
			// counting matters and the RX pattern is not compared.
			if (this.rx.hasBERChecker()
					&& this.rx.isBERCheckerEnabled()) {
				if (this.rx.isBERCounting() == false) {
					ret = false;
				}
			} else if (this.rx.hasVerifier()) {
				if (this.rx.isChecking() == false) {
					ret = false;
				} else if (this.rx.getPattern() != this.pattern) {
					ret = false;
				}
			}
		}
		
		// Cached for isStopped, which backs the "stopped" property used as the start action's
		// enabled flag.
		isRunning = ret;
		
		return ret;
	}
	
	public boolean isStopped() throws Exception {
		return !isRunning;
	}

	@Override
	@Action(enabledProperty="stopped")
	public void start() throws Exception {

		if (this.isRunning()) {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("TransceiverDebugLink.TestStarted"));
		}
		
		// While true, setPattern calls on this link return at once, so listener feedback during
		// the channel updates cannot change or reject the pattern. The finally block clears the
		// flag even when a channel call throws.
		this.isUpdatingGUI = true;

		try {
		if (this.tx != null && this.tx.hasGenerator()) {
			if (this.tx.isGenerating() == false) {

				this.tx.setPattern(this.pattern);
				this.tx.startGeneration();
			}
		}

		if (this.rx != null && this.rx.hasVerifier()) {
			// Counters are reset even when the verifier is already checking, so the results count
			// from this start.
			this.rx.resetCounters();
			if (this.rx.isChecking() == false) {
				this.rx.setPattern(this.pattern);
				this.rx.startChecking();
			}
		}
		} finally {
		this.isUpdatingGUI = false;
		}
		

		// fire isRunning -> true
		this.isRunning = true;
		// The old and new values 1 and 0 always differ, so each event fires regardless of state,
		// and listeners must re-read the property.
		pcs.firePropertyChange("running", 1, 0);
		pcs.firePropertyChange("stopped", 1, 0);

	}

	@Override
	public void startBER() throws Exception {

		// Same flow as start, except that the RX side uses the BER checker; the pattern is pushed
		// to RX only if it also has a verifier.
		if (this.isRunning()) {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("TransceiverDebugLink.TestStarted"));
		}
		
		this.isUpdatingGUI = true;

		try {
		if (this.tx != null && this.tx.hasGenerator()) {
			if (this.tx.isGenerating() == false) {
				this.tx.setPattern(this.pattern);
				this.tx.startGeneration();
			}
		}


		if (this.rx != null && this.rx.hasBERChecker()) {
			this.rx.resetBERCounters();
			if (this.rx.isBERCounting() == false) {
				if (this.rx.hasVerifier()) {
					this.rx.setPattern(this.pattern);
				}
				this.rx.startBERCounting();
			}
		}
		} finally {
		this.isUpdatingGUI = false;
		}
		// fire isRunning -> true
		this.isRunning = true;
		pcs.firePropertyChange("running", 1, 0);
		pcs.firePropertyChange("stopped", 1, 0);
	}

	@Override
	@Action(enabledProperty="running")
	public void stop() throws Exception {

		// Counts ends that exist but are already idle. Only the value 2, meaning both ends exist
		// and both are idle, raises an error. With a single idle end, the link is still marked
		// stopped and events fire.
		int error = 0;

		if (this.rx != null
				&& this.rx.hasVerifier()) {
			if (this.rx.isChecking()) {
				this.rx.stopChecking();
			} else
				error++;
		}

		if (this.tx != null && this.tx.hasGenerator()) {
			if (this.tx.isGenerating()) {
				this.tx.stopGeneration();
			} else
				error++;
		}
		
		if(error == 2) {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("TransceiverDebugLink.TestStopped"));
		}
		// fire isRunning -> false
		this.isRunning = false;
		pcs.firePropertyChange("running", 1, 0);
		pcs.firePropertyChange("stopped", 1, 0);
	}

	@Override
	public void stopBER() throws Exception {

		int error = 0;
		// Same rule as stop, but the RX side is the BER counter instead of the verifier.
		if (this.rx != null
				&& this.rx.hasBERChecker()) {
			if(this.rx.isBERCounting()) {
				this.rx.stopBERCounting();
			} else 
				error++;
		}

		if (this.tx != null && this.tx.hasGenerator()) {
			if (this.tx.isGenerating()) {
				this.tx.stopGeneration();
			} else
				error++;
		}

		if(error == 2) {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("TransceiverDebugLink.TestStopped"));
		}
		
		// fire isRunning -> false
		this.isRunning = false;
		pcs.firePropertyChange("running", 1, 0);
		pcs.firePropertyChange("stopped", 1, 0);
	}

	@Override
	@PropertyAttributes(label="Test pattern:")
	public DataPattern.EDataPattern getPattern() throws Exception {
		return this.pattern;
	}

	@Override
	public void setPattern(DataPattern.EDataPattern p) throws Exception {
		// Ignored while start or startBER is pushing the pattern to the channels.
		if (this.isUpdatingGUI) {
			return;
		}		

		if (isRunning()) {
			throw new TCLCommand.UserMsgLogException(
					TransceiverMessages.getString("TransceiverDebugLink.PatternChangeErr"));
		}

		// Active checkers and generators are stopped before the pattern changes. They can be
		// active while isRunning is false, for example when their pattern differs from the link
		// pattern.
		if (this.rx != null && this.rx.hasVerifier()) {
			if (this.rx.isChecking()) {
				this.rx.stopChecking();
			}
			this.rx.setPattern(p);
		}

		if (this.tx != null && this.tx.hasGenerator()) {
			if (this.tx.isGenerating()) {
				this.tx.stopGeneration();
			}
			this.tx.setPattern(p);
		}

		// Stored last, so if a channel call throws, the link keeps its old pattern.
		this.pattern = p;
	}
	
	@Override
	public void setName(String name) throws Exception {
        if ((name == null) || name.isEmpty())
            throw new TCLCommand.UserMsgLogException(
            		TransceiverMessages.getString("TransceiverChannelTX.EmptyName"));
        String prev = this.name;
        this.name = name;
        pcs.firePropertyChange("name", prev, name);
    }

	@Override
	@PropertyAttributes(label="Transceiver link alias:")
	public String getName() throws Exception {
		// With no alias, the label is built as "tx -> rx", "tx -> " or "-> rx" depending on which
		// ends resolve, and is null when neither does.
		String ret = null;
		if (this.name != null) {
			ret = this.name;
		} else {
			if (this.hasTransceiverDebugTX()) {
				ret = this.tx.getName();
				ret += " -> ";
			}

			if (this.hasTransceiverDebugRX()) {
				if (!this.hasTransceiverDebugTX()) {
					ret = "-> ";
				}

				ret += this.rx.getName();
			}
		}
		return ret;
	}

	@Override
	protected void closeService() {
		if (this.tx != null)
			this.tx.close();
		if (this.rx != null)
			this.rx.close();
	}

	@Override
	protected void openService() throws Exception {

		// Failures are ignored so that a link with only one resolvable end still opens that end.
		try {
			getTransceiverDebugRX();
		} catch (Exception e) {
			// ignored
		}
		
		try {
			getTransceiverDebugTX();
		} catch (Exception e) {
			// ignored
		}
		
		if (this.tx != null)
			this.tx.open();
		if (this.rx != null)
			this.rx.open();

		// initialize with RX or TX
		if (this.pattern == null) {
			if (this.tx != null && this.tx.hasGenerator()) {
				this.pattern = this.tx.getPattern();
			} else if (this.rx != null && this.rx.hasVerifier()) {
				this.pattern = this.rx.getPattern();
			} else {
				this.pattern = DataPattern.EDataPattern.PRBS7;
			}
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return ITransceiverDebugLink.class;
	}

	@Override
	public int compareTo(ITransceiverDebugLink link2) {
		// Ordering is by node path, then by the TX "name : path" string, then by the RX one. A
		// missing or failing end compares as an empty string, so it sorts first.
		int returnValue = 0;

		ITransceiverDebugLink link1 = this;
		String s1;
		String s2;
		s1 = link1.getNode().getPath();
		s2 = link2.getNode().getPath();
		returnValue = s1.compareTo(s2);

		if (returnValue == 0) {

			try {
				if (link1.hasTransceiverDebugTX()) {
					s1 = link1.getTransceiverDebugTX().getName() + " : "
							+ link1.getTransceiverDebugTX().getNode().getPath();
				} else {
					s1 = "";
				}
			} catch (Exception e) {
				s1 = "";
			}
			try {
				if (link2.hasTransceiverDebugTX()) {
					s2 = link2.getTransceiverDebugTX().getName() + " : "
							+ link2.getTransceiverDebugTX().getNode().getPath();
				} else {
					s2 = "";
				}
			} catch (Exception e) {
				s2 = "";
			}
			returnValue = s1.compareTo(s2);
		}

		if (returnValue == 0) {
			try {
				if (link1.hasTransceiverDebugRX()) {
					s1 = link1.getTransceiverDebugRX().getName() + " : "
							+ link1.getTransceiverDebugRX().getNode().getPath();
				} else {
					s1 = "";
				}
			} catch (Exception e) {
				s1 = "";
			}
			try {
				if (link2.hasTransceiverDebugRX()) {
					s2 = link2.getTransceiverDebugRX().getName() + " : "
							+ link2.getTransceiverDebugRX().getNode().getPath();
				} else {
					s2 = "";
				}
			} catch (Exception e) {
				s2 = "";
			}
			returnValue = s1.compareTo(s2);
		}
		return returnValue;
	}
}
