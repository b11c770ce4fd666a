/*
 * Exposes one transceiver transmit channel as a channel service built from three components found
 * through node parameters: a data pattern generator, an analog reconfiguration interface and a
 * custom GXB block. openService resolves each component from its relative-path parameter, requires
 * a logical channel address, then opens whatever it found, and closeService closes them again.
 * Pattern, preamble, start/stop, error injection and frequency counter calls go straight to the
 * generator. Analog tap and VOD values and PLL status go through blocking tasks on the node's
 * system executor that first select the channel address, and setters report changes through a
 * PropertyChangeSupport that feeds the form and its action enablement.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCParameters;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.TCLCommand.UserMsgLogException;
import com.torrazo.systemconsole.transceivers.DataPattern.EDataPattern;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.TransceiverGeneralException;
import com.torrazo.systemconsole.transceivers.internal.DeviceFamily.EDeviceFamily;
import com.torrazo.ui.introspection.PropertyAttributes;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdesktop.application.Action;

/**
 * Lists the properties and actions the form shows for this class; each property name maps to a
 * bean accessor here, such as "txVodctrl" to getTxVodctrl/setTxVodctrl and "generating" to
 * isGenerating, and the action names are the constants declared below.
 */
@PropertyForm(
 propertyNames={
   "name",          "logicalChannelNumber",
   "txVodctrl",     "txPreemph1t",         "txPreemphPreTap",    "txPreemph2t", 
   "pattern",       "preambleWord",        "numberPreambleBeats", "usePreamble",
   "generating"
 }, 
 actionNames={
   TransceiverChannelTX.START, 
   TransceiverChannelTX.STOP,
   TransceiverChannelTX.INJECT_ERROR
 }
)


public class TransceiverChannelTX  extends ChannelServiceWithSimpleWriteLock implements ITransceiverChannelTX {
	// Replaced by the node's name in the constructor, so this default only survives if that
	// assignment is removed.
	protected String                       name              = "TransceiverChannelTXdefault";
	// Logical channel address; -1 means not yet read, and openService refuses to open while it
	// stays negative.
	private int                            channelNumber     = -1;
	// Address passed to the GXB custom block before each of its calls; -1 until the
	// "gxb_channel_address" parameter has been parsed.
	private int                            gxbChannelNumber  = -1;
	// Cached analog reconfiguration interface; once found it is reused, and the tap and VOD
	// accessors require it to be non-null.
	private ITransceiverReconfigAnalog     reconfigAnalog    = null;
	// Cached generator; most pattern and counter methods test this field directly instead of
	// resolving it, so it must have been set by openService or getGenerator first.
	private IDataPatternGenerator          generator         = null; 
	private ITransceiverGXBCustom          gxbCustom         = null;
	// Reconfiguration node, used only for its path as the key for the channel type registry.
	private ISystemNode                    reconfig          = null;
	// Fires the change events that drive the form and the enabledProperty of the @Action methods.
	private final PropertyChangeSupport    pcs               = new PropertyChangeSupport(this);
	private int                            preemph1t         = 0;
	private int                            preemph2t         = 0;
	// Holds the pre-tap value, paired with getTxPreemphPreTap and setTxPreemphPreTap.
	private int                            preemph0t         = 0;
	// Last VOD value read or written; -1 until one of those happens.
	private int                            vodCtrl           = -1;
	// Shared by gxbHasManagement and is_tx_pll_locked, so it holds whichever result was fetched
	// last.
	private boolean                        txPllLocked       = false;

	// These strings serve both as action names in the form annotation and as the button labels on
	// the action methods.
	public final static String             START             = "Start"; 
	public final static String             STOP              = "Stop"; 
	public final static String             INJECT_ERROR      = "Inject Error"; 
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
	
	// Created on first call to getFrequencyRatioManager and then reused for the life of this
	// channel.
	private FrequencyRatioManager frequencyRatioManager = null;
	
