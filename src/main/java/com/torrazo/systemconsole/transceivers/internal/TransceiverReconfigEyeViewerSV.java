/*
 * Routes eye-viewer calls for a channel to one of two back ends, one built as the GT viewer and
 * one as the GX viewer, both sharing this object's node. Setting the logical channel looks up that
 * channel's data path mode for this node's path and keeps the matching back end as the current
 * one. Nearly every other call then forwards to that back end. Until a channel has been set, the
 * forwarding calls throw a NullPointerException asking for the channel first. Opening and closing
 * this service opens and closes both back ends, whichever one is current.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;

public class TransceiverReconfigEyeViewerSV extends ChannelService implements ITransceiverReconfigEyeViewer {

	/**
	 * Both back ends are built once in the constructor and kept for the object's life; only eyeQ
	 * changes.
	 */
	private final ITransceiverReconfigEyeViewer eyeQGTReference;
	private final ITransceiverReconfigEyeViewer eyeQGXReference;
	
	/**
	 * Current back end, null until setLogicChannelAddr succeeds; each guarded call checks it and
	 * throws when it is null.
	 */
	private ITransceiverReconfigEyeViewer eyeQ;
	private final ISystemNode node;
	

	/**
	 * Instantiates a new reconfig eye viewer object
	 * @param node The transceiver reconfiguration soft IP parent service node
	 */
	public TransceiverReconfigEyeViewerSV(ISystemNode node) {
		super(node);
		// Registers itself under the eye-viewer interface on the node before building the back
		// ends with the same node.
		node.putInterface(ITransceiverReconfigEyeViewer.class, this);
		eyeQGTReference = new TransceiverReconfigEyeViewerSVGT(node);
		eyeQGXReference = new TransceiverReconfigEyeViewerSVGX(node);
		this.node = node;
		this.eyeQ = null;
	}
	
	/**
	 * Write-lock and backdoor state are read from and written to the current back end, so after
	 * the channel moves between GT and GX these calls see the other back end's state.
	 */
	@Override
	public void setWriteLock(boolean lock) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.setWriteLock(lock);
	}

	@Override
	public boolean getWriteLock() {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.getWriteLock();
	}

	@Override
	public void setWriteLockName(String name) {
	    if (eyeQ == null) {
	        throw new NullPointerException("Unknown channel - set channel first");
    	}
    	eyeQ.setWriteLockName(name);        
    }

	@Override
	public void openBackdoor(String key) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.openBackdoor(key);
	}

	@Override
	public void throwStdLockVoilationException() throws TCLCommand.UserMsgLogException {
	    if (eyeQ == null) {
	        throw new NullPointerException("Unknown channel - set channel first");
    	}
    	eyeQ.throwStdLockVoilationException();
    }

	@Override
	public boolean isBackdoorOpened() {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.isBackdoorOpened();
	}

	@Override
	public void closeBackdoor() {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.closeBackdoor();
	}

	/**
	 * Open state comes from the current back end, not from this service, so even isOpen throws
	 * before a channel is set.
	 */
	@Override
	public boolean isOpen() {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.isOpen();
	}
	
	/**
	 * The reported flavor likewise depends on which back end is current.
	 */
	@Override
	public Class<? extends IChannelService> getFlavor() {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.getFlavor();
	}
	
	/**
	 * Listeners attach to the back end that is current at the time; removing one after a switch
	 * targets the other back end, which may not hold it.
	 */
	@Override
	public void addChannelListener(IChannelService.IChannelListener l) {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.addChannelListener(l);
	}

	@Override
	public void removeChannelListener(IChannelService.IChannelListener l) {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.removeChannelListener(l);
	}

	/**
	 * Returns the constructor's node and, unlike the forwarding calls, needs no channel.
	 */
	@Override
	public ISystemNode getNode() {
		return node;
	}

	@Override
	public boolean isBERCheckerEnabled() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.isBERCheckerEnabled();
	}

	@Override
	public void resetBERCounters() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.resetBERCounters();
	}

	@Override
	public void startBERCounting() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.startBERCounting();
	}

	@Override
	public void stopBERCounting() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.stopBERCounting();
	}

	@Override
	public boolean isBERCounting() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.isBERCounting();
	}

	@Override
	public ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getData() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.getData();
	}

	@Override
	public void setLogicChannelAddr(int channelAddr) throws Exception {
		// The mode comes from the channel registry keyed by this node's path and the channel; a
		// channel with no entry throws IllegalArgumentException and leaves the current back end
		// unchanged.
		String path = node.getPath();
		EChannelDataPathMode mode = TransceiverChannelRegistrator.getMode(path, channelAddr);
		if (mode == null) {
			throw new IllegalArgumentException("No mapping for channel: " + channelAddr);
		}
		ITransceiverReconfigEyeViewer target;
		// Modes for which isTypeGX is true go to the GX back end; all others go to GT.
		if (EChannelDataPathMode.isTypeGX(mode)) {
			target = eyeQGXReference;
		}
		else {
			target = eyeQGTReference;
		}
		// The selection switches only after the delegate call succeeds, so if that call throws,
		// the previous back end stays selected.
		target.setLogicChannelAddr(channelAddr);
		eyeQ = target;
	}
	
	@Override
	public int getLogicChannelAddr() throws Exception {
		return eyeQ.getLogicChannelAddr();
	}

	@Override
	public EEyeQOperatingMode getEnabled() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.getEnabled();
	}


	@Override
	public int getPhaseStep() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.getPhaseStep();
	}

	@Override
	public int getVerticalStep() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.getVerticalStep();
	}
	
	@Override
	public boolean getVerticalPolarity() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}

		return eyeQ.getVerticalPolarity();
	}	

	/**
	 * The enable, phase and vertical setters apply no checks of their own beyond the channel
	 * guard; any range or mode rule belongs to the back end.
	 */
	@Override
	public void setEnabled(EEyeQOperatingMode opMode) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.setEnabled(opMode);
	}

	@Override
	public void setEnabled(boolean eanbled) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.setEnabled(eanbled);
	}

	@Override
	public void setPhaseStep(int value) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.setPhaseStep(value);
	}	

	@Override
	public boolean has1DEye() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.has1DEye();
	}

	@Override
	public void set1DEyeMode(boolean enabled) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.set1DEyeMode(enabled);
	}

	@Override
	public boolean get1DEyeMode() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.get1DEyeMode();
	}

	@Override
	public void setVerticalStep(int value) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		eyeQ.setVerticalStep(value);
	}

	@Override
	public void setVerticalPolarity(boolean polarity) throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}

		eyeQ.setVerticalPolarity(polarity);
	}

	@Override
	public boolean hasVerticalStep() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.hasVerticalStep();
	}

	@Override
	public boolean hasBERChecker() throws Exception {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.hasBERChecker();
	}

	/**
	 * The answer depends on the current back end, so it can change when the channel moves between
	 * GT and GX.
	 */
	@Override
	public boolean isRestricted() {
		if (eyeQ == null) {
			throw new NullPointerException("Unknown channel - set channel first");
		}
		return eyeQ.isRestricted();
	}
	
	@Override
	protected void openService() throws Exception {
		try {
			eyeQGTReference.open();
		}
		catch (Exception e) {}
		try {
			eyeQGXReference.open();
		}
		catch (Exception e) {}
	}

	@Override
	protected void closeService() {
		try {
			eyeQGTReference.close();
		}
		catch (Exception e) {}
		try {
			eyeQGXReference.close();
		}
		catch (Exception e) {}
	}

}
