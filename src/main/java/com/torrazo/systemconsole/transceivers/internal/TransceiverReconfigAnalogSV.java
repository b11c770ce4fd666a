/*
 * Exposes one analog transceiver reconfiguration interface for a node by forwarding each call to
 * one of two delegates, a GT one and a GX one, both built up front. Calling setLogicChannelAddr
 * picks the delegate from the data path mode registered for the node path and that address, and
 * makes it the current one. Nearly every other operation needs that choice to have been made and
 * throws otherwise. Opening is reference-counted in openCount by the openService and closeService
 * hooks, and a delegate is opened lazily when it is selected while the service is open. Both
 * delegates are closed when the count returns to zero.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;

/**
 * Registers itself on the node as the ITransceiverReconfigAnalog, so lookups of that interface
 * reach this dispatcher rather than either delegate.
 */
public class TransceiverReconfigAnalogSV extends ChannelService implements ITransceiverReconfigAnalog {

    private final ISystemNode node;
    private final ITransceiverReconfigAnalog analogGTReference;
    private final ITransceiverReconfigAnalog analogGXReference;
    /**
     * Stays null until the first setLogicChannelAddr call succeeds, and stays set after the
     * service is closed.
     */
    private ITransceiverReconfigAnalog analogReconfig;
    /**
     * Number of opens not yet matched by a close, which is how nested open and close pairs are
     * tracked.
     */
    private int openCount = 0;

    /**
     * Builds both delegates from the node alone and leaves no delegate selected.
     */
    public TransceiverReconfigAnalogSV(ISystemNode node) {
        super(node);
        node.putInterface(ITransceiverReconfigAnalog.class, this);
        this.analogGTReference = new TransceiverReconfigAnalogSVGT(node);
        this.analogGXReference = new TransceiverReconfigAnalogSVGX(node);
        this.node = node;
        this.analogReconfig = null;
    }    

    /**
     * Differs from the one-argument constructor only in passing deviceFamily to the GX delegate;
     * the GT delegate is still built from the node alone.
     */
    public TransceiverReconfigAnalogSV(ISystemNode node, DeviceFamily.EDeviceFamily deviceFamily) {
        super(node);
        node.putInterface(ITransceiverReconfigAnalog.class, this);
        this.analogGTReference = new TransceiverReconfigAnalogSVGT(node);
        this.analogGXReference = new TransceiverReconfigAnalogSVGX(node, deviceFamily);
        this.node = node;
        this.analogReconfig = null;
    }
    
    @Override
    public void setLogicChannelAddr(int logicChannelAddr) throws Exception {
        String name = node.getPath();
        EChannelDataPathMode mode = TransceiverChannelRegistrator.getMode(name, logicChannelAddr);     
        
        ITransceiverReconfigAnalog target;
        if (EChannelDataPathMode.isTypeGX(mode)) {
            target = analogGXReference;
        } else {
            target = analogGTReference;
        }
        
        // Keeps the newly selected delegate in step with this service: with openCount at 1 and the
        // GX delegate still closed, selecting a GX channel opens it before the address is applied;
        // with openCount at 0 nothing is opened here.
        if (openCount > 0 && !target.isOpen()) {
            target.open();
        }
        
        // The selection switches only after the delegate accepts the address, so if that call
        // throws, the previous delegate stays selected.
        target.setLogicChannelAddr(logicChannelAddr);
        analogReconfig = target;
    }

    @Override
    public int getLogicChannelAddr() throws Exception {
        return analogReconfig.getLogicChannelAddr();
    }
    
    @Override
    public boolean isOpen() {
        // This guard and its message are repeated in the forwarding methods below, so calling any
        // of them before a channel is selected fails the same way.
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Needs both this service to be open and the selected delegate to be open; with openCount
        // at 0 it returns false even if the delegate still reports open.
        return this.openCount > 0 && analogReconfig.isOpen();
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // The flavor comes from the selected delegate, so it can change after setLogicChannelAddr
        // selects the other one.
        return analogReconfig.getFlavor();
    }
    
    @Override
    public void addChannelListener(IChannelService.IChannelListener listener) {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Listeners are attached to the delegate selected now, not to this class; selecting the
        // other delegate later does not move them.
        analogReconfig.addChannelListener(listener);
    }

    @Override
    public void removeChannelListener(IChannelService.IChannelListener listener) {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.removeChannelListener(listener);
    }

    @Override
    public ISystemNode getNode() {
        // Returns the node given to the constructor without consulting a delegate, so it works
        // before any channel is selected.
        return this.node;
    }