	// Takes its initial alias from the node name and registers itself on the node, so later
	// lookups of ITransceiverChannelTX on this node return this object.
	public TransceiverChannelTX(ISystemNode node) throws Exception {
		super(node);
		name = node.getName();
		
		this.node.putInterface(ITransceiverChannelTX.class, this);
	}
	
	
	// Resolves the generator lazily: the "generator_path" parameter gives a path relative to this
	// node; the node there is used if it exposes the interface, otherwise the first descendant of
	// that type. A successful result is cached; a failed one is retried on the next call.
	public IDataPatternGenerator getGenerator() throws Exception {
		if(generator == null) {
			String generatorPath = null;
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			if(pathParam != null)
				generatorPath = pathParam.getParameterValue("generator_path");
			if(generatorPath != null) {
				ISystemNode generatorNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, generatorPath);
				if(generatorNode != null) {
					generator = generatorNode.getInterface(IDataPatternGenerator.class);
					// The path may point at a container node, so its subtree is searched and the
					// first match wins.
					if(generator == null) {
						ISystemFilesystem fs = generatorNode.getInterface(ISystemFilesystem.class);
						for(Object driverNodeObj : fs.findDescendantsByType(generatorNode, IDataPatternGenerator.class)) {
							ISystemNode driverNode = (ISystemNode)driverNodeObj;
							generator =  driverNode.getInterface(IDataPatternGenerator.class);
							break;
						}
					}
				}
				
			}
		}
		// Thrown when the parameter is missing, the path does not resolve, or no node in the
		// subtree exposes a generator.
		if(generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator;
	}



	// Parses "logical_channel_address" once; for example "5" yields 5 and is cached, while a
	// missing parameter leaves -1 and the parameter is read again next call. A non-numeric value
	// throws NumberFormatException from parseInt.
	@PropertyAttributes(label="Logical channel address:")
	public int getLogicalChannelNumber() throws Exception {
		if(channelNumber < 0) {
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			String numberStr = pathParam.getParameterValue("logical_channel_address");
			if(numberStr != null )
				channelNumber = Integer.parseInt(numberStr);
		}
		return channelNumber;
	}

