/*
 * Drives eye-viewer controls for one transceiver channel by reading and writing register bit
 * fields through a MIF writer node found two levels up the node tree, under a "mifwriter" child's
 * "driver". openService locates and opens that writer, and the register accessors first check that
 * the service is open and the writer was found. Phase step is stored offset and Gray-coded in the
 * same register that holds the vertical polarity bit, while vertical step is stored as a magnitude
 * with its sign kept in that polarity bit. The BER checker and 1D eye methods unconditionally
 * throw, and isRestricted decides from data rate and a command-line switch.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.TCLCommand.UserMsgLogException;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigBERChecker;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigMifWriter;
import com.torrazo.utilities.AltArgs;

public class TransceiverReconfigEyeViewerSVGT extends ChannelServiceWithSimpleWriteLock implements ITransceiverReconfigEyeViewer {

    private ISystemNode m_system_node;
    private ITransceiverReconfigMifWriter m_mifwriter;
    /**
     * Matches the six-bit width used in every phase and vertical step read and write, so valid
     * field values are 0 to 63.
     */
    private final static int MAX_PHASE_STEP = 63;
    private final static int MAX_VERTICAL_STEP = 63;
    /**
     * Updated by both the setter and the getter of the logical channel address.
     */
    private int channelAddr;

    public TransceiverReconfigEyeViewerSVGT(ISystemNode node) {
        super(node);
        m_system_node = node;
    }

    /**
     * Closes the writer only if openService obtained one; the reference itself is left in place.
     */
    protected synchronized void closeService() {
        if (m_mifwriter != null) {
            m_mifwriter.close();
        }
    }

    /**
     * Any exception during the lookup or open is swallowed, so opening the service itself does not
     * fail when no writer is present.
     */
    protected synchronized void openService() throws Exception {
        try
        {
            //Open the reconfig mif writer
            ISystemNode analog = m_system_node.getParent();
            ISystemNode reconfig = analog.getParent();
            ISystemNode mifwriter = reconfig.getChildByName("mifwriter");
            ISystemNode mifdriver = mifwriter.getChildByName("driver");;
            m_mifwriter = mifdriver.getInterface(ITransceiverReconfigMifWriter.class);
            m_mifwriter.open();
        }
        catch (Exception e)
        {
            // A null writer makes throwIfNoMifWriter reject each later register access with a user
            // message.
            m_mifwriter = null;
        }
    }
    /**
     * Records the address locally and hands it to the MIF writer before any further register
     * access.
     */
    public synchronized void setLogicChannelAddr(int addr) throws Exception
    {
        check_service_state();
        throwIfNoMifWriter();
        channelAddr = addr;
        m_mifwriter.setLogicalChannelAddress(addr);
    }
    public synchronized int getLogicChannelAddr() throws Exception
    {
        check_service_state();
        throwIfNoMifWriter();
        channelAddr = m_mifwriter.getLogicalChannelAddress();
        return channelAddr;
    }
    /**
     * Only bit 9 of register 54 decides the result, so bit 6 being set alone still reports OFF.
     */
    public EEyeQOperatingMode getEnabled() throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        return (m_mifwriter.read(54, 9, 1, true) == 1) ? EEyeQOperatingMode.EYEQ_ONLY : EEyeQOperatingMode.OFF;
    }

    public void setEnabled(boolean enable) throws Exception {
        if (enable) {
            setEnabled(EEyeQOperatingMode.EYEQ_ONLY);
        } else {
            setEnabled(EEyeQOperatingMode.OFF);
        }
    }
    /**
     * Enabling sets bit 9 before bit 6, and disabling clears them in the reverse order; any mode
     * other than EYEQ_ONLY or OFF throws.
     */
    public void setEnabled(EEyeQOperatingMode mode) throws Exception {

        check_service_state();
        throwIfNoMifWriter();


        if (mode == EEyeQOperatingMode.EYEQ_ONLY) {
            m_mifwriter.write(54, 9, 1, 1, true);
            m_mifwriter.write(54, 6, 1, 1, true);
        } else if (mode == EEyeQOperatingMode.OFF){
            m_mifwriter.write(54, 6, 1, 0, true);
            m_mifwriter.write(54, 9, 1, 0, true);
        } else {
            throw new UserMsgLogException("BER checker is not supported for this device.");
        }
    }
    public void setPhaseStep(int value) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        int decoded = 0;
        // check value to be sure in the valid range
        if (value >= 0 && value <= MAX_PHASE_STEP) {
            // Logical steps count down from 47, so input 0 becomes 47 and Gray code 56, while
            // input 47 becomes 0.
            value = MAX_PHASE_STEP-16-value;
            // for negative value
            if (value < 0) {
                // Inputs above 47 wrap into the top of the field: input 50 gives -3, then 61, then
                // Gray code 35.
                value = (MAX_PHASE_STEP + 1) + value;
            }
            decoded = binaryToGray(value);
            m_mifwriter.write(656, 10, 6, decoded, true);   // update address: 'h290
        } else {
            throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueSpecified"));
        }

    }

    /**
     * Reverses setPhaseStep: raw 35 decodes from Gray to 61, which is above 47, so the result is
     * 64 + 47 - 61 = 50; raw 56 decodes to 47 and gives 0.
     */
    public int getPhaseStep() throws Exception {
        int ret = 0;
        check_service_state();
        throwIfNoMifWriter();
        ret = m_mifwriter.read(656, 10, 6, true); // update address: 'h290
        int decoded = grayToBinary(ret);
        if (decoded <= MAX_PHASE_STEP-16)
            decoded = (MAX_PHASE_STEP-16) - decoded;
        else
            decoded = (MAX_PHASE_STEP+1+(MAX_PHASE_STEP-16)) - decoded;
        return decoded;
    }
    /**
     * Restricted means the channel's data rate exceeds 28000 Mbps; with no GXB interface the rate
     * check is skipped and only the switch below matters.
     */
    public boolean isRestricted() {
        final long UPPER_LIMIT_DATA_RATE_MBPS = 28000;
        boolean ret = false;
        ITransceiverGXBCustom gxb = node.getInterface(ITransceiverGXBCustom.class);
        if (gxb != null) {
            if (gxb.getDataRateInMbps()>UPPER_LIMIT_DATA_RATE_MBPS){
                ret = true;
            }
        }
         ISystemFilesystem fileSystem = node.getInterface(ISystemFilesystem.class);
         // The console's start-up arguments come from the filesystem root; the unrestricted switch
         // among the arguments it leaves unused forces the result back to false.
         String[] args = fileSystem.getRoot().getInterface(String[].class);
         SystemConsoleArguments arguments = new SystemConsoleArguments(args);
         AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());
         if(leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.transceivers.UNRESTRICTED_EYEQ_SPEED_SUPPORT", false))
         {
            ret = false;
         }
         return ret;
     }

    private void check_service_state() throws Exception {
        if (!isOpen()) {
            throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.ServiceNotOpen"));
        }

    }

    public Class<? extends IChannelService> getFlavor() {
        return ITransceiverReconfigEyeViewer.class;
    }

    /**
     * Returns only the magnitude from bits 10 to 15 of register 54; the sign must be read
     * separately with getVerticalPolarity.
     */
    public int getVerticalStep() throws Exception {
        int ret =0;
        check_service_state();
        throwIfNoMifWriter();
        ret = m_mifwriter.read(54, 10, 6, true);    // update address: 'h36
        if (ret >= 0 && ret <= MAX_PHASE_STEP) {
            return ret;
        } else {
            throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueRead"));
        }
    }

    public void setVerticalStep(int value) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        // Zero and positive values give polarity true; for example -20 is written as polarity
        // false with magnitude 20.
        boolean polarity = value >= 0;
        if (value < 0) {
            value = -value;
        }
        // After negation anything outside -63 to 63 throws, and Integer.MIN_VALUE also fails here
        // because its negation stays negative.
        if (value >= 0 && value <= MAX_PHASE_STEP) {
            // Polarity is written before the magnitude, and neither is written when the range
            // check fails.
            setVerticalPolarity(polarity);
            m_mifwriter.write(54, 10, 6, value, true); // update address: 'h36
        } else {
            throw new UserMsgLogException(TransceiverMessages.getString("TransceiverReconfigEyeViewerSV.InvalidValueSpecified"));
        }
    }

    public boolean hasVerticalStep() throws Exception {
        return true;
    }
    public boolean has1DEye() throws Exception {
        // SVGT does not support 1D eye.
        return false;
    }

    public void set1DEyeMode(boolean enabled) throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.No1DEye"));
    }

    @Override
    public boolean get1DEyeMode() throws Exception
    {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.No1DEye"));
    }
    @Override
    public boolean getVerticalPolarity() throws Exception {
        boolean ret = false;
        check_service_state();
        throwIfNoMifWriter();
        // Bit 9 of register 656 sits just below the six phase-step bits that setPhaseStep writes.
        int result = m_mifwriter.read(656, 9, 1, true); // update address: 'h290
        ret = (result == 1) ? true:false ;
        return ret;
    }

    @Override
    public void setVerticalPolarity(boolean polarity) throws Exception {
        check_service_state();
        throwIfNoMifWriter();
        if (polarity) {
            m_mifwriter.write(656, 9, 1, 1, true);  // update address: 'h290
        } else {
            m_mifwriter.write(656, 9, 1, 0, true);  // update address: 'h290
        }
    }

    /**
     * Each output bit is the XOR of two adjacent input bits, for example 5 (101) becomes 5 ^ 2 = 7
     * (111).
     */
    private int binaryToGray(int num) {
        return num ^ (num >> 1);
    }

    private void throwIfNoMifWriter() throws Exception {
        if (m_mifwriter == null) {
            throw new UserMsgLogException("No MIF writer detected.");
        }
    }
    /**
     * Undoes binaryToGray with a prefix XOR over shifts 1, 2, 4, 8, 16 and 32; for example 7
     * becomes 4 after shift 1, then 5 after shift 2, and stays 5.
     */
    private int grayToBinary(int num)
    {
        long numl = num;
        int numBits = 48;

        for (int shift = 1; shift < numBits; shift *= 2) {
            numl = numl ^ (numl >>> shift);
        }
        return (int)numl;
    }

    /**
     * Callers can ask hasBERChecker, which returns false, before calling any of these methods,
     * each of which throws.
     */
    @Override
    public boolean isBERCheckerEnabled() throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
    }

    @Override
    public void resetBERCounters() throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
    }

    @Override
    public void startBERCounting() throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
    }

    @Override
    public void stopBERCounting() throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
    }

    @Override
    public boolean isBERCounting() throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
    }

    @Override
    public ITransceiverReconfigBERChecker.ITransceiverBERCheckerData getData() throws Exception {
        throw new UserMsgLogException(
                TransceiverMessages.getString("TransceiverReconfigEyeViewer.NoBERCheckerSupport"));
    }

    @Override
    public boolean hasBERChecker() throws Exception {
        return false;
    }
}