    @Override
    public boolean getWriteLock() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Write lock state is held by each delegate separately, so the value read here belongs to
        // whichever delegate is current.
        return analogReconfig.getWriteLock();
    }

    @Override
    public void setWriteLockName(String writeLockName) {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setWriteLockName(writeLockName);
    }

    @Override
    public void openBackdoor(String __console_command_name) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Backdoor state lives in the selected delegate, so a backdoor opened on GT is not
        // reported as opened after a switch to GX.
        analogReconfig.openBackdoor(__console_command_name);
    }

    @Override
    public void throwStdLockVoilationException() throws TCLCommand.UserMsgLogException {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }

        analogReconfig.throwStdLockVoilationException();
    }

    @Override
    public boolean isBackdoorOpened() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.isBackdoorOpened();
    }

    @Override
    public void closeBackdoor() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.closeBackdoor();
    }

    @Override
    public void setRxEqctrl(int rxEqctrl) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Each analog setting below is written to and read from the currently selected delegate,
        // so a value set before switching channel type is not seen after the switch.
        analogReconfig.setRxEqctrl(rxEqctrl);
    }

    @Override
    public int getRxEqctrl() throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getRxEqctrl();
    }

    @Override
    public int getRxEqctrlMax() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // The upper limit is taken from whichever delegate is currently selected, so check it
        // again after changing channel type.
        return analogReconfig.getRxEqctrlMax();
    }

    @Override
    public void setRxDCGain(int rxDCGain) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setRxDCGain(rxDCGain);
    }

    @Override
    public int getRxDCGain() throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getRxDCGain();
    }

    @Override
    public int getRxDCGainMax() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getRxDCGainMax();
    }

    @Override
    public void setTxVodctrl(int txVodctrl) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setTxVodctrl(txVodctrl);
    }

    @Override
    public int getTxVodctrl() throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxVodctrl();
    }

    @Override
    public int getTxVodctrlMax() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxVodctrlMax();
    }

    @Override
    public void setTxPreemphPreTap(int txPreemphPreTap) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setTxPreemphPreTap(txPreemphPreTap);
    }

    @Override
    public int getTxPreemphPreTap() throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxPreemphPreTap();
    }

    @Override
    public int getTxPreemphPreTapMax() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxPreemphPreTapMax();
    }

    @Override
    public void setTxPreemph1t(int txPreemph1t) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setTxPreemph1t(txPreemph1t);
    }

    @Override
    public int getTxPreemph1t() throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxPreemph1t();
    }

    @Override
    public int getTxPreemph1tMax() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxPreemph1tMax();
    }

    @Override
    public void setTxPreemph2t(int txPreemph2t) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setTxPreemph2t(txPreemph2t);
    }

    @Override
    public int getTxPreemph2t() throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxPreemph2t();
    }

    @Override
    public int getTxPreemph2tMax() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        return analogReconfig.getTxPreemph2tMax();
    }

    @Override
    public DeviceFamily.EDeviceFamily getFamilyType() {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // The family reported is the selected delegate's, which for GX reflects the deviceFamily
        // passed to the two-argument constructor, if one was used.
        return analogReconfig.getFamilyType();
    }    
    
    @Override
    protected void openService() throws Exception {
        // Only counts the open; the delegates themselves are opened in setLogicChannelAddr.
        // Example: two opens give 2, the first close drops it to 1 and returns early, and the
        // second close reaches 0 and closes both delegates.
        openCount++;
    }

    @Override
    protected void closeService() {
        // Both delegates are closed once the last outstanding open is closed, even one that was
        // never opened. Nested closes only decrement openCount.
        openCount--;
        if (openCount > 0) {
            return;
        }
        // A failure closing the GT delegate is ignored so that closing the GX delegate is still
        // attempted.
        try {
            analogGTReference.close();
        } catch (Exception e) {}
        
        try {
            analogGXReference.close();
        } catch (Exception e) {}
    }

    @Override
    public void setWriteLock(boolean value) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Write lock changes go to the selected delegate only; the other delegate keeps its own
        // lock state.
        analogReconfig.setWriteLock(value);
    }

    @Override
    public void setEnableSkipWriteStatus(boolean bEnableSkipWriteStatus) {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        analogReconfig.setEnableSkipWriteStatus(bEnableSkipWriteStatus);
    }

    @Override
    public void setRegister(int register, int offset, int width, int value) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Register, offset and width are passed through unchanged, so they are interpreted in the
        // register space of the delegate selected by the last setLogicChannelAddr.
        analogReconfig.setRegister(register, offset, width, value);
    }

    @Override
    public int getRegister(int register, int offset, int length) throws Exception {
        if (analogReconfig == null) {
            throw new NullPointerException("Unknown channel - set channel first");
        }
        
        // Reads from the same selected delegate as setRegister, so writing a field and reading it
        // back only agree if no channel switch happens in between.
        return analogReconfig.getRegister(register, offset, length);
    }    
}