	@PropertyAttributes(label="Transmitter channel alias:")
	public String getName() throws Exception {
		return name;
	}
	
	
	// Same lazy lookup as getGenerator, driven by the "custom_gxb_path" parameter and the
	// ITransceiverGXBCustom interface.
	public ITransceiverGXBCustom getGXBCustom() throws Exception {
		if(gxbCustom == null) {
			String gxbCustomPath = null;
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			if(pathParam != null)
				gxbCustomPath = pathParam.getParameterValue("custom_gxb_path");
			if(gxbCustomPath != null) {
				ISystemNode gxbCustomNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, gxbCustomPath);
				if(gxbCustomNode != null) {
					gxbCustom = gxbCustomNode.getInterface(ITransceiverGXBCustom.class);
					if(gxbCustom == null) {
						ISystemFilesystem fs = gxbCustomNode.getInterface(ISystemFilesystem.class);
						for(Object analogNodeObj : fs.findDescendantsByType(gxbCustomNode, ITransceiverGXBCustom.class)) {
							ISystemNode analogNode = (ISystemNode)analogNodeObj;
							gxbCustom =  analogNode.getInterface(ITransceiverGXBCustom.class);
							break;
						}
					}
				}
			}
		}
		if(gxbCustom == null)
			throw new TransceiverGeneralException("gxbCustom doesn't exist");
		return gxbCustom;
	}

	// Uses the "reconfig_path" parameter; if the node there gives no ISystemNode interface, it
	// takes the first descendant exposing ITransceiverReconfigAnalog and uses that descendant's
	// grandparent as the reconfig node.
	public ISystemNode getReconfig() throws Exception {
		if(reconfig == null) {
			String reconfigPath = null;
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			if(pathParam != null)
				reconfigPath = pathParam.getParameterValue("reconfig_path");
			if(reconfigPath != null) {
				ISystemNode reconfigNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, reconfigPath);
				if(reconfigNode != null) {
					reconfig = reconfigNode.getInterface(ISystemNode.class);
					if(reconfig == null) {
						ISystemFilesystem fs = reconfigNode.getInterface(ISystemFilesystem.class);
						for(Object analogNodeObj : fs.findDescendantsByType(reconfigNode, ITransceiverReconfigAnalog.class)) {
							ISystemNode analogNode = (ISystemNode)analogNodeObj;
							reconfig =  analogNode.getParent().getParent();
							break;
						}
					}
				}
			}
		}
		if(reconfig == null)
			throw new TransceiverGeneralException("reconfig doesn't exist");
		return reconfig;
	}
	
	// Shares the "reconfig_path" parameter with getReconfig but caches the analog interface
	// itself, taken from the node or its first matching descendant.
	public ITransceiverReconfigAnalog getTXReconfig() throws Exception {
		if(reconfigAnalog == null) {
			String reconfigPath = null;
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			if(pathParam != null)
				reconfigPath = pathParam.getParameterValue("reconfig_path");
			if(reconfigPath != null) {
				ISystemNode reconfigNode = com.torrazo.systemconsole.internal.core.Utility.fetchFromRelativePath(node, reconfigPath);
				if(reconfigNode != null) {
					reconfigAnalog = reconfigNode.getInterface(ITransceiverReconfigAnalog.class);
					if(reconfigAnalog == null) {
						ISystemFilesystem fs = reconfigNode.getInterface(ISystemFilesystem.class);
						for(Object analogNodeObj : fs.findDescendantsByType(reconfigNode, ITransceiverReconfigAnalog.class)) {
							ISystemNode analogNode = (ISystemNode)analogNodeObj;
							reconfigAnalog =  analogNode.getInterface(ITransceiverReconfigAnalog.class);
							break;
						}
					}
				}
			}
		}
		if(reconfigAnalog == null)
			throw new TransceiverGeneralException("reconfig doesn't exist");
		return reconfigAnalog;
	}



	// Turns the lookup's exception into false; the field is reset to null so a later call tries
	// the lookup again. As a side effect a successful check caches the generator.
	public boolean hasGenerator() throws Exception {
		try {
			getGenerator();
		}
		catch(Exception e) {
			generator = null;
		}
		return generator != null;
	}

	// Same pattern as hasGenerator, for the GXB custom block.
	public boolean hasGXBCustom() throws Exception {
		try {
			getGXBCustom();
		}
		catch(Exception e) {
			gxbCustom = null;
		}
		return gxbCustom != null;
	}



	// Same pattern as hasGenerator, for the reconfig node.
	public boolean hasReconfig() throws Exception {
		try {
			getReconfig();
		}
		catch(Exception e) {
			reconfig = null;
		}
		return reconfig != null;
	}
	
	// Same pattern as hasGenerator, for the analog reconfig interface.
	public boolean hasTXReconfig() throws Exception {
		try {
			getTXReconfig();
		}
		catch(Exception e) {
			reconfigAnalog = null;
		}
		return reconfigAnalog != null;
	}



	// Rejects null or empty names with a user-facing message, leaving the old name in place.
	public void setName(String name) throws Exception {
		if (name == null || name.isEmpty())
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.EmptyName"));
		String prev = this.name; 
		this.name = name;
		// PropertyChangeSupport skips the event when the old and new names are equal.
		pcs.firePropertyChange("name", prev,  name);
	}
	
	// Like the other generator accessors below, this reads the cached field without resolving, so
	// it fails with "generator not available" until openService or getGenerator has found one.
	@PropertyAttributes(label="Number of preamble beats:")
	public int getNumberPreambleBeats() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		return generator.getNumberPreambleBeats();
	}
	
	@PropertyAttributes(label="Test pattern:")
	public EDataPattern getPattern() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		return generator.getPattern();
	}
	

		
	@PropertyAttributes(label="Preamble word:")
	public long getPreambleWord() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		return generator.getPreambleWord();
	}

	public void setNumberPreambleBeats(int beats) throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		// The previous value is read from the generator itself, not from a local cache, so the
		// event reflects the hardware-side state before the write.
		int prev = generator.getNumberPreambleBeats();
		generator.setNumberPreambleBeats(beats);
		pcs.firePropertyChange("numberPreambleBeats", prev,  beats);
	}

	public void setPattern(EDataPattern pattern) throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		EDataPattern prev = generator.getPattern();
		generator.setPattern(pattern);
		pcs.firePropertyChange("pattern", prev,  pattern);
	}
	
	public EDataPattern[] getAvailablePatterns() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		return generator.getAvailablePatterns();
	}
	
	public void setPreambleWord(long character) throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		long prev = generator.getPreambleWord();
		generator.setPreambleWord(character);
		pcs.firePropertyChange("preambleWord", prev,  character);
	}


    // Enabled through the "stopped" property; refuses a second start with a user message instead
    // of restarting.
    @Action(enabledProperty="stopped")
    @PropertyAttributes(label=START)
	public void startGeneration() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		if(generator.isGenerating())
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorStarted"));

		generator.startGeneration();
		// Integer 0/1 pairs are fired instead of booleans; both toggle events fire so the Start
		// action is disabled and Stop and Inject Error become enabled.
		pcs.firePropertyChange("generating", 0,  1);
		pcs.firePropertyChange("stopped", 1,  0);
	}
	
    @Action(enabledProperty="generating")
    @PropertyAttributes(label=STOP)
	public void stopGeneration() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		// Stopping an idle generator is reported as an error rather than ignored.
		if(!generator.isGenerating())
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotStarted"));
		
		generator.stopGeneration();
		// Mirror of startGeneration: "generating" goes 1 to 0 and "stopped" goes 0 to 1, flipping
		// which actions are enabled.
		pcs.firePropertyChange("generating", 1,  0);
		pcs.firePropertyChange("stopped",    0, 1);
	}


	@PropertyAttributes(label="Test running status:")
	public boolean isGenerating() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		return generator.isGenerating();
	}
	// Backs the "stopped" enabledProperty of the Start action, and throws the same exception as
	// isGenerating when no generator is available.
	public boolean isStopped() throws Exception {
		return !isGenerating();
	}
	
	@PropertyAttributes(label="Use preamble upon start:")
	public boolean getUsePreamble() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		return generator.getUsePreamble();
	}
	
	public void setUsePreamble(boolean use) throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		boolean prev = generator.getUsePreamble();
		generator.setUsePreamble(use);
		pcs.firePropertyChange("usePreamble", prev, use);
	}
	
	// Requires the analog interface and a valid channel address, both set up by openService. The
	// read runs as a MUTATOR-priority task on the node's executor and the caller blocks on
	// sync.getInfo, which also caches the value for setTxPreemph1t's change event.
	@PropertyAttributes(label="Pre-emphasis 1st post tap:")
	public int getTxPreemph1t() throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
					@Override
					protected Integer getRequest() throws Exception {
						// The channel address is selected inside the same task, right before the
						// read, so the read targets this channel's address.
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxPreemph1t();
					}
				});
		preemph1t = sync.getInfo();
		return preemph1t;
	}
	
	@PropertyAttributes(label="Pre-emphasis 2nd post tap:")
	public int getTxPreemph2t() throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxPreemph2t();
					}
				});
		preemph2t = sync.getInfo();
		return preemph2t;
	}
		
	// Same blocking read as getTxPreemph1t, for the pre-tap, cached in preemph0t.
	@PropertyAttributes(label="Pre-emphasis pre-tap")
	public int getTxPreemphPreTap() throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxPreemphPreTap();
					}
				});
		preemph0t = sync.getInfo();
		return preemph0t;
	}
		
	// Same blocking read as getTxPreemph1t, for VOD, cached in vodCtrl.
	@PropertyAttributes(label="VOD control:")
	public int getTxVodctrl() throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxVodctrl();
					}
				});
		vodCtrl = sync.getInfo();
		return vodCtrl;
	}
	
	
	// The cached field is overwritten before the task runs, and the task writes that field, not
	// the parameter. The "previous" value for the event is whatever was last read or written here,
	// not a fresh hardware read.
	public void setTxPreemph1t(final int value) throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		int prev = preemph1t;
		preemph1t = value;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync) {
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						reconfigAnalog.setTxPreemph1t(preemph1t);
						return 1;
					}
				});
		// Blocks until the write task finishes; the return value 1 is a placeholder and is
		// discarded. If the task fails, getInfo throws and no event fires, though preemph1t
		// already holds the new value.
		sync.getInfo();

		// Equal old and new ints fire no event, so writing the same value twice notifies listeners
		// once.
		pcs.firePropertyChange("txPreemph1t", prev, value);
	}
	
	// Same sequence as setTxPreemph1t, for the second post tap.
	public void setTxPreemph2t(final int value) throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		int prev = preemph2t;
		preemph2t = value;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						reconfigAnalog.setTxPreemph2t(preemph2t);
						return 1;
					}
				});
		sync.getInfo();
		pcs.firePropertyChange("txPreemph2t", prev, value);
	}
	
	// Same sequence as setTxPreemph1t, for the pre-tap stored in preemph0t.
	public void setTxPreemphPreTap(final int value) throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		int prev = preemph0t;
		preemph0t = value;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						reconfigAnalog.setTxPreemphPreTap(preemph0t);
						return 1;
					}
				});
		sync.getInfo();
		pcs.firePropertyChange("txPreemphPreTap", prev, value);
	}
	
	// Same sequence as setTxPreemph1t, for VOD.
	public void setTxVodctrl(final int value) throws Exception {
		if (reconfigAnalog == null || channelNumber < 0)
			throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigAnalog.ServiceNotOpen"));

		int prev = vodCtrl;
		vodCtrl = value;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						reconfigAnalog.setTxVodctrl(vodCtrl);
						return 1;
					}
				});
		sync.getInfo();
		pcs.firePropertyChange("txVodctrl", prev, value);
	}
	

    // Enabled only while "generating" is set; the check goes through isGenerating, which asks the
    // generator rather than trusting the form state.
    @Action(enabledProperty="generating")
    @PropertyAttributes(label=INJECT_ERROR)
	public void injectError() throws Exception {
		if(generator == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotAvailable"));
		
		if(!isGenerating())
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelTX.GeneratorNotStarted"));

		generator.injectError();
	}


	
	// Closes only components that were resolved; the cached references are kept, so a reopen
	// reuses them without another lookup.
	@Override
	protected void closeService() {
		if(generator != null)
			generator.close();
		if(reconfigAnalog != null)
			reconfigAnalog.close();
		if(gxbCustom != null)
			gxbCustom.close();
	}
	
	// Each lookup's failure is ignored so a channel can open with only some components present;
	// only the logical channel address is mandatory. Components are opened after all lookups, in
	// the order analog reconfig, generator, GXB custom.
	@Override
	protected void openService() throws Exception {
		try{ getGenerator(); } catch (Exception e) {}
		try{ getTXReconfig(); } catch (Exception e) {}
		try{ getGXBCustom(); } catch (Exception e) {}
		try{ getLogicalChannelNumber(); } catch (Exception e) {}
		try{ getGXBChannelNumber(); } catch (Exception e) {}
		// Example: if "logical_channel_address" is missing or not numeric, channelNumber stays -1
		// and opening fails with that value in the message.
		if(this.channelNumber <0)
			throw new Exception ("Internal Error: invalid logical channel address, " + Integer.toString(this.channelNumber));
		if(reconfigAnalog != null) {
			reconfigAnalog.open();
		}
		if (this.generator != null) {
			this.generator.open();
		}
		if (this.gxbCustom != null) {
			this.gxbCustom.open();
		}



	}


	@Override
	public Class<? extends IChannelService> getFlavor() {
		return ITransceiverChannelTX.class;
	}


	// Needs the GXB custom block from openService; queries management support at the GXB channel
	// address in a blocking executor task.
	public boolean gxbHasManagement() throws Exception {
		if (gxbCustom == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));

		SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync){
					@Override
					protected Boolean getRequest() throws Exception {
						gxbCustom.setLogicChannelAddr(gxbChannelNumber);
						return gxbCustom.hasManagement();
					}
				});
		// The management flag is stored in the same field as the PLL lock result.
		this.txPllLocked = sync.getInfo();
		return this.txPllLocked;
	}
	
	
	// Blocking query of the transmit PLL lock bit at the GXB channel address, also cached in
	// txPllLocked.
	public boolean is_tx_pll_locked() throws Exception {
		if (gxbCustom == null)
			throw new UserMsgLogException(
					TransceiverMessages.getString("TransceiverChannelRX.ReconfigNoAvailable"));

		SyncInfoRequest<Boolean> sync = new SyncInfoRequest<Boolean>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Boolean>(TaskPriority.MUTATOR, sync){
					@Override
					protected Boolean getRequest() throws Exception {
						gxbCustom.setLogicChannelAddr(gxbChannelNumber);
						return gxbCustom.is_tx_pll_locked();
					}
				});
		this.txPllLocked = sync.getInfo();
		return this.txPllLocked;
	}
	
	
	// Same parse-once pattern as getLogicalChannelNumber, using "gxb_channel_address".
	@Override
	public int getGXBChannelNumber() throws Exception {
		if(gxbChannelNumber < 0) {
			SOPCParameters pathParam = node.getInterface(SOPCParameters.class);
			String numberStr = pathParam.getParameterValue("gxb_channel_address");
			if(numberStr != null)
				gxbChannelNumber = Integer.parseInt(numberStr);
		}
		return gxbChannelNumber;
	}


	// Orders transmitters by three string keys in turn: GXB node path plus GXB channel, then
	// reconfig node name plus logical channel, then generator node name. A missing component or
	// any exception gives an empty key, which sorts before any non-empty one. The has* calls may
	// resolve and cache components on either object.
	@Override
	public int compareTo(ITransceiverChannelTX transmitter2) {
		int returnValue = 0;
	    ITransceiverChannelTX transmitter1 = this;
	    String s1 ="";
	    
	    try {
	    	if ( transmitter1.hasGXBCustom() )
	            s1 = transmitter1.getGXBCustom().getNode().getPath() + " : " + transmitter1.getGXBChannelNumber();
		} catch (Exception e) {}
	    String s2 ="";
	    try {
	    	if ( transmitter2.hasGXBCustom() )
	            s2 = transmitter2.getGXBCustom().getNode().getPath() + " : " + transmitter2.getGXBChannelNumber();
		} catch (Exception e) {}
	    
        // Keys compare as text, not numbers: "a/gxb : 12" sorts before "a/gxb : 3" because '1' is
        // less than '3'.
        returnValue = s1.compareTo(s2);
	    if ( returnValue == 0 ) {
	    	 s1 ="";
	 	    try {
		    	if ( transmitter1.hasTXReconfig() )
		             s1 = transmitter1.getTXReconfig().getNode().getName() + " : " + transmitter1.getLogicalChannelNumber();
		         else
		        	 s1 = "";
			} catch (Exception e) {}
	 	    s2 ="";
		    try {
		    	if ( transmitter2.hasTXReconfig() )
		    		s2 = transmitter2.getTXReconfig().getNode().getName() + " : " + transmitter2.getLogicalChannelNumber();
			} catch (Exception e) {}
	        returnValue = s1.compareTo(s2);
	        
        }
	    // The generator name only breaks ties left by both earlier keys; two transmitters with no
	    // components at all compare equal.
	    if ( returnValue == 0 ) {
	    	 s1 ="";
	 	    try {
		    	if ( transmitter1.hasGenerator() )
		            s1 = transmitter1.getGenerator().getNode().getName();
			} catch (Exception e) {}
	 	   s2 ="";
		    try {
		    	if ( transmitter2.hasGenerator() )
		            s2 = transmitter2.getGenerator().getNode().getName();
			} catch (Exception e) {}
	 	   returnValue = s1.compareTo(s2);
        
        }
	    return returnValue;
	}


	// Blocking read of the VOD upper bound; any exception from the task result yields 0 instead of
	// propagating, which holds for the other *Max getters too.
	public int getTxVodctrlMax() {
		int ret;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxVodctrlMax();
					}
				});
		try{
			ret = sync.getInfo();
		}catch (Exception e) {
			ret = 0;
		}
		return ret;
	}
	// Without an analog interface this returns an UNKNOWN family object; with one, the family is
	// computed inside an executor task after selecting the channel address, and null comes back
	// only when that task or its result fails.
	public TransmitterDeviceFamily getTransmitterDeviceFamily(){
		TransmitterDeviceFamily ret = null;
		if(reconfigAnalog != null){
			SyncInfoRequest<TransmitterDeviceFamily> sync = new SyncInfoRequest<TransmitterDeviceFamily>();
			ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
			SystemExecutor.addTaskIfNecessary(
					exec,
					new CallbackTask<TransmitterDeviceFamily>(TaskPriority.MUTATOR, sync){
						@Override
						protected TransmitterDeviceFamily getRequest()  {
							// Errors are caught inside the task so a failed lookup reaches the
							// caller as a null family.
							try {
								reconfigAnalog.setLogicChannelAddr(channelNumber);
								return Utility.getDeviceFamily(TransceiverChannelTX.this);
							}catch(Exception e) {
								return null;
							}
						}
					});
			try{
				ret = sync.getInfo();
			}catch (Exception e) {
				ret = null;
			}
		}else{
			ret = new TransmitterDeviceFamily(EDeviceFamily.UNKNOWN);
		}
		return ret;
	}


	// Same pattern as getTxVodctrlMax, for the pre-tap bound.
	public int getTxPreemphPreTapMax() {
		int ret;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxPreemphPreTapMax();
					}
				});
		try{
			ret = sync.getInfo();
		}catch (Exception e) {
			ret = 0;
		}
		return ret;
	}


	// Same pattern as getTxVodctrlMax, for the first post tap bound.
	@Override
	public int getTxPreemph1tMax() {
		int ret;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxPreemph1tMax();
					}
				});
		try{
			ret = sync.getInfo();
		}catch (Exception e) {
			ret = 0;
		}
		return ret;
	}


	// Same pattern as getTxVodctrlMax, for the second post tap bound.
	@Override
	public int getTxPreemph2tMax() {
		int ret;
		SyncInfoRequest<Integer> sync = new SyncInfoRequest<Integer>();
		ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
		SystemExecutor.addTaskIfNecessary(
				exec,
				new CallbackTask<Integer>(TaskPriority.MUTATOR, sync){
					@Override
					protected Integer getRequest() throws Exception {
						reconfigAnalog.setLogicChannelAddr(channelNumber);
						return reconfigAnalog.getTxPreemph2tMax();
					}
				});
		try{
			ret = sync.getInfo();
		}catch (Exception e) {
			ret = 0;
		}
		return ret;
	}


	// The status and frequency counter methods below delegate straight to the cached generator
	// and, unlike the pattern accessors, report its absence with TransceiverGeneralException
	// instead of a user message.
	@Override
	public boolean isBypassEnabled() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.isBypassEnabled();
	}


	@Override
	public int isSinkReady() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.isSinkReady();
	}


	@Override
	public int isSourceValid() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.isSourceValid();
	}


	@Override
	public boolean isAvalonSelected() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.isAvalonSelected();
	}


	@Override
	public int checkStatus() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.checkStatus();
	}


	// Frequency counter calls run on the caller's thread, not through the executor.
	@Override
	public int fCnterGetMaxCnt() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.fCnterGetMaxCnt();
	}


	@Override
	public void fCnterSetMaxCnt(int max_cycle_cnt) throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		generator.fCnterSetMaxCnt(max_cycle_cnt);
	}


	@Override
	public void fCnterStart(int maxCycleCnt) throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		generator.fCnterStart(maxCycleCnt);
	}


	@Override
	public double fCnterReportRatio(boolean forceStop) throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.fCnterReportRatio(forceStop);
	}


	@Override
	public void fCnterStop() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		generator.fCnterStop();
	}


	@Override
	public int fCnterGetRefCnt() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.fCnterGetRefCnt();
	}


	@Override
	public int fCnterGetDesCnt() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.fCnterGetDesCnt();
	}


	@Override
	public boolean isFreqCnterEnabled() throws Exception {
		if (generator == null)
			throw new TransceiverGeneralException("generator doesn't exist");
		return generator.isFreqCnterEnabled();
	}
	
	
	// Starts the counter with a maximum cycle count of 10000, then asks for the ratio without
	// forcing a stop.
	@Override
	public double calculateRatio() throws Exception {
		fCnterStart(10000);
		return fCnterReportRatio(false);
	}


	// Passes this channel to the manager, so all ratio work for this transmitter shares one
	// manager.
	@Override
	public FrequencyRatioManager getFrequencyRatioManager() {
		if(frequencyRatioManager == null)
			frequencyRatioManager = new FrequencyRatioManager(this);
		return frequencyRatioManager;
	}
	
	// Valid only when the family reports the Stratix V name; a null family is reported as "Service
	// not open!". The mode is stored in a registry keyed by reconfig path and logical channel, not
	// on the hardware.
	@Override
	public void setChannelType(int channelType) throws Exception {
		TransmitterDeviceFamily fam = getTransmitterDeviceFamily();
		if(fam == null)
  		  throw new UserMsgLogException("Service not open!");
		if(!fam.getRbcFamily().equals(EDeviceFamily.STRATIX_V.toString()))
			throw new UserMsgLogException("Channel type is not a valid attribute for this device");
		String path = getReconfig().getPath();
		// Only 1 selects GT; any other value, such as 0 or 2, selects TENG.
		EChannelDataPathMode mode = (channelType==1)?EChannelDataPathMode.GT:EChannelDataPathMode.TENG;
		TransceiverChannelRegistrator.put(path, channelNumber, mode);
	}
	
	
	// Reads back what setChannelType stored for the same reconfig path and logical channel, after
	// the same family checks.
	@Override
	public EChannelDataPathMode getChannelType() throws Exception {
		TransmitterDeviceFamily fam = getTransmitterDeviceFamily();
		if(fam == null)
  		  throw new UserMsgLogException("Service not open!");
		if(!fam.getRbcFamily().equals(EDeviceFamily.STRATIX_V.toString()))
			throw new UserMsgLogException("Channel type is not a valid attribute for this device");
		String path = getReconfig().getPath();
		return TransceiverChannelRegistrator.getMode(path, channelNumber);
	}
}
